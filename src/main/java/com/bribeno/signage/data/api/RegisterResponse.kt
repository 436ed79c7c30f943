/*
 * Registration reply carrying the pairing code, expiry, URL, screen id and token; every field may
 * be null.
 */
package com.bribeno.signage.data.api

data class RegisterResponse(
    val pairingCode: String?,
    val expiresAt: String?,
    val pairingUrl: String?,
    val alreadyPaired: Boolean?,
    val screenId: String?,
    val deviceToken: String?,
    val demoAvailable: Boolean? = null,
)
