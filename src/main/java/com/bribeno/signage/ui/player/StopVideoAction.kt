/*
 * Wraps the player's stopVideo call as a no-argument function value for callers that expect one.
 */
package com.bribeno.signage.ui.player

import com.bribeno.signage.player.NativeVideoPlayer

/** Stops native video playback. */
internal class StopVideoAction(
    private val nativeVideo: NativeVideoPlayer,
) : () -> Unit {
    override fun invoke() = nativeVideo.stopVideo()
}
