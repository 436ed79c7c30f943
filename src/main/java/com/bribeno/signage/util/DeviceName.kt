package com.bribeno.signage.util

import android.content.Context
import android.provider.Settings

/**
 * The name the user gave this device in the platform settings.
 */
object DeviceName {
    /**
     * Settings.Global.DEVICE_NAME, else the Bluetooth name; null when neither is set. Never
     * throws.
     */
    fun read(context: Context): String? = try {
        val resolver = context.contentResolver
        Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME).nonBlank()
            ?: Settings.Secure.getString(resolver, "bluetooth_name").nonBlank()
    } catch (_: Exception) {
        null
    }

    private fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
