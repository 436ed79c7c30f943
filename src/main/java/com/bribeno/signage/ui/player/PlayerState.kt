package com.bribeno.signage.ui.player

import com.bribeno.signage.data.repository.SyncProgress
import com.bribeno.signage.util.RemoteController

/**
 * Everything the player screen shows. Every field has a default, so PlayerState() is a player
 * still loading, with no page yet.
 */
data class PlayerState(
    /** Page the WebView loads; blank while there is none. */
    val url: String = "",
    val loading: Boolean = true,
    /** Message shown instead of the page, or null. */
    val error: String? = null,
    val offline: Boolean = false,
    /** Raised after the WebView's render process dies; each new value rebuilds the WebView. */
    val webViewGeneration: Int = 0,
    /** Page zoom in percent; 100 is normal size. */
    val zoomLevel: Int = 100,
    /** Whether the zoom indicator is shown. */
    val indicatorVisible: Boolean = false,
    /** Text size shown by the font-size indicator, or null to hide it. */
    val fontIndicator: Int? = null,
    val hint: String? = null,
    val menuVisible: Boolean = false,
    /** Highlighted settings-menu row, one of the RemoteController.MENU_* indices. */
    val menuSelection: Int = RemoteController.MENU_CANCEL,
    /** True while a Disconnect from the menu is in flight. */
    val unpairing: Boolean = false,
    val diagnosticsVisible: Boolean = false,
    /** Download progress of the running content sync, or null. */
    val syncProgress: SyncProgress? = null,
)
