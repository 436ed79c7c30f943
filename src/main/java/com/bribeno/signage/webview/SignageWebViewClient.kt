package com.bribeno.signage.webview

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.room.Room
import com.bribeno.signage.data.db.AppDatabase
import com.bribeno.signage.data.db.MediaCacheDao
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking

/**
 * WebViewClient that:
 *   - serves locally-cached media files when available (URL → local path lookup)
 *     with full HTTP Range support for video seeking
 *   - serves shell assets (HTML/CSS/JS/vendor libraries) from the disk cache
 *     via [ShellCache]
 *   - forwards main-frame page lifecycle and render-process crashes to the activity via
 *     callbacks, so the activity can rebuild a crashed WebView
 *
 * Only *main-frame* navigation failures are surfaced — never bare sub-resource failures.
 */
class SignageWebViewClient(
    private val context: Context
) : WebViewClient() {

    /** Fired when a main-frame navigation starts loading (page load has begun). */
    var onMainFrameStarted: (() -> Unit)? = null

    /** Fired when the main frame finishes loading successfully. */
    var onMainFrameLoaded: (() -> Unit)? = null

    /** Fired when the main-frame navigation itself fails (offline / DNS / connection error). */
    var onMainFrameError: (() -> Unit)? = null

    /** Fired when the Chromium render process dies (crash or OOM kill). */
    var onRenderProcessCrashed: (() -> Unit)? = null

    // ── media cache DB — lazy, avoids blocking init ───────────────────────────
    private val mediaCacheDao: MediaCacheDao? by lazy {
        // If the database cannot be built, the DAO stays null and every media lookup becomes a
        // miss instead of throwing.
        try {
            Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "bindex_signage_db"
            ).build().mediaCacheDao()
        } catch (e: Exception) {
            null
        }
    }

    // ── shell asset disk cache — HTML/CSS/JS/vendor libraries ────────
    private val shellCache = ShellCache(context.filesDir)

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A request with no URL is not intercepted.
        val url = request?.url?.toString() ?: return null

        // ── Media CDN — serve the pre-downloaded file from the media DB if present ──
        if (url.contains("media.playzones.app") || url.contains("r2.cloudflarestorage.com")) {
            val rawFileName = url.substringAfterLast('/')
            // shouldInterceptRequest runs off the UI thread, so blocking on the DAO here stalls
            // only this request. A failed lookup is logged and treated as a miss.
            val localPath = runBlocking {
                try {
                    mediaCacheDao?.getByUrl(url)?.localPath
                } catch (e: Exception) {
                    Log.e(TAG, "DB lookup failed for $rawFileName: ${e.message}")
                    null
                }
            }

            val localFile = localPath?.let { File(it) }
            // A DB row whose file has since been deleted counts as a miss too.
            if (localFile != null && localFile.exists()) {
                Log.d(TAG, "HIT → local file: $rawFileName (${localFile.length()} bytes)")
                return serveFile(localFile, request)
            }

            // File not pre-downloaded yet — stream from CDN and cache opportunistically
            Log.w(TAG, "MISS in media DB → opportunistic cache: $rawFileName")
            // A null from mediaFile leaves the request to WebView's own network load.
            val cacheFile = shellCache.mediaFile(url) ?: return null
            return serveFile(cacheFile, request)
        }

        // Only cache GET requests — never intercept POST, PUT, DELETE, or OPTIONS
        val method = request.method
        // Media URLs return above before this check, so the filter only applies to shell assets. A
        // null method is treated as GET.
        if (method != null && !method.equals("GET", ignoreCase = true)) return null

        // ── Shell asset disk cache ──────
        return when (val policy = shellCache.policyFor(url)) {
            // Pass-through assets never touch the cache — straight to network.
            ShellCache.Policy.PASS_THROUGH -> null
            // Media goes through the opportunistic CDN cache for offline resilience.
            ShellCache.Policy.MEDIA -> {
                val cacheFile = shellCache.mediaFile(url) ?: return null
                serveFile(cacheFile, request)
            }
            // Shell assets are served by the shell cache.
            else -> shellCache.serve(request, policy)
        }
    }

    /** Set by a main-frame error, cleared when the next navigation starts. */
    private var mainFrameFailed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        mainFrameFailed = false
        onMainFrameStarted?.invoke()
    }

    // ── main-frame connectivity + render-crash handling ───────────────────────

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Only a failure of the page navigation itself triggers the error screen.
        if (request?.isForMainFrame == true) {
            // Sub-resource failures, such as a single missing image, are ignored here so the page
            // stays up.
            Log.w(TAG, "main frame failed: ${error?.description}")
            mainFrameFailed = true
            onMainFrameError?.invoke()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The WebView also finishes a navigation that failed; that one keeps its error showing.
        if (!mainFrameFailed) onMainFrameLoaded?.invoke()
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // didCrash() exists only from API 26. Older devices always log false.
        val didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail?.didCrash() == true
        Log.e(TAG, "render process gone (didCrash=$didCrash)")
        FirebaseCrashlytics.getInstance()
            .recordException(RuntimeException("WebView render process gone (didCrash=$didCrash)"))
        // Return true: WE handle it by rebuilding the WebView. Returning false here
        // would make the system kill the entire app process.
        onRenderProcessCrashed?.invoke()
        return true
    }

    /**
     * Serve [file] with full HTTP Range support.
     *
     * - No Range header    → 200 with full file + Content-Length
     * - Range: bytes=X-Y   → 206 Partial Content + Content-Range header
     * - Range: bytes=X-    → 206 from X to EOF
     * - Range unparseable  → 200 with full file
     * - Range unsatisfiable → 416 Range Not Satisfiable
     */
    private fun serveFile(file: File, request: WebResourceRequest): WebResourceResponse {
        val mimeType = getMimeType(file.name)
        // Header map lookups are case-sensitive, so both spellings are tried. Any other casing
        // gets the full 200 response.
        val rangeHeader = request.requestHeaders["Range"] ?: request.requestHeaders["range"]

        return if (rangeHeader != null) {
            buildRangeResponse(file, mimeType, rangeHeader)
        } else {
            buildFullResponse(file, mimeType)
        }
    }

    private fun buildRangeResponse(
        file: File,
        mimeType: String,
        rangeHeader: String
    ): WebResourceResponse {
        val fileSize = file.length()

        // Parse: bytes=START-END  or  bytes=START-
        val match = Regex("""bytes=(\d+)-(\d*)""").matchEntire(rangeHeader.trim())
            ?: return buildFullResponse(file, mimeType)

        // Multi-range ("bytes=0-9,20-29") and suffix ("bytes=-500") forms fail the whole-string
        // match. Digits too long for a Long also fall back to a full 200.
        val start = match.groupValues[1].toLongOrNull() ?: return buildFullResponse(file, mimeType)
        // An open end means the last byte. For a 1000-byte file, "bytes=200-" gives 200–999, which
        // is 800 bytes.
        val end   = match.groupValues[2].toLongOrNull() ?: (fileSize - 1)

        // An empty file always lands here, because any start is >= 0. The 416 names the real size
        // so the player can retry.
        if (start >= fileSize || start > end) {
            return WebResourceResponse(
                mimeType, null, 416, "Range Not Satisfiable",
                mutableMapOf("Content-Range" to "bytes */$fileSize"),
                ByteArrayInputStream(ByteArray(0))
            )
        }

        // An end past EOF is clamped. For a 1000-byte file, "bytes=900-5000" gives 900–999,
        // Content-Length 100.
        val clampedEnd  = end.coerceAtMost(fileSize - 1)
        val chunkLength = clampedEnd - start + 1

        // Stream only the requested byte window of the file.
        return WebResourceResponse(
            mimeType, null, 206, "Partial Content",
            mutableMapOf(
                "Accept-Ranges"  to "bytes",
                "Content-Length" to chunkLength.toString(),
                "Content-Range"  to "bytes $start-$clampedEnd/$fileSize",
                "Cache-Control"  to "public, max-age=31536000"
            ),
            BoundedRandomAccessStream(file, start, chunkLength)
        )
    }

    /**
     * Content-Length is read when the response is built, so the file must not change while it is
     * streamed.
     */
    private fun buildFullResponse(file: File, mimeType: String): WebResourceResponse {
        return WebResourceResponse(
            mimeType, null, 200, "OK",
            mutableMapOf(
                "Accept-Ranges"  to "bytes",
                "Content-Length" to file.length().toString(),
                "Cache-Control"  to "public, max-age=31536000"
            ),
            FileInputStream(file)
        )
    }

    /**
     * Suffix matching is case-sensitive, so ".MP4" falls through to application/octet-stream.
     */
    private fun getMimeType(fileName: String) = when {
        fileName.endsWith(".mp4")  -> "video/mp4"
        fileName.endsWith(".webm") -> "video/webm"
        fileName.endsWith(".mov")  -> "video/quicktime"
        fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") -> "image/jpeg"
        fileName.endsWith(".png")  -> "image/png"
        fileName.endsWith(".gif")  -> "image/gif"
        fileName.endsWith(".webp") -> "image/webp"
        fileName.endsWith(".js")   -> "application/javascript"
        fileName.endsWith(".css")  -> "text/css"
        fileName.endsWith(".html") -> "text/html"
        fileName.endsWith(".json") -> "application/json"
        else                       -> "application/octet-stream"
    }

    companion object {
        private const val TAG = "BindexWebView"
    }

}
