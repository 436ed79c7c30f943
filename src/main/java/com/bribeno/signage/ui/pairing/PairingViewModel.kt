/*
 * Runs the device pairing flow and exposes it as one StateFlow for the UI. At creation it either
 * reports PAIRED from the stored flag or registers the device, first trying to fetch and save an
 * FCM token. A successful registration shows the returned code and starts a poll that ends on
 * "paired", re-registers on "expired", or gives up after the time limit. Demo pairing requests
 * from the remote controller reuse the code on screen. registerJob and pollingJob keep
 * registration and polling from running twice at once.
 */
package com.bribeno.signage.ui.pairing

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bribeno.signage.data.repository.DeviceRepository
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.RemoteController
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@HiltViewModel
class PairingViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val prefs: EncryptedPrefs,
    private val remoteController: RemoteController,
) : ViewModel() {

    /**
     * Most transitions replace the whole PairingState, so stale fields such as an old code or
     * error are dropped. Only the demo flag and the timeout status are changed with copy.
     */
    private val _state = MutableStateFlow(PairingState())
    val state: StateFlow<PairingState> = _state.asStateFlow()

    // Boot autostart preference, backed by prefs.
    private val _autoStartOnBoot = MutableStateFlow(prefs.autoStartOnBoot)
    val autoStartOnBoot: StateFlow<Boolean> = _autoStartOnBoot.asStateFlow()

    /**
     * Writes prefs before the flow, so anything that reacts to the flow reads a value that is
     * already stored.
     */
    fun setAutoStartOnBoot(enabled: Boolean) {
        prefs.autoStartOnBoot = enabled
        _autoStartOnBoot.value = enabled
    }

    /**
     * Held so that a new poll, demo success, restart or clearing can cancel the current poll, and
     * refresh can check whether it is still live.
     */
    private var pollingJob: Job? = null
    private var registerJob: Job? = null

    // Two-phase adaptive polling: fast (3 s) for first 2 min, then slow (30 s) up to 30 min
    private val fastIntervalMs = 3_000L
    private val slowIntervalMs = 30_000L
    /**
     * For example, a poll at 119 s elapsed waits 3 s, while one at 121 s waits 30 s.
     */
    private val fastPhaseMs    = 120_000L
    private val giveUpAfterMs  = 1_800_000L  // 30 minutes total

    init {
        // This collector lives as long as viewModelScope. Repeated requests are harmless because
        // pairWithDemo ignores them when there is no code or a demo pair is already running.
        viewModelScope.launch {
            remoteController.demoPairingRequested.collect { pairWithDemo() }
        }
        refresh()
    }

    /** Re-evaluate pairing state. */
    fun refresh() {
        if (prefs.isPaired) {
            _state.value = PairingState(status = PairingStatus.PAIRED)
            return
        }

        // If already showing a code and polling is live, don't re-register
        if (_state.value.status == PairingStatus.SHOWING_CODE && pollingJob?.isActive == true) return

        registerDevice()
    }

    fun hasStoredSession() = prefs.isPaired

    fun pairWithDemo() {
        val code = _state.value.pairingCode
        if (code.isEmpty() || _state.value.demoPairing) return
        viewModelScope.launch {
            _state.value = _state.value.copy(demoPairing = true)
            // On success the poll is cancelled first, so a later "expired" reply cannot
            // re-register a device that is already paired.
            deviceRepository.demoPair(code)
                .onSuccess {
                    pollingJob?.cancel()
                    _state.value = PairingState(status = PairingStatus.PAIRED)
                }
                .onFailure { e ->
                    Log.w("PairingViewModel", "demo pairing failed: ${e.message}")
                    _state.value = _state.value.copy(demoPairing = false)
                }
        }
    }

    fun registerDevice() {
        // This only blocks concurrent registration. Setting LOADING next clears any code that was
        // being shown.
        if (registerJob?.isActive == true) return
        registerJob = viewModelScope.launch {
            _state.value = PairingState(status = PairingStatus.LOADING)

            // Ensure FCM token is in prefs before registering; a failed fetch is not fatal.
            if (prefs.fcmToken.isNullOrEmpty()) {
                try {
                    val token = FirebaseMessaging.getInstance().token.await()
                    if (!token.isNullOrEmpty()) prefs.fcmToken = token
                } catch (e: Exception) {
                    Log.w("PairingViewModel", "FCM token fetch failed (continuing without): ${e.message}")
                }
            }

            deviceRepository.registerDevice()
                .onSuccess { response ->
                    if (response.alreadyPaired == true) {
                        _state.value = PairingState(status = PairingStatus.PAIRED)
                        return@onSuccess
                    }
                    // Without a code and not already paired, the state stays LOADING and no poll
                    // starts.
                    val code = response.pairingCode ?: return@onSuccess
                    _state.value = PairingState(
                        status      = PairingStatus.SHOWING_CODE,
                        pairingCode = code,
                        pairingUrl  = response.pairingUrl ?: "",
                        demoAvailable = response.demoAvailable == true,
                    )
                    startPolling(code)
                }
                .onFailure { e ->
                    _state.value = PairingState(
                        status = PairingStatus.ERROR,
                        errorMessage = e.message,
                    )
                }
        }
    }

    private fun startPolling(code: String) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            val startedAt = System.currentTimeMillis()
            while (true) {
                val elapsed = System.currentTimeMillis() - startedAt
                // Elapsed time is checked only before each wait. A poll begun just under 30
                // minutes still sends one request after its 30 s delay.
                if (elapsed >= giveUpAfterMs) {
                    _state.value = _state.value.copy(status = PairingStatus.IDLE_TIMEOUT)
                    return@launch
                }
                val interval = if (elapsed < fastPhaseMs) fastIntervalMs else slowIntervalMs
                delay(interval)
                deviceRepository.checkPairingStatus(code)
                    .onSuccess { response ->
                        when (response.status) {
                            "paired" -> {
                                _state.value = PairingState(status = PairingStatus.PAIRED)
                                return@launch
                            }
                            "expired" -> {
                                // Code expired — re-register silently.
                                pollingJob?.cancel()
                                registerDevice()
                                return@launch
                            }
                            // Any other status → keep polling
                        }
                    }
                    // Failures → keep polling
            }
        }
    }

    /**
     * Cancelling first stops the old code from being polled while a new one is requested.
     */
    fun restartPairing() {
        pollingJob?.cancel()
        registerDevice()
    }

    override fun onCleared() {
        pollingJob?.cancel()
        super.onCleared()
    }
}
