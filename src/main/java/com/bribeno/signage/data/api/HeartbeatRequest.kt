/*
 * Describes one heartbeat: screen and device ids, app version, storage use, playback and sync
 * state, plus optional extras.
 */
package com.bribeno.signage.data.api

/**
 * Trailing fields default to null, and hiddenMs to zero, so callers may omit them.
 */
data class HeartbeatRequest(
    val screenId: String,
    val deviceId: String,
    val appVersion: String,
    val storageUsed: Long,
    val storageFree: Long,
    val isPlaying: Boolean,
    val currentTimelineId: String?,
    val lastSyncVersion: Int,
    val fcmToken: String? = null,
    val deviceViewport: DeviceViewportPayload? = null,
    val lastCrash: CrashPayload? = null,
    val crashHandler: String? = null,
    val recoveryMode: String? = null,
    val hiddenMs: Long = 0L,
    val deviceName: String? = null,
    val anydesk: AnydeskPayload? = null,
)
