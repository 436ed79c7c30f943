/*
 * Runs ContentSyncWorker once per call, outside any WorkManager queue, built by the factory from
 * the app's WorkManager configuration, and checks its result, its manifest calls and the files and
 * rows it leaves behind. TestServer is reset for each test instance and serves small text bodies
 * that name each media file, so reading a cached file shows which URL it came from. A test pairs
 * through the app's prefs, answers the manifest with serveManifest, then inspects the database
 * through cachedFiles.
 */
package com.bribeno.signage.service

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.bribeno.signage.AppTestRunner
import com.bribeno.signage.BindexApp
import com.bribeno.signage.BuildConfig
import com.bribeno.signage.TestServer
import com.bribeno.signage.player.cachedFiles
import com.bribeno.signage.player.serveManifest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 11: the background sync, built by WorkManager's factory from the app's configuration. */
@RunWith(AppTestRunner::class)
class ContentSyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<BindexApp>()
    /**
     * Computed again on each read, so it reflects the requests made up to that point.
     */
    private val manifestCalls get() = TestServer.requestsTo("/api/signage/devices/manifest").size

    init {
        TestServer.reset()
        // Each body is the file's own name, so a cached file's text shows which URL it came from.
        for (name in listOf("a", "b", "c")) TestServer.on("/signage/media/$name.png") { MockResponse().setBody(name) }
        TestServer.on("/signage/other/a.png") { MockResponse().setBody("other") }
    }

    private fun pair() {
        app.prefs.screenId = "s1"
        app.prefs.deviceToken = "tok"
    }

    /**
     * doWork is a suspend function; runBlocking runs it to completion on the test thread.
     */
    private fun run(): Result = runBlocking {
        // The app's factory is used so that the worker gets its dependencies as it does in the
        // app.
        TestListenableWorkerBuilder.from(app, ContentSyncWorker::class.java)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).build().doWork()
    }

    /**
     * Looks up a server-relative media path by the absolute URL the cache table records; getValue
     * throws if it was never cached.
     */
    private fun media(path: String) = cachedFiles(app).getValue("${BuildConfig.SERVER_URL}/signage/$path")

    @Test fun workerSyncsWhenPaired() {
        pair()
        serveManifest(4, "/signage/media/a.png")
        // A successful sync also records the manifest's version, 4 here, checked below.
        assertEquals(Result.success(), run())

        assertEquals("Bearer tok", TestServer.requestsTo("/api/signage/devices/manifest").single().getHeader("Authorization"))
        assertEquals("a", media("media/a.png").readText())
        assertEquals(4, app.prefs.lastSyncVersion)
    }

    @Test fun unpairedSucceedsWithoutSyncAndAFailedSyncRetries() {
        // Unpaired, the worker reports success without contacting the server.
        assertEquals(Result.success(), run())
        assertEquals(0, manifestCalls)

        pair()
        // A manifest without timelines or schedule fails the sync, and the worker asks to be
        // retried.
        TestServer.on("/api/signage/devices/manifest") { TestServer.json("""{"version":1,"screenId":"s1"}""") }
        assertEquals(Result.retry(), run())
        assertEquals(1, manifestCalls)
    }

    @Test fun removedMediaIsDeletedAndTheCacheCapStopsDownloads() {
        pair()
        serveManifest(1, "/signage/media/a.png", "/signage/media/b.png", "/signage/other/a.png")
        run()
        val b = media("media/b.png")
        val otherA = media("other/a.png")
        assertEquals("b", b.readText())
        // Two URLs that end in the same name keep their own files.
        assertEquals("other", otherA.readText())
        serveManifest(2, "/signage/media/a.png")
        // Version 2 keeps only media/a.png, so the files of the two dropped URLs are removed from
        // disk.
        run()
        assertFalse(b.exists())
        assertFalse(otherA.exists())
        assertEquals("a", media("media/a.png").readText())

        // The cached media now claim 2 GB: nothing more is downloaded.
        SQLiteDatabase.openDatabase(app.getDatabasePath("bindex_signage_db").path, null, 0).use {
            assertEquals(1, it.rawQuery("SELECT * FROM cached_media", null).use { c -> c.count })
            // Sets the size of the one remaining row so that the cached total already reaches the
            // cap before the next sync.
            it.execSQL("UPDATE cached_media SET fileSize = 2147483648")
        }
        serveManifest(3, "/signage/media/a.png", "/signage/media/c.png")
        run()
        // Not even a request for c.png was made: the cap is checked before a download starts.
        assertEquals(0, TestServer.requestsTo("/signage/media/c.png").size)
        assertFalse(cachedFiles(app).keys.any { it.endsWith("c.png") })
    }
}
