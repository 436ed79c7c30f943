/*
 * Data holder pairing a crash message with a Long at value.
 */
package com.bribeno.signage.data.api

data class CrashPayload(
    val at: Long,
    val message: String,
)
