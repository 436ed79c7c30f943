package com.bribeno.signage.player

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlin.math.roundToInt

/**
 * Single-surface native video player. One ExoPlayer instance, one TextureView,
 * one video at a time.
 *
 * Tracks surface state and video size, and emits debug state.
 *
 * Callers set [onEnded] and [onError] callbacks which get invoked when Player
 * listeners fire.
 */
class NativeVideoPlayer(
    private val context: Context,
    container: FrameLayout
) {
    var onEnded: ((itemId: String?) -> Unit)? = null
    var onError: ((itemId: String?, message: String) -> Unit)? = null
    var onStateChanged: ((DebugState) -> Unit)? = null

    data class DebugState(
        val surfaceAvailable: Boolean = false,
        val firstFrameRendered: Boolean = false,
        val videoWidth: Int = 0,
        val videoHeight: Int = 0,
        val currentUrl: String? = null,
        val playerState: String = "idle",
        val lastError: String? = null
    )

    private var debugState = DebugState()
    private val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(VideoCache.dataSourceFactory(context)))
        .setLoadControl(
            DefaultLoadControl.Builder()
                // Min/Max buffer: keep enough data ready to avoid stalls on
                // slow networks, but don't over-download.
                .setBufferDurationsMs(
                    15_000,  // minBufferMs: start/resume when we have 15s
                    60_000,  // maxBufferMs: download up to 60s ahead
                    1_500,   // bufferForPlaybackMs: initial play delay
                    2_000    // bufferForPlaybackAfterRebufferMs
                )
                // Keep 30s of already-played data in a back-buffer so that
                // if a short glitch happens the decoder can re-render without
                // hitting the network.
                .setBackBuffer(30_000, /* retainBackBufferFromKeyframe= */ true)
                // Prioritize time-based buffering over size thresholds.
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        )
        .build()

    val textureView = TextureView(context).apply {
        visibility = View.VISIBLE
        isOpaque = false
    }

    private var currentItemId: String? = null
    private var currentSourceUrl: String? = null
    private var boundsCss: Rect? = null
    private var rotationDeg = 0
    private var lastVideoSize: VideoSize = VideoSize.UNKNOWN

    init {
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // Top-start gravity makes the margins in applyLayout measure from the container's
            // top-left corner.
            gravity = Gravity.TOP or Gravity.START
        }
        container.addView(textureView, lp)
        player.setVideoTextureView(textureView)

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val stateName = when (state) {
                    Player.STATE_IDLE -> "idle"
                    Player.STATE_BUFFERING -> "buffering"
                    Player.STATE_READY -> "ready"
                    Player.STATE_ENDED -> "ended"
                    else -> "state=$state"
                }
                Log.d(TAG, "state: $stateName")
                emitDebug { it.copy(playerState = stateName) }
                // With REPEAT_MODE_ONE the player never reaches STATE_ENDED, so onEnded only fires
                // for play-once items.
                if (state == Player.STATE_ENDED) {
                    onEnded?.invoke(currentItemId)
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                val msg = error.message ?: "Playback error"
                Log.e(TAG, "error on item=$currentItemId: $msg")
                emitDebug { it.copy(lastError = msg) }
                onError?.invoke(currentItemId, msg)
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.d(TAG, "video size: ${videoSize.width}x${videoSize.height}")
                lastVideoSize = videoSize
                emitDebug { it.copy(videoWidth = videoSize.width, videoHeight = videoSize.height) }
                updateTextureTransform()
            }
            override fun onRenderedFirstFrame() {
                Log.d(TAG, "first frame rendered")
                emitDebug { it.copy(firstFrameRendered = true) }
            }
        })
        player.repeatMode = Player.REPEAT_MODE_OFF

        // The view size changes on layout, so the crop transform must be recomputed.
        textureView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTextureTransform()
        }

        // Wraps any existing listener and records surface availability in the
        // debug state.
        val prevListener = textureView.surfaceTextureListener
        // Installed after setVideoTextureView, so prevListener is the player's own listener. Every
        // callback forwards to it, so the player keeps receiving surface events.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                Log.d(TAG, "SurfaceTexture available ${width}x${height}")
                emitDebug { it.copy(surfaceAvailable = true) }
                prevListener?.onSurfaceTextureAvailable(surface, width, height)
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                prevListener?.onSurfaceTextureSizeChanged(surface, width, height)
            }
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Log.d(TAG, "SurfaceTexture destroyed")
                emitDebug { it.copy(surfaceAvailable = false) }
                // Returning true lets the TextureView release the SurfaceTexture when there is no
                // wrapped listener to decide.
                return prevListener?.onSurfaceTextureDestroyed(surface) ?: true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                prevListener?.onSurfaceTextureUpdated(surface)
            }
        }
    }

    /**
     * Each mutation replaces the whole snapshot and pushes it to onStateChanged immediately.
     */
    private fun emitDebug(mutate: (DebugState) -> DebugState) {
        debugState = mutate(debugState)
        onStateChanged?.invoke(debugState)
    }

    /**
     * Plays [url] as the surface content. [loop] true = repeat forever;
     * false = play once until end, then [onEnded] fires.
     */
    fun playVideo(url: String, itemId: String?, loop: Boolean) {
        // A blank URL is ignored and whatever is playing continues.
        if (url.isBlank()) return
        // The URL is shortened to its tail to keep log lines bounded.
        Log.d(TAG, "play: item=$itemId loop=$loop url=${url.takeLast(60)}")
        // This is set before the same-source shortcut, so ended and error callbacks report the
        // newest itemId even when the source is reused.
        currentItemId = itemId
        // The same URL with media still loaded is restarted in place, without re-preparing or
        // reloading it. After an error the player is idle, so a retry prepares it again below.
        if (currentSourceUrl == url && player.mediaItemCount > 0 && player.playbackState != Player.STATE_IDLE) {
            // Same source already loaded/playing → just refresh loop and seek to 0.
            player.seekTo(0, 0)
            player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            player.playWhenReady = true
            return
        }
        currentSourceUrl = url
        // firstFrameRendered is only reset for a new source. A reused source keeps its earlier
        // true value.
        emitDebug { it.copy(firstFrameRendered = false, currentUrl = url.takeLast(40)) }
        player.setMediaItem(MediaItem.fromUri(url))
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.prepare()
        player.playWhenReady = true
    }

    fun stopVideo() {
        Log.d(TAG, "stop: item=$currentItemId")
        currentItemId = null
        currentSourceUrl = null
        player.stop()
        player.clearMediaItems()
        clearBounds()
    }

    private fun clearBounds() {
        // This is a no-op if no bounds were set. Otherwise the view returns to filling the
        // container.
        if (boundsCss == null) return
        boundsCss = null
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        textureView.layoutParams = lp
        textureView.requestLayout()
    }

    /** Pauses without releasing the decoder. */
    fun pause() {
        if (player.isPlaying) {
            Log.d(TAG, "pause: item=$currentItemId")
            player.pause()
        }
    }

    fun resume() {
        // Resume only acts when a source is loaded. After stopVideo it does nothing.
        if (currentSourceUrl != null && !player.isPlaying) {
            Log.d(TAG, "resume: item=$currentItemId")
            player.play()
        }
    }

    /** Positions the surface inside its container at the given CSS-pixel bounds. */
    fun setBounds(leftCss: Int, topCss: Int, widthCss: Int, heightCss: Int) {
        // A zero or negative size is ignored, and the previous bounds stay in effect.
        if (widthCss <= 0 || heightCss <= 0) return
        boundsCss = Rect(leftCss, topCss, leftCss + widthCss, topCss + heightCss)
        applyLayout()
    }

    /**
     * @param degrees rotation applied to the TextureView via setRotation(),
     * normalized to 0, 90, 180 or 270.
     */
    fun setRotation(degrees: Int) {
        // The double modulo maps negative input into 0..359, e.g. -90 becomes 270. Angles that are
        // not a multiple of 90 fall back to 0.
        val norm = ((degrees % 360) + 360) % 360
        rotationDeg = if (norm == 90 || norm == 180 || norm == 270) norm else 0
        textureView.rotation = rotationDeg.toFloat()
        applyLayout()
    }

    /**
     * Positions the TextureView within its FrameLayout container using
     * FrameLayout-gravity positioning and margins.
     *
     * For rotated boxes (90/270), the View is sized with swapped dimensions
     * centered on the CSS box. After setRotation() is applied, the rotated
     * visual footprint matches the CSS box exactly. The video's aspect-ratio
     * scaling is then computed against the View's own size.
     */
    private fun applyLayout() {
        // Nothing is laid out until setBounds has supplied a box. Rotation alone only rotates the
        // full-size view.
        val r = boundsCss ?: return
        val density = context.resources.displayMetrics.density
        val leftPx = (r.left * density).roundToInt()
        val topPx = (r.top * density).roundToInt()
        val widthPx = (r.width() * density).roundToInt()
        val heightPx = (r.height() * density).roundToInt()

        val swap = rotationDeg == 90 || rotationDeg == 270
        val vW = if (swap) heightPx else widthPx
        val vH = if (swap) widthPx else heightPx

        val lp = FrameLayout.LayoutParams(vW, vH).apply {
            gravity = Gravity.TOP or Gravity.START
            // For 90/270 the view is the box with its sides swapped, centred on the box, so
            // rotating about the view's centre covers the box exactly. For a 100x50 CSS box at
            // density 2 and rot 90: px 200x100, view 100x200, leftMargin = left+50, topMargin =
            // top-50. Margins can be negative.
            leftMargin = leftPx + ((widthPx - vW) / 2)
            topMargin = topPx + ((heightPx - vH) / 2)
        }
        Log.d(TAG, "bounds css=$r px=$leftPx,$topPx ${widthPx}x${heightPx} rot=$rotationDeg view=${vW}x${vH}")
        textureView.layoutParams = lp
        textureView.requestLayout()
    }

    /**
     * Explicit matrix transform for aspect-ratio preservation: the video is
     * scaled up along one axis so it fills the view, centered.
     */
    private fun updateTextureTransform() {
        val viewW = textureView.width.toFloat()
        val viewH = textureView.height.toFloat()
        // Before the first layout the view has no size. The layout listener calls this again once
        // it does.
        if (viewW <= 0 || viewH <= 0) return
        val videoW = lastVideoSize.width.toFloat()
        val videoH = lastVideoSize.height.toFloat()
        // With an unknown video size the transform is reset, so the frame is simply stretched to
        // the view.
        if (videoW <= 0 || videoH <= 0) {
            textureView.setTransform(null)
            return
        }
        val viewRatio = viewW / viewH
        val videoRatio = videoW / videoH
        val scaleX: Float
        val scaleY: Float
        // Crop-to-fill: TextureView first stretches the frame to the view, then one axis is
        // enlarged so the other fits exactly. For a 1000x1000 view and 1920x1080 video, scaleX =
        // 1.778/1.0 = 1.778 and scaleY = 1, so the sides are cropped.
        if (videoRatio > viewRatio) {
            scaleX = videoRatio / viewRatio
            scaleY = 1f
        } else {
            scaleX = 1f
            scaleY = viewRatio / videoRatio
        }
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, viewW / 2f, viewH / 2f)
        textureView.setTransform(matrix)
    }

    fun release() {
        // Exceptions from release are swallowed. The player cannot be used after this call.
        try { player.release() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "BindexNativeVideo"
    }
}
