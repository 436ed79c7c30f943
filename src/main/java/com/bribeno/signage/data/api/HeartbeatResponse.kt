package com.bribeno.signage.data.api

/**
 * Only configVersion and serverTime are required; commands defaults to an empty list.
 */
data class HeartbeatResponse(
    val configVersion: Int,
    val serverTime: String,
    val screenId: String? = null,
    val commands: List<DeviceCommand> = emptyList(),
    /**
     * Server-provided heartbeat interval; null when the server omits it.
     */
    val heartbeatIntervalMs: Long? = null,
)
