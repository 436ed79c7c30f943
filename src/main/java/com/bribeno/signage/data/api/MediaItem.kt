/*
 * Holds one media entry to play, with its file details, display duration, transition, Ken Burns
 * flag, order, an untyped optional schedule and optional tenant display settings.
 */
package com.bribeno.signage.data.api

data class MediaItem(
    val id: String,
    val fileUrl: String,
    val fileType: String,
    val fileName: String,
    val originalFileName: String?,
    val fileSize: Long,
    val mimeType: String?,
    val duration: Int,
    val transition: String,
    val kenBurns: Boolean,
    val order: Int,
    val schedule: Any?,
    val tenantDisplayConfig: TenantDisplayConfig? = null,
)
