/*
 * Runs the paired app's player inside Robolectric against TestServer, checking the manifest and
 * media sync, the WebView setup, the request interception with its range and cache rules, the
 * reaction to network changes, the JavaScript bridge and the recovery from page and renderer
 * failures. Each test instance first resets TestServer's routes and requests, serves a two-item
 * manifest and installs a JVM-wide proxy selector that is put back after each test. Most tests
 * call start(), which launches MainActivity through launch() unless a test already did, then waits
 * for the WebView's first load. The helpers then call the WebView's client directly and inspect
 * the shadows, the compose tree and the app's SQLite database.
 */
package com.bribeno.signage.player

import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribeno.signage.AppTestRunner
import com.bribeno.signage.BindexApp
import com.bribeno.signage.BuildConfig
import com.bribeno.signage.TestServer
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.webview.SignageJsBridge
import com.bribeno.signage.webview.SignageWebViewClient
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Answers the manifest call with a full manifest whose one timeline holds [urls]. */
fun serveManifest(version: Int, vararg urls: String) = TestServer.on("/api/signage/devices/manifest") {
    // Each URL becomes one video item whose id, file name and order come from its index, so the
    // first URL is item "i0" at order 0.
    val items = urls.mapIndexed { i, u ->
        """{"id":"i$i","fileUrl":"$u","fileType":"video","fileName":"f$i","originalFileName":null,"fileSize":0,
        "mimeType":"video/mp4","duration":5,"transition":"fade","kenBurns":false,"order":$i,"schedule":null,
        "tenantDisplayConfig":null}"""
    }
    // The schedule always selects timeline tl1, the only timeline, so every URL given here ends up
    // in the active playlist.
    TestServer.json("""{"version":$version,"screenId":"s1","screenName":"Lobby","orientation":"landscape",
        "activeTimelineId":"tl1","generatedAt":"2026-12-01T00:00:00Z","schedule":[{"timelineId":"tl1","priority":0,
        "schedule":{"repeat":"always","startDate":null,"endDate":null,"startTime":null,"endTime":null,"daysOfWeek":null}}],
        "timelines":{"tl1":{"id":"tl1","name":"Loop","playerConfig":null,"items":[${items.joinToString(",")}]}}}""")
}

/** The downloaded file of each media URL, as the app's cache table records it. */
fun cachedFiles(app: BindexApp): Map<String, File> =
    SQLiteDatabase.openDatabase(app.getDatabasePath("bindex_signage_db").path, null, 0).use { db ->
        db.rawQuery("SELECT remoteUrl, localPath FROM cached_media", null).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(0), File(c.getString(1))) }
        }
    }

/** Jobs 5, 6, 7 and 14: the player as MainActivity shows it once paired. */
@RunWith(AppTestRunner::class)
class PlayerTest {
    /**
     * An empty rule: MainActivity is started by ActivityScenario in launch(), and the rule is used
     * only to query the compose tree and to wait.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BindexApp>()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val png = ByteArray(300) { it.toByte() }
    private val clip = ByteArray(1000) { (it * 7).toByte() }
    /**
     * The only absolute media URL; its host is routed to TestServer by the proxy selector set in
     * init.
     */
    private val cdn = "http://media.playzones.app/t1/clip.mp4"
    /**
     * Saved before init replaces the JVM-wide default, so that restoreProxy can put it back.
     */
    private val oldProxy = ProxySelector.getDefault()

