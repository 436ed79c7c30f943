package com.bribeno.signage.ui.player

import android.webkit.WebView

/** Tells the page that native video playback failed. */
internal class VideoErrorDispatcher(
    private val webView: WebView,
) : (String?, String) -> Unit {
    override fun invoke(itemId: String?, message: String) {
        // Escaped like the id, backslashes first, then quotes and line breaks, so the message stays
        // inside its single-quoted JS string.
        val safeMessage = message.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        val itemIdJs = if (itemId == null) "null" else "'${itemId.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")}'"
        val js = "window.dispatchEvent(new CustomEvent('signage-native-video-error', " +
            "{ detail: { itemId: $itemIdJs, message: '$safeMessage' } }))"
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
