package com.bribeno.signage.data.api

/**
 * Panel size: physical pixels, [density], and the matching CSS pixel size.
 */
data class DeviceViewportPayload(
    val physicalWidth: Int,
    val physicalHeight: Int,
    val density: Float,
    val cssWidth: Int,
    val cssHeight: Int,
)
