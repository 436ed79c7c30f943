/*
 * Implements the bridge handler interface by passing each video call straight to one
 * NativeVideoPlayer and each current-item report to the PlayerViewModel, keeping no state or logic
 * of its own.
 */
package com.bribeno.signage.ui.player

import com.bribeno.signage.player.NativeVideoPlayer
import com.bribeno.signage.player.SignageBridgeHandlers

/** Delegates the JS bridge's native-video calls to the native player and item reports to the ViewModel. */
internal class NativeVideoBridge(
    private val nativeVideo: NativeVideoPlayer,
    private val viewModel: PlayerViewModel,
) : SignageBridgeHandlers {
    override fun playVideo(url: String, itemId: String?, loop: Boolean) = nativeVideo.playVideo(url, itemId, loop)
    override fun stopVideo() = nativeVideo.stopVideo()
    override fun setBounds(left: Int, top: Int, width: Int, height: Int) = nativeVideo.setBounds(left, top, width, height)
    override fun setRotation(degrees: Int) = nativeVideo.setRotation(degrees)
    /**
     * The id, type and font size reach the ViewModel unchanged.
     */
    override fun reportCurrentItem(itemId: String, type: String, fontSize: Int) =
        viewModel.reportCurrentItem(itemId, type, fontSize)
}
