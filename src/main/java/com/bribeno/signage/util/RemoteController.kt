package com.bribeno.signage.util

import android.util.Log
import com.bribeno.signage.data.repository.DeviceRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-app actions for the remote control plus the on-screen feedback the player
 * shows for them:
 *
 *  - Up / Down: when the playing item is a tenant list, adjusts its text size.
 *  - A settings menu with Cancel, Diagnostics and Disconnect.
 */
@Singleton
class RemoteController @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val sessionManager: SessionManager,
) {
    /** The item the player is currently showing. */
    data class CurrentItem(
        val itemId: String,
        val type: String,
        val fontSize: Int,
    )

    /**
     * Main keeps every flow write on one thread. SupervisorJob stops a failed save or unpair
     * coroutine from cancelling the scope and its later jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** Current font size shown by the on-screen indicator, or null to hide it. */
    private val _fontIndicator = MutableStateFlow<Int?>(null)
    val fontIndicator = _fontIndicator.asStateFlow()

    /** Transient hint text (e.g. "Text size can only be changed on a tenant list"). */
    private val _hint = MutableStateFlow<String?>(null)
    val hint = _hint.asStateFlow()

    /** The settings menu overlay. */
    private val _menuVisible = MutableStateFlow(false)
    val menuVisible = _menuVisible.asStateFlow()

    /** One-shot request to start demo pairing, hence the SharedFlow. */
    private val _demoPairingRequested = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val demoPairingRequested = _demoPairingRequested.asSharedFlow()

    /**
     * Index of the highlighted menu item — `MENU_CANCEL` is on top, `MENU_LAST`
     * (Disconnect) is below. Reset to top on every open.
     */
    private val _menuSelection = MutableStateFlow(MENU_CANCEL)
    val menuSelection = _menuSelection.asStateFlow()

    /** Diagnostics panel visible. */
    private val _diagnosticsVisible = MutableStateFlow(false)
    val diagnosticsVisible = _diagnosticsVisible.asStateFlow()

    /** Set while the unpair call is in flight so the menu can't be closed and
     *  a second confirm can't fire twice. */
    private val _unpairing = MutableStateFlow(false)
    val unpairing = _unpairing.asStateFlow()

    /** The item the player is showing, set via [reportCurrentItem]. */
    private var currentItem: CurrentItem? = null

    /** Debounced save: each Up/Down schedules one API call after the keys settle. */
    private var saveJob: Job? = null

    private var hideJob: Job? = null

    /** Called on every font size change so the player can apply the preview. */
    var onFontSizePreview: ((itemId: String, fontSize: Int) -> Unit)? = null

    companion object {
        private const val TENANT_LIST_TYPE = "tenant-list"
        private const val SAVE_DEBOUNCE_MS = 700L
        private const val INDICATOR_MS = 1800L
        private const val TAG = "BindexRemote"
        const val MIN_FONT_SIZE = 12
        const val MAX_FONT_SIZE = 72
        const val FONT_STEP = 2

        // Settings-menu item indices. Cancel first so a stray OK closes the menu
        // rather than triggering Disconnect; Disconnect is last.
        const val MENU_CANCEL = 0
        const val MENU_DIAGNOSTICS = 1
        const val MENU_DISCONNECT = 2
        const val MENU_LAST = MENU_DISCONNECT
    }

    fun reportCurrentItem(itemId: String, type: String, fontSize: Int) {
        // While a save for the same item is still pending, keep the locally
        // adjusted size so a re-report cannot overwrite it with a stale value.
        val previous = currentItem
        // An active saveJob covers both the debounce delay and the API call that follows it.
        val saveInFlight = saveJob?.isActive == true
        // For example, the size is 24 and two Up presses make it 28. If the player re-reports 24
        // within the save window, 28 is kept.
        currentItem = if (previous?.itemId == itemId && saveInFlight) {
            previous.copy(type = type)
        } else {
            // Reported sizes are clamped into range, so 80 becomes 72 and 10 becomes 12.
            CurrentItem(itemId, type, fontSize.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE))
        }
    }

    fun isTenantListShowing(): Boolean = currentItem?.type == TENANT_LIST_TYPE

    /**
     * Apply a font-size [delta] (± [FONT_STEP]). Returns false only when no item
     * is showing, so the key event can fall through; otherwise the key is consumed.
     */
    fun adjustFontSize(delta: Int): Boolean {
        val item = currentItem ?: return false // nothing to control → pass through
        if (item.type != TENANT_LIST_TYPE) {
            showHint("Text size can only be changed on a tenant list")
            return true
        }
        // With a step of 2, 70 goes to 72, while 72 stays 72 and takes the limit branch below.
        val newSize = (item.fontSize + delta).coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
        if (newSize == item.fontSize) {
            showIndicator(newSize) // at the limit — still confirm the key was heard
            return true
        }
        // This is updated before the save, so the next press builds on the previewed size rather
        // than the last reported one.
        currentItem = item.copy(fontSize = newSize)
        onFontSizePreview?.invoke(item.itemId, newSize)
        showIndicator(newSize)

        // Debounce the save so a run of presses is one API call, not one per press.
        saveJob?.cancel()
        // The save captures this item and size. Three presses within 700 ms leave one save,
        // carrying the final size.
        saveJob = scope.launch {
            delay(SAVE_DEBOUNCE_MS)
            deviceRepository.setTenantFontSize(item.itemId, newSize)
                .onFailure { e ->
                    Log.w(TAG, "font size save failed: ${e.message}")
                    showHint("Could not save the text size")
                }
        }
        return true
    }

    // ── Settings menu ───────────────────────────────────────────────────────

    /** Open the settings menu, highlighting Cancel so OK on entry is safe. */
    fun openMenu() {
        // The selection is reset before the menu becomes visible, so the first frame already
        // highlights Cancel.
        _menuSelection.value = MENU_CANCEL
        _menuVisible.value = true
    }

    /** Close the menu without firing an action. */
    fun dismissMenu() {
        // Keep the menu open while an unpair call is in flight.
        if (_unpairing.value) return
        _menuVisible.value = false
    }

    /** D-pad navigation inside the menu. Clamps so Up/Down don't wrap. */
    fun moveMenuSelection(delta: Int) {
        if (!_menuVisible.value) return
        // Clamping means 2 + 1 stays 2 and 0 - 1 stays 0.
        _menuSelection.value = (_menuSelection.value + delta).coerceIn(MENU_CANCEL, MENU_LAST)
    }

    /**
     * Fire whatever the selected menu item does. Disconnect runs the
     * `unpair-self` call and clears the session regardless of outcome.
     */
    fun confirmMenuSelection() {
        if (!_menuVisible.value) return
        if (_unpairing.value) return  // a previous Disconnect is still in flight
        when (_menuSelection.value) {
            MENU_CANCEL -> dismissMenu()
            // Diagnostics swaps the menu for the panel in place — no session
            // change, no unpair.
            MENU_DIAGNOSTICS -> {
                _menuVisible.value = false
                _diagnosticsVisible.value = true
            }
            else -> {
                // This is set synchronously, before the launch, so a second confirm is rejected by
                // the guard above before the coroutine starts.
                _unpairing.value = true
                scope.launch {
                    // Best effort: the session is cleared even if the call failed.
                    deviceRepository.unpairSelf().onFailure { e ->
                        Log.w(TAG, "unpair call failed: ${e.message}")
                    }
                    // Unpairing is cleared first, then the menu is hidden, and logout runs last so
                    // observers of isPaired see the menu already closed.
                    _unpairing.value = false
                    _menuVisible.value = false
                    sessionManager.logout()
                }
            }
        }
    }

    /** Clear the diagnostics panel. */
    fun hideDiagnostics() { _diagnosticsVisible.value = false }

    /** Request demo pairing; observers of [demoPairingRequested] handle navigation. */
    fun requestDemoPairing() {
        // tryEmit never suspends. With no collector the request is dropped, and with one request
        // still buffered a second returns false.
        _demoPairingRequested.tryEmit(Unit)
    }

    /** Surface a font-size change in the indicator (and cancel any hint). */
    private fun showIndicator(size: Int) {
        // The indicator and the hint are mutually exclusive.
        _hint.value = null
        _fontIndicator.value = size
        scheduleHide()
    }

    /** Show a transient hint (and cancel any indicator). */
    private fun showHint(message: String) {
        _fontIndicator.value = null
        _hint.value = message
        scheduleHide()
    }

    private fun scheduleHide() {
        // Cancelling the pending hide gives each new indicator or hint its full 1800 ms.
        hideJob?.cancel()
        hideJob = scope.launch {
            delay(INDICATOR_MS)
            _fontIndicator.value = null
            _hint.value = null
        }
    }
}
