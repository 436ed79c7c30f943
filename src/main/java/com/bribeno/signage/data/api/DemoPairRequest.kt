/*
 * Request body for demoPair, carrying only the pairing code string.
 */
package com.bribeno.signage.data.api

data class DemoPairRequest(val pairingCode: String)
