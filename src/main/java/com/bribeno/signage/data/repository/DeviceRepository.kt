/*
 * Wraps the device-facing server calls of the signage player, each run on the IO dispatcher and
 * returned as a Result instead of thrown. Registration, demo pairing and pairing-status polling
 * write the screen ID and device token into encrypted prefs once the server reports the device as
 * paired, and tag crash reports with that screen ID. The heartbeat, manifest, unpair and
 * display-config calls then read the token back and send it as a Bearer header, so they fail early
 * with "No device token" until one of the pairing paths has stored it. The manifest call stores
 * the sync version and active timeline ID that later heartbeats report back.
 */
package com.bribeno.signage.data.repository

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import com.bribeno.signage.BuildConfig
import com.bribeno.signage.data.api.AnydeskPayload
import com.bribeno.signage.data.api.BindexApi
import com.bribeno.signage.data.api.CrashPayload
import com.bribeno.signage.data.api.DemoPairRequest
import com.bribeno.signage.data.api.DemoPairResponse
import com.bribeno.signage.data.api.DeviceViewportPayload
import com.bribeno.signage.data.api.DisplayConfigRequest
import com.bribeno.signage.data.api.HeartbeatRequest
import com.bribeno.signage.data.api.HeartbeatResponse
import com.bribeno.signage.data.api.ManifestResponse
import com.bribeno.signage.data.api.PairingStatusResponse
import com.bribeno.signage.data.api.RegisterRequest
import com.bribeno.signage.data.api.RegisterResponse
import com.bribeno.signage.util.AnydeskStatus
import com.bribeno.signage.util.CrashLog
import com.bribeno.signage.util.DeviceName
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.PlayerVisibility
import com.bribeno.signage.util.RecoveryCapability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for device-related operations.
 * Handles pairing, heartbeat, and manifest fetching.
 */
