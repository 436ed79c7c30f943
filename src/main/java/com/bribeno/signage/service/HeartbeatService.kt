package com.bribeno.signage.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.bribeno.signage.BindexApp
import com.bribeno.signage.data.repository.DeviceRepository
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.PlayerVisibility
import com.bribeno.signage.util.RecoveryCapability

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@AndroidEntryPoint
class HeartbeatService : LifecycleService() {

    companion object {
        private const val TAG = "BindexHeartbeat"
        private const val CHANNEL_ID = "bindex_signage_service"
        private const val NOTIFICATION_ID = 1

        // Default cadence before the server negotiates otherwise.
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val MIN_INTERVAL_MS = 30_000L
        private const val MAX_INTERVAL_MS = 5 * 60_000L

        // How long the player may sit behind another app before this service
        // brings it back.
        private const val AUTO_RETURN_AFTER_MS = 3 * 60_000L
    }

    @Inject lateinit var deviceRepository: DeviceRepository
    @Inject lateinit var prefs: EncryptedPrefs
    @Inject lateinit var commandHandler: DeviceCommandHandler

    private var heartbeatJob: Job? = null

    // Last config version seen. Read once from prefs when the loop starts,
    // then tracked locally.
    private var lastConfigVersion = 0

    // Live cadence the loop reads each tick. Seeded with the default, then
    // overwritten by whatever the latest heartbeat response negotiates.
    private var heartbeatIntervalMs: Long = HEARTBEAT_INTERVAL_MS

    override fun onCreate() {
        (application as BindexApp).component.injectHeartbeatService(this)
        super.onCreate()
        // The channel must exist before the notification is posted on Android 8+.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Cancel any earlier loop so repeated start commands never run two heartbeat loops at
        // once.
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            // Seeding from prefs keeps a restarted service from refetching content it already
            // synced.
            lastConfigVersion = prefs.getLastSyncVersion()
            while (isActive) {
                // Unpaired devices keep ticking without network calls, so a later pairing is
                // picked up on the next tick.
                if (prefs.isPaired) {
                    sendHeartbeat()
                    returnToScreenIfForgotten()
                }
                // Sleeping after the work sends the first beat as soon as the service starts. An
                // interval negotiated in this beat already applies to this sleep.
                delay(heartbeatIntervalMs)
            }
        }
        // The intent is never read, so a sticky restart with a null intent starts the loop the
        // same way.
        return START_STICKY
    }

    /**
     * Brings the player back to the front once it has been off screen for
     * [AUTO_RETURN_AFTER_MS], unless this box cannot relaunch it
     * (see [RecoveryCapability]).
     *
     * Checked after every heartbeat while the device is paired.
     */
    private fun returnToScreenIfForgotten() {
        if (PlayerVisibility.hiddenMillis() < AUTO_RETURN_AFTER_MS) return
        if (RecoveryCapability.mode(this) == "none") {
            // Nothing we can do here. Say so, rather than calling startActivity
            // on a screen that has no route to that activity.
            Log.w(TAG, "player is off screen but this box forbids relaunching it")
            return
        }
        Log.i(TAG, "player has been off screen too long — bringing it back")
        // Launch failures are only logged, so the heartbeat loop keeps running.
        try {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        } catch (e: Exception) {
            Log.w(TAG, "could not bring the player back: ${e.message}")
        }
    }

    private suspend fun sendHeartbeat() {
        try {
            // A failed heartbeat result leaves sendHeartbeat here, so the cadence and config
            // version stay unchanged until a later beat succeeds.
            val response = deviceRepository.sendHeartbeat().getOrElse { return }
            // Gson leaves an omitted "commands" null despite the declared default, so it reads as
            // an empty list here rather than failing the whole beat.
            val commands = response.commands ?: emptyList()

            if (commands.any { it.type == "refresh_fcm_token" }) {
                commandHandler.handleRefreshFcmToken()
                // Report the new token right away instead of waiting a whole
                // tick. Best-effort: a failure here is ignored.
                runCatching { deviceRepository.sendHeartbeat() }
            }

            val rebind = commands.firstOrNull { command ->
                command.type == "rebind"
            }

            val serverRebindScreenId = rebind?.screenId
                ?: response.screenId?.takeIf { screenId ->
                    screenId.isNotEmpty() && screenId != prefs.getScreenId()
                }

            // A rebind command's screen wins over the response's screenId, which counts only when
            // non-empty and different from the stored one. Returning early skips the interval and
            // config steps for this beat.
            if (serverRebindScreenId != null && serverRebindScreenId != prefs.getScreenId()) {
                commandHandler.handleRebind(serverRebindScreenId)
                // Resetting to 0 means any positive configVersion on the next beat triggers a
                // content update for the new screen.
                lastConfigVersion = 0
                return
            }

            // Pick up the cadence from this response, clamped to the 30 s–5 min
            // band. The next sleep uses the new value.
            response.heartbeatIntervalMs?.let { negotiated ->
                val clamped = negotiated.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
                if (clamped != heartbeatIntervalMs) {
                    Log.i(TAG, "heartbeat interval ${heartbeatIntervalMs}ms → ${clamped}ms")
                    heartbeatIntervalMs = clamped
                }
            }

            // Strictly greater, so an equal or older version never refetches. For example, with 5
            // stored, a response of 5 does nothing and 6 updates.
            if (response.configVersion > lastConfigVersion) {
                lastConfigVersion = response.configVersion
                commandHandler.handleContentUpdate()
            }
        } catch (e: Exception) {
            // A failed beat is dropped; the next tick tries again.
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // The super call lets LifecycleService dispatch its lifecycle events. Binding itself is
        // not supported.
        super.onBind(intent)
        return null
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "TVzone",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Signage player service"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TVzone")
            .setContentText("Player is running")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }
}
