/*
 * Keeps one PlayerState flow that the player screen renders, and updates it by copying it whenever
 * zoom, remote-control, sync-progress, network or session flows emit. loadPlayer is the central
 * path: it syncs content, then builds the player page URL from the stored screen id and timeline
 * id. It runs at startup, after a content update notice, when the network comes back, when pairing
 * returns, and after a refreshContent sync returns true. The view reports page-load results,
 * renderer loss and viewport size back through the public methods. Every collector runs in
 * viewModelScope and so stops when the model is cleared.
 */
package com.bribeno.signage.ui.player

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bribeno.signage.BuildConfig
import com.bribeno.signage.data.repository.ContentRepository
import com.bribeno.signage.data.repository.DeviceRepository
import com.bribeno.signage.util.ContentUpdateNotifier
import com.bribeno.signage.util.CrashLog
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.NetworkMonitor
import com.bribeno.signage.util.RemoteController
import com.bribeno.signage.util.SessionManager
import com.bribeno.signage.util.ZoomController
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val contentRepository: ContentRepository,
    private val prefs: EncryptedPrefs,
    private val zoomController: ZoomController,
    private val remoteController: RemoteController,
    private val contentUpdateNotifier: ContentUpdateNotifier,
    private val networkMonitor: NetworkMonitor,
    private val sessionManager: SessionManager,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * The zoom level is taken from zoomController at construction, so the first state already
     * matches it before observeZoom's collector runs.
     */
    private val _state = MutableStateFlow(PlayerState(zoomLevel = zoomController.zoomLevel.value))
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /**
     * Nothing is stored here; reads and writes go straight to remoteController's callback, which
     * takes a String and an Int.
     */
    var onFontSizePreview: ((String, Int) -> Unit)?
        get() = remoteController.onFontSizePreview
        set(value) { remoteController.onFontSizePreview = value }

    /**
     * Each call launches its own coroutine, so init returns without waiting for the first sync.
     */
    init {
        loadPlayer()
        observeZoom()
        observeRemote()
        observeContentUpdates()
        observeSyncProgress()
        observeNetwork()
        observeSession()
    }

    private fun observeSession() {
        viewModelScope.launch {
            // Seeded with the current value, so a first emission equal to it matches neither
            // branch. Only a change acts: for example, true then false clears the page, and false
            // then true reloads it.
            var wasPaired = sessionManager.isPaired.value
            sessionManager.isPaired.collect { paired ->
                when {
                    !paired && wasPaired -> {
                        Log.i(TAG, "unpaired → forgetting the player page")
                        // Emptying the url and setting loading means the previous screen's page is
                        // no longer what the view is told to show.
                        _state.value = _state.value.copy(url = "", loading = true, error = null)
                    }

                    paired && !wasPaired -> {
                        Log.i(TAG, "paired again → loading the new screen's page")
                        loadPlayer()
                    }
                }
                wasPaired = paired
            }
        }
    }

    private fun observeNetwork() {
        viewModelScope.launch {
            // As with pairing, only a change from offline to online reloads. Every emission still
            // updates the offline flag.
            var wasOnline = networkMonitor.isOnline
            networkMonitor.networkState.collect { online ->
                _state.value = _state.value.copy(offline = !online)
                if (online && !wasOnline) {
                    Log.i(TAG, "network restored → reloading player")
                    loadPlayer()
                }
                wasOnline = online
            }
        }
    }

    fun onDocumentUnavailable() {
        // Only the error is set and the url is kept. onDocumentLoaded clears the error once a page
        // loads.
        _state.value = _state.value.copy(error = "No internet connection")
    }

    fun onRenderProcessGone() {
        Log.e(TAG, "WebView renderer died → recreating player WebView")
        // The counter goes up by one on each renderer loss, so each loss produces a new state
        // value that the view can react to.
        _state.value = _state.value.copy(
            webViewGeneration = _state.value.webViewGeneration + 1,
        )
    }

    fun onDocumentLoaded() {
        // The write is skipped when there is no error to clear.
        if (_state.value.error != null) {
            _state.value = _state.value.copy(error = null)
        }
    }

    fun diagnostics(): List<Pair<String, String>> {
        // The pending crash is read once, before the list is built.
        val pendingCrash = CrashLog.readPending(appContext)
        return buildList {
            add("App version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            add("Screen id" to (prefs.screenId ?: "not paired"))
            // Only the last 24 characters are shown. A shorter id is shown whole.
            add("Device id" to prefs.deviceId.takeLast(24))
            // Everything up to and including the scheme separator is dropped, leaving host and
            // path.
            add("Server" to BuildConfig.SERVER_URL.substringAfter("://"))
            add("Network" to if (networkMonitor.isOnline) "connected" else "OFFLINE")
            add("Content version" to "v${prefs.lastSyncVersion}")
            add("Push token" to if (prefs.fcmToken.isNullOrEmpty()) "MISSING" else "registered")
            // A fully qualified class name is cut to its simple name. A missing or blank value
            // shows "unknown".
            add("Crash reporting" to (prefs.crashHandlerClass
                ?.substringAfterLast('.')?.takeIf(String::isNotBlank) ?: "unknown"))
            // At most the first 60 characters of the message are shown. It shows "none" when there
            // is no pending crash or it has no message.
            add("Unsent crash" to (pendingCrash?.message?.take(60) ?: "none"))
        }
    }

    fun reportCurrentItem(itemId: String, type: String, fontSize: Int) =
        remoteController.reportCurrentItem(itemId, type, fontSize)

    private fun observeRemote() {
        // collect suspends until its flow completes, so each remote flow gets its own coroutine so
        // that all of them run side by side.
        viewModelScope.launch {
            remoteController.fontIndicator.collect { target ->
                _state.value = _state.value.copy(fontIndicator = target)
            }
        }
        viewModelScope.launch {
            remoteController.hint.collect { hint ->
                _state.value = _state.value.copy(hint = hint)
            }
        }
        viewModelScope.launch {
            remoteController.menuVisible.collect { visible ->
                _state.value = _state.value.copy(menuVisible = visible)
            }
        }
        viewModelScope.launch {
            remoteController.menuSelection.collect { selection ->
                _state.value = _state.value.copy(menuSelection = selection)
            }
        }
        viewModelScope.launch {
            remoteController.unpairing.collect { starting ->
                _state.value = _state.value.copy(unpairing = starting)
            }
        }
        viewModelScope.launch {
            remoteController.diagnosticsVisible.collect { visible ->
                _state.value = _state.value.copy(diagnosticsVisible = visible)
            }
        }
    }

    private fun observeSyncProgress() {
        viewModelScope.launch {
            contentRepository.progress.collect { progress ->
                _state.value = _state.value.copy(syncProgress = progress)
            }
        }
    }

    private fun observeContentUpdates() {
        viewModelScope.launch {
            // Any notice triggers a full reload, whatever it carries.
            contentUpdateNotifier.updates.collect {
                loadPlayer()
            }
        }
    }

    private fun observeZoom() {
        viewModelScope.launch {
            zoomController.zoomLevel.collect { level ->
                _state.value = _state.value.copy(zoomLevel = level)
            }
        }
        viewModelScope.launch {
            zoomController.indicatorVisible.collect { visible ->
                _state.value = _state.value.copy(indicatorVisible = visible)
            }
        }
    }

    fun loadPlayer() {
        viewModelScope.launch {
            // Loading is shown and any old error is cleared before the sync starts.
            _state.value = _state.value.copy(loading = true, error = null)
            // A failed sync is only logged. The URL is still built from the stored prefs, so the
            // last known screen can load without a successful sync.
            try {
                contentRepository.syncContent()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("sync failed in loadPlayer: ${e.message}")
            }

            val screenId = prefs.screenId
            val timelineId = prefs.activeTimelineId

            // With no screen id, loading stops with an error and the current url is left in place.
            if (screenId == null) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = "No screen assigned",
                )
                return@launch
            }

            // For example, a server URL with a trailing slash, screen id s1 and timeline t1 give
            // <server>/player/s1?v=<millis>&native=1&timelineId=t1. trimEnd removes every trailing
            // slash, so the path does not get a double slash. The millisecond value makes each
            // call's URL differ from the previous one, even for the same screen.
            val url = buildString {
                append(BuildConfig.SERVER_URL.trimEnd('/'))
                append("/player/")
                append(screenId)
                append("?v=")
                append(System.currentTimeMillis())
                append("&native=1")
                if (timelineId != null) {
                    append("&timelineId=")
                    append(timelineId)
                }
            }

            _state.value = _state.value.copy(url = url, loading = false, error = null)
        }
    }

    fun reportViewport(widthPx: Int, heightPx: Int, density: Float) {
        // Zero or negative sizes are ignored, so a layout that has not been measured yet leaves
        // the stored values unchanged.
        if (widthPx <= 0 || heightPx <= 0) return
        // Nothing is written when all three values match the stored ones. Density is compared as
        // an exact float.
        if (prefs.viewportPhysicalWidth == widthPx &&
            prefs.viewportPhysicalHeight == heightPx &&
            prefs.viewportDensity == density) return
        prefs.viewportPhysicalWidth = widthPx
        prefs.viewportPhysicalHeight = heightPx
        prefs.viewportDensity = density
    }

    fun refreshContent() {
        viewModelScope.launch {
            try {
                // Unlike loadPlayer, no loading flag is set before this sync, so the page stays on
                // screen. It reloads only when syncContent returns true.
                val synced = contentRepository.syncContent()
                if (synced) {
                    loadPlayer()
                }
            } catch (e: Exception) {
                // A failed background sync keeps the current page.
            }
        }
    }

    private companion object {
        /**
         * Log tag used by this class's Log calls.
         */
        const val TAG = "SignagePlayerVM"
    }
}
