/*
 * Room row linking a remote URL to its downloaded local file, size, type and timeline.
 */
package com.bribeno.signage.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_media")
data class CachedMedia(
    @PrimaryKey val remoteUrl: String,
    val localPath: String,
    val fileSize: Long,
    val mimeType: String?,
    val timelineId: String?,
    val downloadedAt: Long = System.currentTimeMillis()
)
