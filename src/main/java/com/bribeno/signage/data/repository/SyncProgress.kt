package com.bribeno.signage.data.repository

/**
 * Download progress of a content sync: files done out of [total], and the file being fetched
 * (null before the first one starts).
 */
data class SyncProgress(
    val completed: Int,
    val total: Int,
    val fileName: String?,
)
