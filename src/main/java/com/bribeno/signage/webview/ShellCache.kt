package com.bribeno.signage.webview

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.bribeno.signage.BuildConfig
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Disk-persistent HTTP cache that keeps the WebView shell usable during
 * network outages.
 *
 * Strategy is per-URL (see [Policy]):
 *   - [Policy.CACHE_FIRST] — bundles under /_next/static/ on the server
 *     host, plus Google Fonts. An existing body is served even when
 *     online; a copy is stored after every successful fetch.
 *   - [Policy.NETWORK_FIRST] — player pages and selected signage API
 *     endpoints. Always try the network, and fall back to the cached copy
 *     when fetching fails. 8s connect/read timeouts keep the request
 *     worker off long hangs.
 *   - [Policy.MEDIA] — /signage/ assets on the server host, cached as
 *     files via [mediaFile].
 *   - [Policy.PASS_THROUGH] — everything else, including other origins:
 *     left entirely to the WebView.
 *
 * Bodies are stored as `<sha256-of-normalised-url>.body` plus a sidecar
 * `.meta` (first line: mime, second line: charset).
 */
class ShellCache(cacheRoot: File) {

  enum class Policy { CACHE_FIRST, NETWORK_FIRST, MEDIA, PASS_THROUGH }

  private val dir = File(cacheRoot, "shell-cache").apply { mkdirs() }

  private val client: OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(8, TimeUnit.SECONDS)
      .build()

  /** Query params that must not influence the cache key (cache busters). */
  private val volatileParams = setOf("v", "t", "_rsc")

  fun policyFor(url: String): Policy {
    // Unparseable or hostless URLs are left to the WebView.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return Policy.PASS_THROUGH
    val host = uri.host ?: return Policy.PASS_THROUGH
    val path = uri.path.orEmpty()
    return when {
      host == "fonts.googleapis.com" || host == "fonts.gstatic.com" -> Policy.CACHE_FIRST
      host == serverHost -> when {
        path.startsWith("/_next/static/") -> Policy.CACHE_FIRST
        path.startsWith("/signage/") -> Policy.MEDIA
        path.startsWith("/player/") ||
          path.startsWith("/api/signage/screens/") ||
          path.startsWith("/api/signage/timelines/") ||
          path.startsWith("/api/signage/weather") ||
          path.startsWith("/api/signage/rss") -> Policy.NETWORK_FIRST
        else -> Policy.PASS_THROUGH
      }
      else -> Policy.PASS_THROUGH
    }
  }

  /**
   * Builds the WebResourceResponse for [request], or null when neither
   * the network nor the cache can provide it.
   */
  fun serve(request: WebResourceRequest, policy: Policy): WebResourceResponse? {
    val url = request.url.toString()
    // Log label only: last path segment, at most 48 characters.
    val tag = url.substringAfterLast('/').take(48)

    // Only CACHE_FIRST consults the cache before the network; every other policy reaches the
    // network first.
    if (policy == Policy.CACHE_FIRST) {
      read(url)?.let {
        Log.d(TAG, "HIT (immutable) $tag")
        return it
      }
    }

    val fresh = try {
      // Timeouts and connection errors are caught so they end in the cache fallback rather than
      // failing the request.
      fetchAndStore(request, url)
    } catch (e: Exception) {
      Log.w(TAG, "fetch failed for $tag: ${e.message}")
      null
    }
    // Non-2xx responses and missing bodies yield null here too, so a 404 also falls back to the
    // cached copy.
    if (fresh != null) return fresh

    // Offline (or upstream error/404): serve whatever we cached before.
    val cached = read(url)
    if (cached != null) Log.i(TAG, "OFFLINE — serving cached $tag")
    else Log.w(TAG, "OFFLINE and nothing cached for $tag")
    return cached
  }

  /**
   * Returns a cached file for a media URL, downloading it on first
   * sighting, or null when the download fails.
   */
  fun mediaFile(url: String): File? {
    val body = bodyFile(key(url))
    // A zero-length file is treated as absent and downloaded again.
    if (body.exists() && body.length() > 0) return body
    return try {
      val req = Request.Builder().url(url).apply {
        val cookie = CookieManager.getInstance().getCookie(url)
        if (cookie != null) header("Cookie", cookie)
      }.build()
      client.newCall(req).execute().use { resp ->
        val bytes = resp.body ?: return null
        if (!resp.isSuccessful) return null
        // Copying into .tmp and renaming keeps an interrupted download from appearing as the .body
        // accepted above.
        val tmp = File(dir, "${key(url)}.tmp")
        bytes.byteStream().use { input ->
          tmp.outputStream().use { output -> input.copyTo(output) }
        }
        tmp.renameTo(body)
        Log.i(TAG, "cached media ${url.substringAfterLast('/')} (${body.length()} bytes)")
        body
      }
    } catch (e: Exception) {
      Log.w(TAG, "media fetch failed for ${url.substringAfterLast('/')}: ${e.message}")
      null
    }
  }

