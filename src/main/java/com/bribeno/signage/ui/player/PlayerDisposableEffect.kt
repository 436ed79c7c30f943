package com.bribeno.signage.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The DisposableEffectResult of PlayerScreen: unregisters the lifecycle observer and releases
 * the native video player.
 */
internal class PlayerDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val handleState: MutableState<PlayerHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // A null handle means no player was created; then only the observer is removed and nothing
        // is released.
        handleState.value?.nativeVideo?.release()
    }
}
