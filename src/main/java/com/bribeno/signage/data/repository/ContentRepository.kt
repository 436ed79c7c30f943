/*
 * Keeps a device's local media cache in step with the screen manifest it fetches. syncContent gets
 * the manifest, stores it as JSON, collects every media and background URL it names, deletes
 * cached files no longer named, and downloads missing ones until the cache limit is reached. Each
 * download writes a file under the app's media directory and adds a row only after the file is
 * fully written. Playback code reads results back through getLocalPath and getCachedManifest, and
 * can watch progress while a sync runs.
 */
package com.bribeno.signage.data.repository

import android.content.Context
import android.util.Log
import com.bribeno.signage.BuildConfig
import com.bribeno.signage.data.api.ManifestResponse
import com.bribeno.signage.data.db.CachedManifest
import com.bribeno.signage.data.db.CachedMedia
import com.bribeno.signage.data.db.ManifestCacheDao
import com.bribeno.signage.data.db.MediaCacheDao
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class ContentRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaCacheDao: MediaCacheDao,
    private val manifestCacheDao: ManifestCacheDao,
    private val deviceRepository: DeviceRepository,
    private val httpClient: OkHttpClient
) {
    private val gson = Gson()
    private val mediaDir = File(context.filesDir, "media").also { it.mkdirs() }

    /**
     * Checked only before each download starts, so the last file fetched can take the total past
     * this size.
     */
    private val maxCacheSize = 2L * 1024 * 1024 * 1024 // 2 GB

    /**
     * Null means no download is running; it is set back to null after the download loop, including
     * when the size limit ends it early.
     */
    private val _progress = MutableStateFlow<SyncProgress?>(null)
    val progress: StateFlow<SyncProgress?> = _progress.asStateFlow()

    suspend fun syncContent(): Boolean = withContext(Dispatchers.IO) {
        val manifestResult = deviceRepository.getManifest()
        // A failed manifest fetch leaves both the stored manifest and the cached media unchanged.
        if (manifestResult.isFailure) return@withContext false

        val manifest = manifestResult.getOrThrow()

        // Save manifest
        manifestCacheDao.insertManifest(
            CachedManifest(
                screenId = manifest.screenId,
                manifestJson = gson.toJson(manifest),
                version = manifest.version
            )
        )

        // Determine all flat URLs needed by the new manifest
        val remoteUrls = manifest.timelines.values.flatMap { tl ->
            tl.items.flatMap { item ->
                val urls = mutableListOf(absoluteMediaUrl(item.fileUrl))
                // A blank background URL is skipped rather than resolved into the bare server URL.
                item.tenantDisplayConfig?.backgroundUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { urls.add(absoluteMediaUrl(it)) }
                urls
            }
        }.toSet()

        val cached = mediaCacheDao.getAll()
        val cachedUrls = cached.map { it.remoteUrl }.toSet()

        // Example: the manifest needs {a, b} and the cache holds {b, c}, so a is downloaded and c
        // is deleted.
        val toDownload = remoteUrls - cachedUrls
        val toDelete = cachedUrls - remoteUrls

        // Delete removed items
        toDelete.forEach { url ->
            cached.find { it.remoteUrl == url }?.let { media ->
                File(media.localPath).delete()
                mediaCacheDao.delete(media)
            }
        }

        // True as soon as anything needs downloading, even if every download later fails.
        var hasChanges = toDownload.isNotEmpty() || toDelete.isNotEmpty()

        // Download missing items, stopping once the cache limit is reached
        val total = toDownload.size
        if (total > 0) {
            _progress.value = SyncProgress(0, total, null)
        }
        var downloaded = 0
        for (url in toDownload) {
            // An empty cache table gives null, which counts as zero bytes.
            val totalCacheSize = mediaCacheDao.getTotalCacheSize() ?: 0L
            if (totalCacheSize >= maxCacheSize) {
                Log.w(TAG, "Cache size ${totalCacheSize} >= max ${maxCacheSize}, skipping remaining ${toDownload.size - downloaded} files")
                break
            }
            val fileName = url.substringAfterLast("/")
            _progress.value = SyncProgress(downloaded, total, fileName)
            Log.d(TAG, "Downloading ${downloaded + 1}/$total: $fileName")
            val ok = downloadFile(url, manifest)
            if (ok) {
                downloaded++
                _progress.value = SyncProgress(downloaded, total, fileName)
                hasChanges = true
            } else {
                Log.w(TAG, "Download failed for $url")
            }
        }
        _progress.value = null

        hasChanges
    }

    companion object {
        private const val TAG = "BindexContent"
    }

    private fun absoluteMediaUrl(url: String): String {
        return if (url.startsWith("http://") || url.startsWith("https://")) url
        else "${BuildConfig.SERVER_URL.trimEnd('/')}/${url.trimStart('/')}"
    }

    private suspend fun downloadFile(url: String, manifest: ManifestResponse): Boolean {
        return try {
            val request = Request.Builder().url(url).build()
            // This blocking call runs on the IO dispatcher that syncContent switches to.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return false
            }

            val body = response.body ?: return false
            // An existing file with the same name is overwritten.
            val localFile = localFileFor(url)

            FileOutputStream(localFile).use { out ->
                body.byteStream().use { input ->
                    input.copyTo(out)
                }
            }

            // Find metadata from manifest
            var mimeType: String? = null
            var timelineId: String? = null
            for ((tid, tl) in manifest.timelines) {
                // Only item file URLs are matched, so a background image finds no item here and
                // keeps a null timeline id; the first matching timeline wins.
                val item = tl.items.find { absoluteMediaUrl(it.fileUrl) == url }
                if (item != null) {
                    mimeType = item.mimeType
                    timelineId = tid
                    break
                }
            }

            // With no type given by the manifest, the type is worked out from the local path
            // instead.
            if (mimeType.isNullOrBlank()) {
                mimeType = getMimeType(localFile.absolutePath)
            }

            mediaCacheDao.insert(
                CachedMedia(
                    remoteUrl = url,
                    localPath = localFile.absolutePath,
                    fileSize = localFile.length(),
                    mimeType = mimeType,
                    timelineId = timelineId
                )
            )
            true
        } catch (e: Exception) {
            // A partly written file has no row, so it is removed; a cancelled sync stops here.
            localFileFor(url).delete()
            // Cancellation is rethrown so that the coroutine stops, while any other error only
            // marks this one file as failed.
            if (e is CancellationException) throw e
            false
        }
    }

    /** The URL's hash keeps apart two URLs that end in the same file name. */
    private fun localFileFor(url: String): File {
        // The first 16 hex characters, which are 8 bytes of the digest, go in front of the file
        // name, as in "<hash>_clip.mp4".
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        return File(mediaDir, "${hash}_${url.substringAfterLast("/")}")
    }

    /**
     * Returns null both when the URL has no row and when the row's file is gone from disk.
     */
    suspend fun getLocalPath(remoteUrl: String): String? {
        return mediaCacheDao.getByUrl(remoteUrl)?.let {
            val file = File(it.localPath)
            if (file.exists()) it.localPath else null
        }
    }

    /**
     * JSON that no longer parses gives null, the same result as having no stored manifest.
     */
    suspend fun getCachedManifest(screenId: String): ManifestResponse? {
        val cached = manifestCacheDao.getManifest(screenId) ?: return null
        return try {
            gson.fromJson(cached.manifestJson, ManifestResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun getMimeType(localPath: String): String {
        return when {
            localPath.endsWith("") -> ""
            localPath.endsWith(".jpg") || localPath.endsWith(".jpeg") -> "image/jpeg"
            localPath.endsWith(".png") -> "image/png"
            localPath.endsWith(".gif") -> "image/gif"
            localPath.endsWith("") -> "video/mp4"
            localPath.endsWith("") -> ""
            localPath.endsWith("") -> "video/quicktime"
            else -> "application/octet-stream"
        }
    }
}
