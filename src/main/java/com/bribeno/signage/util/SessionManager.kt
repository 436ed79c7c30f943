package com.bribeno.signage.util

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the device pairing/session state for the current process.
 *
 * Uses a [StateFlow] for reactive UI updates.
 */
@Singleton
class SessionManager @Inject constructor(
    private val prefs: EncryptedPrefs,
) {

    /**
     * This is read from prefs once at construction, and later only through refresh().
     */
    private val _isPaired = MutableStateFlow(prefs.isPaired)
    val isPaired: StateFlow<Boolean> = _isPaired.asStateFlow()

    /** Refresh the state from [EncryptedPrefs]. */
    fun refresh() {
        _isPaired.value = prefs.isPaired
    }

    /** Mark the session as paired without re-reading prefs (used right after pairing). */
    fun onPaired() {
        _isPaired.value = true
    }

    /** Clear all auth state and notify observers. */
    fun logout() {
        // The log fires only on a paired-to-unpaired change, so repeated logouts stay quiet.
        if (_isPaired.value) {
            Log.w("SessionManager", "Device logged out (token revoked or manually disconnected)")
        }
        // Prefs are cleared before the flow flips, so observers reacting to false run after stored
        // state is gone.
        prefs.logout()
        _isPaired.value = false
    }
}
