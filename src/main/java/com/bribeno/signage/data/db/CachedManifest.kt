/*
 * Room row caching one screen's manifest JSON, so each screen id has at most one row.
 */
package com.bribeno.signage.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_manifest")
data class CachedManifest(
    @PrimaryKey val screenId: String,
    val manifestJson: String,
    val version: Int,
    val cachedAt: Long = System.currentTimeMillis()
)
