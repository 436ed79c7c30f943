package com.bribeno.signage.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Disk cache for native video, shared by every player in the process: a video that loops or
 * comes round again is read from disk instead of the network.
 */
@OptIn(UnstableApi::class)
object VideoCache {
    private const val DIR_NAME = "video-cache"
    private const val MAX_BYTES = 500L * 1024 * 1024

    /** SimpleCache locks its folder, so only one instance may ever exist per process. */
    @Volatile private var cache: SimpleCache? = null

    /**
     * Reads through the cache, fetching misses with DefaultDataSource so both file:// and
     * http(s) URLs work. A cache error falls back to reading the source directly.
     */
    fun dataSourceFactory(context: Context): DataSource.Factory {
        val appContext = context.applicationContext
        return CacheDataSource.Factory()
            .setCache(sharedCache(appContext))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appContext))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    @Synchronized
    private fun sharedCache(context: Context): SimpleCache =
        cache ?: SimpleCache(
            File(context.cacheDir, DIR_NAME),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context),
        ).also { cache = it }
}
