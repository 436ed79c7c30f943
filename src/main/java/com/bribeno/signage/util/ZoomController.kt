package com.bribeno.signage.util

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Zoom of the player page in percent, changed from the remote and kept in prefs, plus the
 * on-screen indicator shown briefly after each change.
 */
@Singleton
class ZoomController @Inject constructor(
    private val prefs: EncryptedPrefs,
) {
    /** Main keeps every flow write on one thread, like RemoteController. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _zoomLevel = MutableStateFlow(prefs.zoomLevel.coerceIn(MIN_ZOOM, MAX_ZOOM))
    val zoomLevel: StateFlow<Int> = _zoomLevel.asStateFlow()

    private val _indicatorVisible = MutableStateFlow(false)
    val indicatorVisible: StateFlow<Boolean> = _indicatorVisible.asStateFlow()

    private var hideJob: Job? = null

    /** One step larger, up to the maximum. */
    fun zoomIn() = changeBy(STEP)

    /** One step smaller, down to the minimum. */
    fun zoomOut() = changeBy(-STEP)

    /** Applies [delta] within the range and saves it; the indicator shows even at a limit. */
    private fun changeBy(delta: Int) {
        val next = (_zoomLevel.value + delta).coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (next != _zoomLevel.value) {
            _zoomLevel.value = next
            prefs.zoomLevel = next
        }
        _indicatorVisible.value = true
        // Each change restarts the timer, so the indicator stays up while keys keep coming.
        hideJob?.cancel()
        hideJob = scope.launch {
            delay(INDICATOR_MS)
            _indicatorVisible.value = false
        }
    }

    private companion object {
        const val STEP = 10
        const val MIN_ZOOM = 50
        const val MAX_ZOOM = 200
        const val INDICATOR_MS = 1500L
    }
}
