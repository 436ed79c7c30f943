package com.bribeno.signage.webview

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.bribeno.signage.player.SignageBridgeHandlers

/**
 * `@JavascriptInterface` exposed to the kiosk WebView as `AndroidSignage`.
 *
 * Lets the web layer drive native video playback: start and stop it,
 * position and rotate the native surface, and report the item on screen.
 *
 * Calls arrive on a WebView background thread, not the main thread, so
 * every handler is posted to the main thread before reaching
 * [SignageBridgeHandlers].
 */
class SignageJsBridge(private val handlers: SignageBridgeHandlers) {

  /**
   * Posting to one main-thread Handler runs handlers in the order JS called them.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Starts native playback of [url]. */
  @JavascriptInterface
  fun playVideo(url: String, itemId: String?, loop: Boolean) {
    // The URL itself is not logged, only item and loop flag.
    Log.d(TAG, "JS→playVideo item=$itemId loop=$loop")
    // itemId may be null when the web layer omits it.
    main.post { handlers.playVideo(url, itemId, loop) }
  }

  /** Stops native playback. */
  @JavascriptInterface
  fun stopVideo() {
    Log.d(TAG, "JS→stopVideo")
    main.post { handlers.stopVideo() }
  }

  /** Positions the native video surface at the given rectangle. */
  @JavascriptInterface
  fun setBounds(left: Int, top: Int, width: Int, height: Int) {
    // Values reach the handler unchanged; no unit conversion or clamping happens here.
    main.post { handlers.setBounds(left, top, width, height) }
  }

  /** Rotates the native video by [degrees]. */
  @JavascriptInterface
  fun setRotation(degrees: Int) {
    main.post { handlers.setRotation(degrees) }
  }

  /** Reports which sequence item is currently on screen. */
  @JavascriptInterface
  fun reportCurrentItem(itemId: String, type: String, fontSize: Int) {
    main.post { handlers.reportCurrentItem(itemId, type, fontSize) }
  }

  /** Probe the web layer uses to detect the native bridge. */
  @JavascriptInterface
  fun isAvailable(): Boolean = true

  companion object {
    /** Name the web layer checks `window` for. */
    const val BRIDGE_NAME = "AndroidSignage"
    private const val TAG = "BindexJsBridge"
  }
}
