package com.bribeno.signage.ui.player

import android.webkit.WebView

/** Forwards a remote font-size change for an item to the page as a JS event. */
internal class FontSizeDispatcher(
    private val webView: WebView,
) : (String, Int) -> Unit {
    override fun invoke(itemId: String, fontSize: Int) {
        // Backslashes are escaped before quotes; otherwise the backslash added for each quote
        // would be doubled again.
        val js = "window.dispatchEvent(new CustomEvent('signage-remote-font-size', " +
            "{ detail: { itemId: '${itemId.replace("\\", "\\\\").replace("'", "\\'")}', fontSize: $fontSize } }))"
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
