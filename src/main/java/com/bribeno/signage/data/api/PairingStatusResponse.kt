/*
 * Pairing status reply; the screen id, token and expiry may be null.
 */
package com.bribeno.signage.data.api

data class PairingStatusResponse(
    val status: String,
    val screenId: String?,
    val deviceToken: String?,
    val expiresAt: String?,
)
