/*
 * Turns the end of a native video into a CustomEvent dispatched in the page.
 */
package com.bribeno.signage.ui.player

import android.webkit.WebView

/** Tells the page that a native video finished playing. */
internal class VideoEndedDispatcher(
    private val webView: WebView,
) : (String?) -> Unit {
    override fun invoke(itemId: String?) {
        // Null becomes JS null; backslashes are escaped before quotes so the added escapes are not
        // doubled.
        val itemIdJs = if (itemId == null) "null" else "'${itemId.replace("\\", "\\\\").replace("'", "\\'")}'"
        val js = "window.dispatchEvent(new CustomEvent('signage-native-video-ended', " +
            "{ detail: { itemId: $itemIdJs } }))"
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