    init {
        TestServer.reset()
        // Raw bytes in a Buffer, so that the app stores exactly these 300 bytes and the tests can
        // compare them.
        TestServer.on("/signage/media/a.png") { MockResponse().setBody(Buffer().write(png)) }
        // The CDN host is reached through the network as a proxy to the test server.
        TestServer.on("/") { MockResponse().setBody(Buffer().write(clip)) }
        // Only the CDN host goes through the HTTP proxy at TestServer's port; every other URI,
        // including TestServer itself, connects directly.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.host != "media.playzones.app") Proxy.NO_PROXY
                else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", URI(TestServer.url).port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, e: java.io.IOException?) = Unit
        })
        // Version 1 with the CDN clip first and the server-relative PNG second, so a sync
        // downloads two files in this order.
        serveManifest(1, cdn, "/signage/media/a.png")
        // A connected network with internet access, as a device has.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
    }

    /**
     * ProxySelector's default is global to the JVM; without this, later test classes would still
     * send that host to this server.
     */
    @After fun restoreProxy() = ProxySelector.setDefault(oldProxy)

    /**
     * Depth-first search that returns this view if it matches, otherwise the first match found
     * among its descendants, or null when there is none.
     */
    private fun <T : View> View.find(c: Class<T>): T? =
        if (c.isInstance(this)) c.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(c) }

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Returns what f computed on the activity; f must not return null, or the final !! throws.
     */
    private fun <T> onActivity(f: (MainActivity) -> T): T { var r: T? = null; scenario.onActivity { r = f(it) }; return r!! }
    /**
     * A substring match, so a longer status text that contains the phrase also counts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper's clock running, as a device's would. */
    private fun until(ms: Long = 10_000, done: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS); done() }

    /** Pairs through the app's prefs and starts MainActivity. */
    private fun launch() {
        // Both values are set before the activity starts, so it opens in the paired state and goes
        // straight to syncing.
        app.prefs.screenId = "s1"
        app.prefs.deviceToken = "tok"
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the player and waits for its first page. */
    private fun start(): WebView {
        // A test that called launch() itself, such as the first one, keeps its scenario and is not
        // launched twice.
        if (!::scenario.isInitialized) launch()
        // An empty string stands for "no WebView yet or nothing loaded yet", so the wait ends only
        // after the WebView has loaded a URL.
        until(15_000) { onActivity { it.window.decorView.find(WebView::class.java)?.let { w -> shadowOf(w).lastLoadedUrl } ?: "" } != "" }
        return onActivity { it.window.decorView.find(WebView::class.java)!! }
    }

    /**
     * A minimal request for calling the client directly; a Range header is sent only when range is
     * given, and it is not the main frame unless main is true.
     */
    private fun request(url: String, range: String? = null, method: String = "GET", main: Boolean = false) =
        object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = if (range == null) mapOf() else mapOf("Range" to range)
        }

    /**
     * Calls the installed client's shouldInterceptRequest directly; a null result means the client
     * leaves the request to the network.
     */
    private fun WebView.get(url: String, range: String? = null, method: String = "GET"): WebResourceResponse? =
        shadowOf(this).webViewClient.shouldInterceptRequest(this, request(url, range, method))

    /**
     * Reads the whole body and closes the stream.
     */
    private fun WebResourceResponse.bytes() = data.use { it.readBytes() }

    @Test fun playerLoadsServerPageAfterSyncingManifestAndMedia() {
        // Holds the clip download for up to 15 seconds, so the first of the two downloads is still
        // running while its progress text is checked.
        val release = CountDownLatch(1)
        TestServer.on("/") { release.await(15, TimeUnit.SECONDS); MockResponse().setBody(Buffer().write(clip)) }
        launch()
        until { shows("Downloading content: file 1 of 2") && shows("clip.mp4") }
        release.countDown()
        val web = start()

        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, Regex("${BuildConfig.SERVER_URL}/player/s1\\?v=\\d+&native=1&timelineId=tl1").matches(url))
        val manifestCall = TestServer.requestsTo("/api/signage/devices/manifest").first()
        assertEquals("Bearer tok", manifestCall.getHeader("Authorization"))
        assertEquals("s1", manifestCall.requestUrl!!.queryParameter("screenId"))
        // Byte-for-byte equality shows that the cached file is the proxied response body, not a
        // partial write.
        assertArrayEquals(clip, cachedFiles(app).getValue(cdn).readBytes())
        assertArrayEquals(png, cachedFiles(app).getValue("${BuildConfig.SERVER_URL}/signage/media/a.png").readBytes())
        SQLiteDatabase.openDatabase(app.getDatabasePath("bindex_signage_db").path, null, 0).use { db ->
            db.rawQuery("SELECT version, manifestJson FROM cached_manifest WHERE screenId = 's1'", null).use {
                assertTrue(it.moveToFirst())
                assertEquals(1, it.getInt(0))
                assertTrue(it.getString(1).contains(cdn))
            }
            // One row for each of the two manifest items.
            assertEquals(2, db.rawQuery("SELECT * FROM cached_media", null).use { it.count })
        }

        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(!web.settings.mediaPlaybackRequiresUserGesture)
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidSignage") is SignageJsBridge)
        assertTrue(shadowOf(web).webViewClient is SignageWebViewClient)
        assertTrue(!shows("Loading") && !shows("Offline"))
    }

    @Test fun cdnMediaIsServedFromTheDownloadedFileWithRanges() {
        val web = start()
        // If no request is added after this point, every answer below came from the downloaded
        // file.
        val before = TestServer.requests.size

        val full = web.get(cdn)!!
        assertEquals(200, full.statusCode)
        assertEquals("video/mp4", full.mimeType)
        assertArrayEquals(clip, full.bytes())
        val part = web.get(cdn, "bytes=100-199")!!
        assertEquals(206, part.statusCode)
        // The range is inclusive on both ends: 100-199 is 100 bytes, the slice [100, 200).
        assertEquals("bytes 100-199/1000", part.responseHeaders["Content-Range"])
        assertArrayEquals(clip.copyOfRange(100, 200), part.bytes())
        assertEquals(before, TestServer.requests.size)
    }

    @Test fun rangeEdgeCases() {
        val web = start()
        val open = web.get(cdn, "bytes=900-")!!
        // An open end runs to the last byte: 900 to 999 of 1000, so the Content-Length is 100.
        assertEquals("206 bytes 900-999/1000 100", "${open.statusCode} ${open.responseHeaders["Content-Range"]} ${open.responseHeaders["Content-Length"]}")
        assertArrayEquals(clip.copyOfRange(900, 1000), open.bytes())
        // An end beyond the file is clamped to byte 999, giving 10 bytes.
        val past = web.get(cdn, "bytes=990-5000")!!
        assertEquals("206 bytes 990-999/1000", "${past.statusCode} ${past.responseHeaders["Content-Range"]}")
        assertArrayEquals(clip.copyOfRange(990, 1000), past.bytes())
        val none = web.get(cdn, "bytes=1000-")!!
        assertEquals("416 bytes */1000 0", "${none.statusCode} ${none.responseHeaders["Content-Range"]} ${none.bytes().size}")
        // A start greater than the end is also answered with 416.
        assertEquals(416, web.get(cdn, "bytes=500-100")!!.statusCode)
        // The suffix form is answered with the whole file and status 200, not with the last 100
        // bytes.
        val suffix = web.get(cdn, "bytes=-100")!!
        assertEquals(200, suffix.statusCode)
        assertArrayEquals(clip, suffix.bytes())
    }

    @Test fun offlineMarkAndReloadWhenNetworkReturns() {
        val web = start()
        val first = shadowOf(web).lastLoadedUrl
        val network = cm.activeNetwork!!
        // The manifest call count from the first sync, so that exactly one more sync can be
        // checked after reconnecting.
        val syncs = TestServer.requestsTo("/api/signage/devices/manifest").size

        // Sends the loss to every callback the app registered.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        until(5_000) { shows("Offline") }
        // A further second of looper time without a reload shows that losing the network only
        // shows the mark and does not reload the page.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(first, shadowOf(web).lastLoadedUrl)

        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // The reconnect causes a new load with a different URL and removes the mark.
        until { shadowOf(web).lastLoadedUrl != first && !shows("Offline") }
        assertEquals(syncs + 1, TestServer.requestsTo("/api/signage/devices/manifest").size)
    }

    @Test fun shellCachePoliciesAndOfflineFallback() {
        var page = "one"
        // An empty page makes the server answer 503, which simulates a failing server for the
        // network-first path.
        TestServer.on("/player/s1") { if (page.isEmpty()) MockResponse().setResponseCode(503) else MockResponse().setBody(page) }
        TestServer.on("/_next/static/app.js") { MockResponse().setBody(page) }
        val web = start()
        val server = BuildConfig.SERVER_URL

        // Network first: fresh while the server answers, the cached copy (cache busters ignored) when it fails.
        assertEquals("one", String(web.get("$server/player/s1?v=1")!!.bytes()))
        page = "two"
        assertEquals("two", String(web.get("$server/player/s1?v=2")!!.bytes()))
        page = ""
        // v=3 has never been fetched, so the "two" returned here is the copy stored for v=2; the
        // cache key ignores the query.
        assertEquals("two", String(web.get("$server/player/s1?v=3")!!.bytes()))
        // Cache first: a stored bundle is served without asking the server again.
        page = "js1"
        assertEquals("js1", String(web.get("$server/_next/static/app.js")!!.bytes()))
        page = "js2"
        val calls = TestServer.requestsTo("/_next/static/app.js").size
        assertEquals("js1", String(web.get("$server/_next/static/app.js")!!.bytes()))
        // An unchanged request count shows that the second bundle read never reached the server.
        assertEquals(calls, TestServer.requestsTo("/_next/static/app.js").size)
        // Media on the server host: downloaded once, then served from the file.
        assertArrayEquals(png, web.get("$server/signage/media/a.png")!!.bytes())
        TestServer.on("/signage/media/a.png") { MockResponse().setResponseCode(404) }
        // The route now answers 404, so these 10 bytes can only come from the file stored by the
        // previous call.
        assertArrayEquals(png.copyOfRange(0, 10), web.get("$server/signage/media/a.png", "bytes=0-9")!!.bytes())
        // Pass-through: other paths, other hosts, non-GET methods.
        assertNull(web.get("$server/api/signage/devices/heartbeat"))
        assertNull(web.get("http://example.org/player/s1"))
        assertNull(web.get("$server/player/s1", method = "POST"))
    }

    @Test fun jsBridgeCallsReachTheNativePlayerOnTheMainThread() {
        val web = start()
        val bridge = shadowOf(web).getJavascriptInterface("AndroidSignage") as SignageJsBridge
        val texture = onActivity { it.window.decorView.find(TextureView::class.java)!! }

        // Called off the main thread, as a JavaScript bridge call is, and joined, so the change is
        // posted but has not been applied yet.
        thread { bridge.setBounds(10, 20, 100, 50) }.join()
        // Still unchanged, because the main looper has not run the posted change.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, texture.layoutParams.width)
        shadowOf(Looper.getMainLooper()).idle()
        // The bridge takes dp and the layout uses pixels: at a density of 2, a width of 100
        // becomes 200 px.
        assertEquals((100 * app.resources.displayMetrics.density).roundToInt(), texture.layoutParams.width)

        // The downloaded clip is no playable video: the player's error goes back to the page.
        val clipUrl = cachedFiles(app).getValue(cdn).toURI().toString()
        // The apostrophe in the item id checks the quoting of the JavaScript the player sends
        // back.
        thread { bridge.playVideo(clipUrl, "it'1", false) }.join()
        until(15_000) { shadowOf(web).lastEvaluatedJavascript?.contains("signage-native-video-error") == true }
        // The single quote arrives escaped, so the id stays inside one quoted JavaScript string.
        assertTrue(shadowOf(web).lastEvaluatedJavascript, shadowOf(web).lastEvaluatedJavascript.contains("itemId: 'it\\'1'"))
        // The page retries the same URL: the player prepares it again and reports again.
        thread { bridge.playVideo(clipUrl, "it2", false) }.join()
        // A second play of the same URL produces a second report, under the new item id.
        until(15_000) { shadowOf(web).lastEvaluatedJavascript.contains("itemId: 'it2'") }
        // A message with a line break stays one JS string.
        scenario.onActivity { com.bribeno.signage.ui.player.VideoErrorDispatcher(web)("it3", "Source error\nline 2") }
        // Runs the evaluateJavascript call that the dispatcher posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("message: 'Source error\\nline 2'"))
    }

    @Test fun failedMainFrameShowsNoInternetAndLostRendererRebuildsTheWebView() {
        val web = start()
        val client = shadowOf(web).webViewClient
        // The URL the first load used, checked again after the WebView is rebuilt.
        val url = shadowOf(web).lastLoadedUrl
        // The platform's order for a page that cannot load: started, error, finished.
        scenario.onActivity {
            client.onPageStarted(web, url, null)
            client.onReceivedError(web, request(url, main = true), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
            })
            client.onPageFinished(web, url)
        }
        // The error was for the main frame, so it produces the no-internet message.
        until(5_000) { shows("No internet connection") }
        // A sub-resource failure leaves the page alone; the next good load clears the message.
        scenario.onActivity {
            client.onPageStarted(web, url, null)
            // Not a main-frame request and no error details; the following finish counts as a good
            // load.
            client.onReceivedError(web, request("$url/x.png"), null)
            client.onPageFinished(web, url)
        }
        until(5_000) { !shows("No internet connection") }

        // A renderer crash reported to the client makes the activity replace the WebView.
        scenario.onActivity { client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }) }
        // Waits until the view tree holds a different WebView instance.
        until(5_000) { onActivity { it.window.decorView.find(WebView::class.java) !== web } }
        assertEquals(url, shadowOf(onActivity { it.window.decorView.find(WebView::class.java)!! }).lastLoadedUrl)
        // The old WebView was destroyed, not only detached.
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
