/*
 * Looks up, lists, sizes and prunes cached media rows keyed by remote URL.
 */
package com.bribeno.signage.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MediaCacheDao {
    @Query("SELECT * FROM cached_media WHERE remoteUrl = :url")
    suspend fun getByUrl(url: String): CachedMedia?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(media: CachedMedia)

    @Query("SELECT * FROM cached_media")
    suspend fun getAll(): List<CachedMedia>

    /**
     * Drops rows whose URL is absent from activeUrls; local files stay.
     */
    @Query("DELETE FROM cached_media WHERE remoteUrl NOT IN (:activeUrls)")
    suspend fun deleteNotIn(activeUrls: List<String>)

    /**
     * SUM gives null on an empty table, hence the nullable Long.
     */
    @Query("SELECT SUM(fileSize) FROM cached_media")
    suspend fun getTotalCacheSize(): Long?

    @Delete
    suspend fun delete(media: CachedMedia)
}
