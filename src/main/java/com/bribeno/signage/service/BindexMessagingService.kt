package com.bribeno.signage.service

import android.util.Log
import com.bribeno.signage.BindexApp
import com.bribeno.signage.data.repository.DeviceRepository
import com.bribeno.signage.util.EncryptedPrefs
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Receives push commands from the server and new FCM tokens from Firebase, and hands both on
 * off the main thread.
 */
@AndroidEntryPoint
class BindexMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "BindexMessaging"
    }

    @Inject lateinit var prefs: EncryptedPrefs
    @Inject lateinit var commandHandler: DeviceCommandHandler
    @Inject lateinit var deviceRepository: DeviceRepository

    /** Lives as long as the service; SupervisorJob keeps one failed command from stopping others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        (application as BindexApp).component.injectBindexMessagingService(this)
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"]
        Log.i(TAG, "push: type=$type")
        when (type) {
            "rebind" -> {
                val screenId = message.data["screenId"]
                if (screenId.isNullOrEmpty()) {
                    Log.w(TAG, "rebind push without a screenId, ignored")
                    return
                }
                scope.launch { commandHandler.handleRebind(screenId) }
            }
            "unpair" -> scope.launch { commandHandler.handleUnpair() }
            "content_update" -> scope.launch { commandHandler.handleContentUpdate() }
            "refresh_fcm_token" -> scope.launch {
                commandHandler.handleRefreshFcmToken()
                // Report the new token right away rather than on the next heartbeat tick.
                deviceRepository.sendHeartbeat()
                    .onFailure { e -> Log.w(TAG, "heartbeat after token refresh failed: ${e.message}") }
            }
            else -> Log.w(TAG, "unknown push type: $type")
        }
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "new FCM token (len=${token.length})")
        prefs.fcmToken = token
        // Fails harmlessly while unpaired; registration sends the stored token then.
        scope.launch {
            deviceRepository.sendHeartbeat()
                .onFailure { e -> Log.w(TAG, "heartbeat with new token failed: ${e.message}") }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
