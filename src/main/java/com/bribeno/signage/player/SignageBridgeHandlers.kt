package com.bribeno.signage.player

/**
 * Native side of the web layer's `AndroidSignage` bridge. Every call arrives on the main thread.
 */
interface SignageBridgeHandlers {
    /** Plays [url]; [loop] repeats it, otherwise it plays once. */
    fun playVideo(url: String, itemId: String?, loop: Boolean)

    /** Stops native playback. */
    fun stopVideo()

    /** Places the video surface at the given CSS-pixel rectangle. */
    fun setBounds(left: Int, top: Int, width: Int, height: Int)

    /** Rotates the video surface by [degrees]. */
    fun setRotation(degrees: Int)

    /** Reports the sequence item now on screen, its type and its text size. */
    fun reportCurrentItem(itemId: String, type: String, fontSize: Int)
}
