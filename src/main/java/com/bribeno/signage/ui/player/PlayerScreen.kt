package com.bribeno.signage.ui.player

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bribeno.signage.player.NativeVideoPlayer
import com.bribeno.signage.util.RemoteController
import com.bribeno.signage.webview.SignageJsBridge
import com.bribeno.signage.webview.SignageWebViewClient

private val PanelColor = Color(0xE60F172A)
private val SelectedRowColor = Color(0xFF2563EB)
private val OfflineColor = Color(0xE6B91C1C)
private val TextColor = Color.White
private val MutedTextColor = Color(0xFF94A3B8)
private val PanelShape = RoundedCornerShape(12.dp)

/**
 * Full-screen player: the signage page in a WebView with the native video surface under it, and
 * on top the loading, error, offline, text-size, hint and zoom marks, the settings menu and the
 * diagnostics panel. The menu and panel take no focus; MainActivity drives them with remote keys.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PlayerScreen(viewModel: PlayerViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Outside the generation key, so the diagnostics panel keeps the last state across a rebuild.
    val debugState = remember { mutableStateOf(NativeVideoPlayer.DebugState()) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // A new generation drops this whole group: the old WebView is destroyed in onRelease, the
        // old player is released by its PlayerDisposableEffect, and a new pair loads the URL.
        key(state.webViewGeneration) {
            val handleState = remember { mutableStateOf<PlayerHandle?>(null) }
            val loadedUrl = remember { mutableStateOf("") }

            AndroidView(
                factory = { ctx ->
                    val root = FrameLayout(ctx).apply { setBackgroundColor(android.graphics.Color.BLACK) }
                    val videoContainer = FrameLayout(ctx)
                    val webView = WebView(ctx)
                    // Added first, so the video is drawn under the transparent page.
                    root.addView(
                        videoContainer,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                    )
                    root.addView(
                        webView,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                    )

                    val nativeVideo = NativeVideoPlayer(ctx, videoContainer).apply {
                        onEnded = VideoEndedDispatcher(webView)
                        onError = VideoErrorDispatcher(webView)
                        onStateChanged = DebugStateSink(debugState)
                    }

                    webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.settings.mediaPlaybackRequiresUserGesture = false
                    webView.webViewClient = SignageWebViewClient(ctx).apply {
                        onMainFrameLoaded = DocumentLoadedAction(viewModel)
                        onMainFrameError = DocumentUnavailableAction(viewModel)
                        onRenderProcessCrashed = RenderProcessGoneAction(viewModel)
                        onMainFrameStarted = StopVideoAction(nativeVideo)
                    }
                    webView.addJavascriptInterface(
                        SignageJsBridge(NativeVideoBridge(nativeVideo, viewModel)),
                        SignageJsBridge.BRIDGE_NAME,
                    )
                    webView.addOnLayoutChangeListener(ViewportLayoutListener(ctx, viewModel))
                    viewModel.onFontSizePreview = FontSizeDispatcher(webView)

                    handleState.value = PlayerHandle(webView, nativeVideo)
                    root
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { root ->
                    handleState.value?.webView?.let { webView ->
                        root.removeView(webView)
                        webView.destroy()
                    }
                },
                update = { root ->
                    val url = state.url
                    val webView = handleState.value?.webView
                    if (webView != null && url.isNotBlank() && url != loadedUrl.value) {
                        loadedUrl.value = url
                        webView.loadUrl(url)
                    }
                    // Zoom scales the page and the video surface together, so the video keeps
                    // lining up with the bounds the page reports; it holds across page loads.
                    val scale = state.zoomLevel / 100f
                    root.scaleX = scale
                    root.scaleY = scale
                },
            )

            DisposableEffect(lifecycleOwner, state.webViewGeneration) {
                val observer = LifecycleEventObserver { _, event ->
                    val handle = handleState.value
                    when (event) {
                        Lifecycle.Event.ON_PAUSE -> {
                            handle?.nativeVideo?.pause()
                            handle?.webView?.onPause()
                        }
                        Lifecycle.Event.ON_RESUME -> {
                            handle?.nativeVideo?.resume()
                            handle?.webView?.onResume()
                        }
                        else -> Unit
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                PlayerDisposableEffect(lifecycleOwner, observer, handleState)
            }
        }

        val error = state.error
        if (state.loading) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 560.dp)
                    .background(PanelColor, PanelShape)
                    .padding(horizontal = 32.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = "Loading…", color = TextColor, fontSize = 24.sp)
                val progress = state.syncProgress
                if (progress != null && progress.total > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Downloading content: file ${minOf(progress.completed + 1, progress.total)} of ${progress.total}",
                        color = TextColor,
                        fontSize = 18.sp,
                    )
                    progress.fileName?.let { fileName ->
                        Text(
                            text = fileName,
                            color = MutedTextColor,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        } else if (error != null) {
            PanelText(error, Modifier.align(Alignment.Center), 24)
        }

        if (state.offline) {
            Text(
                text = "Offline",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .background(OfflineColor, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = TextColor,
                fontSize = 14.sp,
            )
        }

        if (state.indicatorVisible) {
            PanelText("Zoom: ${state.zoomLevel}%", Modifier.align(Alignment.TopCenter).padding(24.dp), 20)
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            state.fontIndicator?.let { size -> PanelText("Text size: $size", Modifier, 20) }
            state.hint?.let { hint -> PanelText(hint, Modifier, 18) }
        }

        if (state.menuVisible) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(380.dp)
                    .background(PanelColor, PanelShape)
                    .padding(24.dp),
            ) {
                Text(text = "Settings", color = TextColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                MenuRow("Cancel", state.menuSelection == RemoteController.MENU_CANCEL)
                MenuRow("Diagnostics", state.menuSelection == RemoteController.MENU_DIAGNOSTICS)
                MenuRow(
                    if (state.unpairing) "Disconnecting…" else "Disconnect",
                    state.menuSelection == RemoteController.MENU_DISCONNECT,
                )
            }
        }

        if (state.diagnosticsVisible) {
            // Remembered only while the panel is shown, so each opening reads fresh values.
            val rows = remember { viewModel.diagnostics() }
            val video = debugState.value
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(min = 420.dp, max = 720.dp)
                    .background(PanelColor, PanelShape)
                    .padding(24.dp),
            ) {
                Text(text = "Diagnostics", color = TextColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                rows.forEach { (label, value) -> DiagnosticsRow(label, value) }
                DiagnosticsRow("Video player", video.playerState)
                DiagnosticsRow("Video url", video.currentUrl ?: "none")
                DiagnosticsRow("Video size", "${video.videoWidth}x${video.videoHeight}")
                DiagnosticsRow("First frame", if (video.firstFrameRendered) "yes" else "no")
                DiagnosticsRow("Video error", video.lastError ?: "none")
                Spacer(Modifier.height(12.dp))
                Text(text = "Press OK or Back to close", color = MutedTextColor, fontSize = 16.sp)
            }
        }
    }
}

/** A message on a dark panel over the page. */
@Composable
private fun PanelText(text: String, modifier: Modifier, fontSize: Int) {
    Text(
        text = text,
        modifier = modifier
            .background(PanelColor, PanelShape)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        color = TextColor,
        fontSize = fontSize.sp,
    )
}

/** One settings-menu row; the selected row gets a blue background. */
@Composable
private fun MenuRow(label: String, selected: Boolean) {
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(if (selected) SelectedRowColor else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = TextColor,
        fontSize = 20.sp,
    )
}

/** One "label: value" line of the diagnostics panel. */
@Composable
private fun DiagnosticsRow(label: String, value: String) {
    Text(
        text = "$label: $value",
        modifier = Modifier.padding(vertical = 2.dp),
        color = TextColor,
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
