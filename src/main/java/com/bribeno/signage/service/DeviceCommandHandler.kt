package com.bribeno.signage.service

import android.util.Log
import com.bribeno.signage.data.repository.ContentRepository
import com.bribeno.signage.util.ContentUpdateNotifier
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.SessionManager
import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await

/**
 * Consumes device-level push commands.
 * Centralises all state mutations triggered by backend events like
 * rebind, unpair, content update or FCM token refresh.
 */
@Singleton
class DeviceCommandHandler @Inject constructor(
    private val prefs: EncryptedPrefs,
    private val sessionManager: SessionManager,
    private val contentRepository: ContentRepository,
    private val contentUpdateNotifier: ContentUpdateNotifier,
) {

    companion object {
        private const val TAG = "DeviceCommandHandler"
    }

    /**
     * Device has been moved to a different screen in the backend.
     * Clear the cached screen-scoped state and resync so the new screen's content is served.
     */
    suspend fun handleRebind(newScreenId: String) {
        // Empty or unchanged ids are ignored so repeated rebind pushes do not wipe timeline state
        // and force a resync.
        if (newScreenId.isEmpty()) return
        if (newScreenId == prefs.screenId) return
        Log.i(TAG, "rebind → screenId=$newScreenId")
        prefs.screenId = newScreenId
        // The old screen's timeline and sync version are cleared before syncing, so the sync does
        // not compare against the previous screen's state.
        prefs.activeTimelineId = null
        prefs.lastSyncVersion = 0
        // A failed sync is only logged; the new screenId is already saved, so a later sync serves
        // the new screen.
        try {
            contentRepository.syncContent()
        } catch (e: Exception) {
            Log.w(TAG, "syncContent after rebind failed", e)
        }
    }

    /**
     * Backend signals that the active content has changed.
     * Trigger an immediate sync, then notify listeners even if the sync failed.
     */
    suspend fun handleContentUpdate() {
        Log.i(TAG, "content_update → syncing")
        try {
            contentRepository.syncContent()
        } catch (e: Exception) {
            Log.w(TAG, "syncContent on content_update failed", e)
        }
        // Runs outside the try so listeners are notified even when the sync threw.
        contentUpdateNotifier.notifyContentChanged()
    }

    /**
     * Device has been unpaired from the portal; log out the session.
     */
    fun handleUnpair() {
        Log.i(TAG, "unpair → logging out")
        sessionManager.logout()
    }

    /**
     * Force-deletes the Firebase-issued token via
     * FirebaseMessaging.deleteToken(), then calls getToken() to mint a
     * fresh registration and caches it in prefs if it is non-empty.
     */
    suspend fun handleRefreshFcmToken() {
        try {
            // The token must be deleted first; otherwise getToken would return the existing token
            // instead of a new one.
            FirebaseMessaging.getInstance()
                .deleteToken()
                .await()
            val fresh = FirebaseMessaging.getInstance()
                .token
                .await()
            // A null or empty token leaves the cached prefs value unchanged.
            if (!fresh.isNullOrEmpty()) {
                prefs.fcmToken = fresh
                Log.i(TAG, "refresh_fcm_token → new token cached (len=${fresh.length})")
            } else {
                Log.w(TAG, "refresh_fcm_token → Firebase returned empty token")
            }
        } catch (e: Exception) {
            Log.w(TAG, "refresh_fcm_token failed", e)
        }
    }
}
