/*
 * Loads and stores cached manifests by screen id, an insert overwriting that screen's row.
 */
package com.bribeno.signage.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ManifestCacheDao {
    /**
     * Null when this screen has nothing cached.
     */
    @Query("SELECT * FROM cached_manifest WHERE screenId = :screenId")
    suspend fun getManifest(screenId: String): CachedManifest?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertManifest(manifest: CachedManifest)
}
