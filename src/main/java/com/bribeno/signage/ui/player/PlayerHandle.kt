package com.bribeno.signage.ui.player

import android.webkit.WebView
import com.bribeno.signage.player.NativeVideoPlayer

/** The WebView and its native video player, held together in Compose state. */
internal data class PlayerHandle(val webView: WebView, val nativeVideo: NativeVideoPlayer)
