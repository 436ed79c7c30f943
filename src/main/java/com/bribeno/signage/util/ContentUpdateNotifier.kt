package com.bribeno.signage.util

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells the player that synced content changed and the page should reload.
 */
@Singleton
class ContentUpdateNotifier @Inject constructor() {
    private val _updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** One emission per change; nothing is replayed to late collectors. */
    val updates: SharedFlow<Unit> = _updates.asSharedFlow()

    /** Never suspends; while one update is still buffered a second one is dropped as redundant. */
    fun notifyContentChanged() {
        _updates.tryEmit(Unit)
    }
}
