package com.bribeno.signage.data.api

/**
 * fcmToken and deviceName default to null, so callers may omit both.
 */
data class RegisterRequest(
    val deviceId: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String,
    val fcmToken: String? = null,
    /** Optional device name sent during registration. */
    val deviceName: String? = null,
)
