package com.bribeno.signage.ui.player

import androidx.compose.runtime.MutableState
import com.bribeno.signage.player.NativeVideoPlayer

/** Writes the native player's debug state into the Compose state slot. */
internal class DebugStateSink(
    private val debugState: MutableState<NativeVideoPlayer.DebugState>,
) : (NativeVideoPlayer.DebugState) -> Unit {
    /**
     * Each call replaces the previous state, so only the latest one is kept.
     */
    override fun invoke(state: NativeVideoPlayer.DebugState) { debugState.value = state }
}
