/*
 * Room database holding the media and manifest cache tables, with one DAO for each.
 */
package com.bribeno.signage.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CachedMedia::class, CachedManifest::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mediaCacheDao(): MediaCacheDao
    abstract fun manifestCacheDao(): ManifestCacheDao
}