@Singleton
class DeviceRepository @Inject constructor(
    private val api: BindexApi,
    private val prefs: EncryptedPrefs,
    @ApplicationContext private val context: Context
) {
    // Tag every Crashlytics report with the paired screen ID.
    private fun tagCrashReports(screenId: String) {
        // Sets a custom key on the Crashlytics singleton so later reports from this process carry
        // it; each pairing path calls this right after storing a new screen ID.
        FirebaseCrashlytics.getInstance().setCustomKey("screenId", screenId)
    }

    /**
     * Register this device with the server.
     * Stores the credentials if the server reports the device as already paired.
     */
    suspend fun registerDevice(): Result<RegisterResponse> = withContext(Dispatchers.IO) {
        // Any exception from building the request, the network call or prefs access becomes a
        // failure Result instead of reaching the caller.
        try {
            // The model string joins manufacturer and model with one space, so manufacturer "A"
            // and model "B" give "A B".
            val request = RegisterRequest(
                deviceId = prefs.getDeviceId(),
                deviceModel = Build.MANUFACTURER + " " + Build.MODEL,
                androidVersion = Build.VERSION.RELEASE,
                appVersion = BuildConfig.VERSION_NAME,
                fcmToken = prefs.getFcmToken(),
                deviceName = DeviceName.read(context)
            )

            val response = api.registerDevice(request)

            // Both a success code and a parsed body are required. A success code with an empty
            // body falls to the else branch, where errorBody() is null for a successful response,
            // giving "Server error (200)".
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!

                // Save credentials if already paired
                if (body.alreadyPaired == true && body.screenId != null && body.deviceToken != null) {
                    prefs.setScreenId(body.screenId)
                    prefs.setDeviceToken(body.deviceToken)
                    tagCrashReports(body.screenId)
                }

                Result.success(body)
            } else {
                val errorMsg = extractErrorMessage(response)
                // The server's own "error" or "message" text wins; only when none can be read is
                // the HTTP code used, e.g. "Server error (500)".
                Result.failure(Exception(errorMsg ?: "Server error (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Demo pairing - stores the returned screenId/deviceToken in EncryptedPrefs.
     */
    suspend fun demoPair(pairingCode: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.demoPair(DemoPairRequest(pairingCode))
            val body = response.body()

            // The ?. on body makes a null body fail the check, and the null checks let screenId
            // and deviceToken be passed on as non-null values.
            if (response.isSuccessful && body?.screenId != null && body.deviceToken != null) {
                prefs.setScreenId(body.screenId)
                prefs.setDeviceToken(body.deviceToken)
                tagCrashReports(body.screenId)
                Result.success(Unit)
            } else {
                // Unlike registerDevice, the text carries only the HTTP code, also when a success
                // reply lacks a screen ID or token.
                Result.failure(Exception("Demo pairing failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Check pairing status for the given code.
     * Stores the credentials once the status is "paired".
     */
    suspend fun checkPairingStatus(code: String): Result<PairingStatusResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.getPairingStatus(code)

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!

                // Save credentials if paired
                if (body.status == "paired" && body.screenId != null && body.deviceToken != null) {
                    prefs.setScreenId(body.screenId)
                    prefs.setDeviceToken(body.deviceToken)
                    tagCrashReports(body.screenId)
                }

                Result.success(body)
            } else {
                Result.failure(Exception("Status check failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Send heartbeat to server.
     * Returns the server's heartbeat response.
     */
    suspend fun sendHeartbeat(
        isPlaying: Boolean = PlayerVisibility.isForeground(),
        currentTimelineId: String? = null
    ): Result<HeartbeatResponse> = withContext(Dispatchers.IO) {
        // The token and screen ID checks run outside the try, so a missing credential returns a
        // failure before storage stats are read or any request is sent.
        val token = prefs.getDeviceToken()
        if (token == null) {
            return@withContext Result.failure(Exception("No device token"))
        }

        val screenId = prefs.getScreenId()
        if (screenId == null) {
            return@withContext Result.failure(Exception("No screen ID"))
        }

        try {
            // Storage stats of the data partition.
            val stat = StatFs(Environment.getDataDirectory().path)
            // Used space is total minus available on the data partition; e.g. 32,000,000,000 total
            // and 12,000,000,000 available give 20,000,000,000 used and 12,000,000,000 free.
            val storageUsed = stat.totalBytes - stat.availableBytes
            val storageAvailable = stat.availableBytes

            // Observed physical viewport; only sent once width, height and density are all known.
            val viewportWidth = prefs.getViewportPhysicalWidth()
            val viewportHeight = prefs.getViewportPhysicalHeight()
            val viewportDensity = prefs.getViewportDensity()
            // The density check also keeps the divisions below from dividing by zero. CSS size is
            // physical size over density, truncated: 1920x1080 at 2.0 gives 960x540, and at 1.5
            // gives 1280x720.
            val viewport = if (viewportWidth > 0 && viewportHeight > 0 && viewportDensity > 0f) {
                DeviceViewportPayload(
                    physicalWidth = viewportWidth,
                    physicalHeight = viewportHeight,
                    density = viewportDensity,
                    cssWidth = (viewportWidth / viewportDensity).toInt(),
                    cssHeight = (viewportHeight / viewportDensity).toInt()
                )
            } else {
                null
            }

            // Crash report (if any) - read once and only clear after the server confirms receipt.
            val pending = CrashLog.readPending(context)

            // When the caller passes no timeline ID, the one stored by the last getManifest is
            // reported; lastSyncVersion comes from the same call.
            val response = api.sendHeartbeat(
                auth = "Bearer $token",
                request = HeartbeatRequest(
                    screenId = screenId,
                    deviceId = prefs.getDeviceId(),
                    appVersion = BuildConfig.VERSION_NAME,
                    storageUsed = storageUsed,
                    storageFree = storageAvailable,
                    isPlaying = isPlaying,
                    currentTimelineId = currentTimelineId ?: prefs.getActiveTimelineId(),
                    lastSyncVersion = prefs.getLastSyncVersion(),
                    fcmToken = prefs.getFcmToken(),
                    deviceViewport = viewport,
                    lastCrash = pending?.let { CrashPayload(it.at, it.message) },
                    crashHandler = prefs.getCrashHandlerClass(),
                    recoveryMode = RecoveryCapability.mode(context),
                    // How long the player has been hidden.
                    hiddenMs = PlayerVisibility.hiddenMillis(),
                    deviceName = DeviceName.read(context),
                    anydesk = AnydeskStatus.read(context).let {
                        // The AnyDesk status is read afresh on each heartbeat and copied field by
                        // field into the payload.
                        AnydeskPayload(app = it.app, plugin = it.plugin, appPackage = it.appPackage)
                    }
                )
            )

            if (response.isSuccessful && response.body() != null) {
                // A failed or bodiless response skips the clear, so the same crash report is sent
                // again with the next heartbeat.
                if (pending != null) {
                    CrashLog.clear(context) // sent - delete locally only after the server confirms
                }
                Result.success(response.body()!!)
            } else {
                // Only the HTTP code is reported here; the server's error body is not read.
                Result.failure(Exception("Heartbeat failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Get the content manifest from server.
     */
    suspend fun getManifest(): Result<ManifestResponse> = withContext(Dispatchers.IO) {
        // Same preconditions as sendHeartbeat: both token and screen ID must already be stored.
        val token = prefs.getDeviceToken()
        if (token == null) {
            return@withContext Result.failure(Exception("No device token"))
        }

        val screenId = prefs.getScreenId()
        if (screenId == null) {
            return@withContext Result.failure(Exception("No screen ID"))
        }

        try {
            val response = api.getManifest("Bearer $token", screenId)

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!

                // Store sync version
                prefs.setLastSyncVersion(body.version)
                // These two values feed later heartbeats as lastSyncVersion and the default
                // currentTimelineId.
                prefs.setActiveTimelineId(body.activeTimelineId)

                Result.success(body)
            } else {
                Result.failure(Exception("Manifest fetch failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Ask the server to unpair this device, authenticated by the device token.
     */
    suspend fun unpairSelf(): Result<Unit> = withContext(Dispatchers.IO) {
        // Only the token is checked; this call needs no stored screen ID.
        val token = prefs.getDeviceToken()
            ?: return@withContext Result.failure(Exception("No device token"))

        try {
            val response = api.unpairSelf("Bearer $token")
            // Any success code counts, with or without a body; this method leaves the stored
            // screen ID and token as they are.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The server message is appended after the code, or an empty string when none is
                // readable, e.g. "Unpair failed: 403 " with a trailing space.
                Result.failure(
                    Exception("Unpair failed: ${response.code()} ${extractErrorMessage(response) ?: ""}")
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Push a tenant font-size change for an item, authenticated by the device token
     * like unpairSelf().
     */
    suspend fun setTenantFontSize(itemId: String, fontSize: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // Like unpairSelf, only the device token is required before the request is sent.
        val token = prefs.getDeviceToken()
            ?: return@withContext Result.failure(Exception("No device token"))

        try {
            // The request is built positionally from itemId and fontSize and sent with the Bearer
            // token.
            val response = api.updateDisplayConfig(
                "Bearer $token",
                DisplayConfigRequest(itemId, fontSize)
            )
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(
                    Exception("Display config update failed: ${response.code()} ${extractErrorMessage(response) ?: ""}")
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The "error" or "message" string of a failed response's JSON body; null when the body is
     * absent, not JSON, or carries neither as a non-blank string.
     */
    private fun extractErrorMessage(response: retrofit2.Response<*>): String? {
        // Any failure while reading or parsing the error body yields null rather than an
        // exception. string() consumes the body stream, so the body can be read only once per
        // response.
        return try {
            val text = response.errorBody()?.string()
            if (text.isNullOrBlank()) return null
            val json = com.google.gson.JsonParser.parseString(text)
            if (!json.isJsonObject) return null
            val obj = json.asJsonObject
            // "error" is tried before "message"; a key holding a number, object, null or blank
            // string is skipped, so {"error":"","message":"Bad code"} gives "Bad code".
            listOf("error", "message").firstNotNullOfOrNull { key ->
                obj.get(key)
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                    ?.asString
                    ?.takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            // A body that is not valid JSON lands here and yields null, so callers fall back to
            // their code-only message.
            null
        }
    }
}
