package com.bribeno.signage.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bribeno.signage.BindexApp
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.util.EncryptedPrefs
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Opens the player after the device boots, when the user turned auto-start on.
 */
@AndroidEntryPoint
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BindexBoot"
        // Sent instead of BOOT_COMPLETED by some TV boxes on a fast boot.
        private const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    }

    @Inject lateinit var prefs: EncryptedPrefs

    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as BindexApp).component.injectBootReceiver(this)
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED && action != ACTION_QUICKBOOT_POWERON) return

        if (!prefs.autoStartOnBoot) {
            Log.i(TAG, "boot ($action): auto-start is off, not opening the player")
            return
        }
        Log.i(TAG, "boot ($action): opening the player")
        // A launch failure is only logged; the user can still open the app by hand.
        try {
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            Log.w(TAG, "could not open the player after boot: ${e.message}")
        }
    }
}