  private fun fetchAndStore(request: WebResourceRequest, url: String): WebResourceResponse? {
    val req = Request.Builder()
      .url(url)
      .apply {
        // Range is dropped so the full body comes back; a 206 partial also counts as successful
        // and would be stored and later served as a complete 200.
        request.requestHeaders.forEach { (name, value) ->
          if (!name.equals("Range", ignoreCase = true)) header(name, value)
        }
        // header() replaces any Cookie copied above, so the WebView cookie jar's value for this
        // URL is the one sent.
        val cookie = CookieManager.getInstance().getCookie(url)
        if (cookie != null) header("Cookie", cookie)
      }
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) return null
      val okBody = resp.body ?: return null
      // The whole body is held in memory because it is both written to disk and returned.
      val bytes = okBody.bytes()
      // For "text/css; charset=utf-8" this gives mime "text/css", and the next line gives charset
      // "UTF-8".
      val mime = okBody.contentType()?.let { "${it.type}/${it.subtype}" }
        ?: resp.header("Content-Type")?.substringBefore(';')?.trim()
        ?: "application/octet-stream"
      val charset = okBody.contentType()?.charset()?.name()
      write(url, mime, charset, bytes)
      return webResponse(mime, charset, bytes)
    }
  }

  /**
   * Fresh and cached responses alike report 200 OK; the upstream status and headers are not kept.
   */
  private fun webResponse(mime: String, charset: String?, bytes: ByteArray): WebResourceResponse =
    WebResourceResponse(
      mime,
      charset,
      200,
      "OK",
      mutableMapOf("Cache-Control" to "no-cache"),
      ByteArrayInputStream(bytes),
    )

  private fun read(url: String): WebResourceResponse? {
    val key = key(url)
    val body = bodyFile(key)
    val meta = metaFile(key)
    // A body without its meta, as after an interrupted write, counts as a miss.
    if (!body.exists() || !meta.exists()) return null
    return try {
      val lines = meta.readLines()
      val mime = lines.getOrNull(0).orEmpty().ifBlank { "application/octet-stream" }
      // A blank second line means no charset, matching the empty line write() stores for null.
      val charset = lines.getOrNull(1).orEmpty().ifBlank { null }
      webResponse(mime, charset, body.readBytes())
    } catch (e: Exception) {
      Log.w(TAG, "cache read failed: ${e.message}")
      null
    }
  }

  private fun write(url: String, mime: String, charset: String?, bytes: ByteArray) {
    val key = key(url)
    try {
      val tmp = File(dir, "$key.tmp")
      tmp.writeBytes(bytes)
      tmp.renameTo(bodyFile(key))
      // Meta is written after the body, so read() only sees an entry once both files exist.
      metaFile(key).writeText("$mime\n${charset.orEmpty()}\n")
    } catch (e: Exception) {
      Log.w(TAG, "cache write failed: ${e.message}")
    }
  }

  private fun bodyFile(key: String) = File(dir, "$key.body")
  private fun metaFile(key: String) = File(dir, "$key.meta")

  private fun key(url: String): String {
    // 64 lowercase hex characters, usable directly as a file name.
    val bytes = MessageDigest.getInstance("SHA-256").digest(normalise(url).toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
  }

  /** Strips volatile cache-buster params so `?v=1`/`?v=2` share one entry. */
  private fun normalise(url: String): String {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
    // Sorting makes the key independent of parameter order: "?b=2&a=1&v=9" and "?a=1&b=2" share
    // one entry. Repeated values keep their order.
    val query = uri.queryParameterNames
      .filter { it !in volatileParams }
      .sorted()
    val out = uri.buildUpon().clearQuery()
    for (name in query) {
      for (value in uri.getQueryParameters(name)) out.appendQueryParameter(name, value)
    }
    return out.build().toString()
  }

  companion object {
    private const val TAG = "BindexShellCache"
    /**
     * Null when parsing fails; then no host equals it and the server-host rules never apply.
     */
    private val serverHost by lazy {
      runCatching { Uri.parse(BuildConfig.SERVER_URL).host }.getOrNull()
    }
  }
}
