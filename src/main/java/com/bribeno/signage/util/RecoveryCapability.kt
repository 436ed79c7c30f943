package com.bribeno.signage.util

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * How this device can bring the player back to the front from a background service.
 */
object RecoveryCapability {
    /**
     * "legacy" before Android 10, where background activity starts are allowed; "overlay" when
     * the app may draw over other apps, which lifts that restriction; otherwise "none".
     */
    fun mode(context: Context): String = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "legacy"
        runCatching { Settings.canDrawOverlays(context) }.getOrDefault(false) -> "overlay"
        else -> "none"
    }
}
