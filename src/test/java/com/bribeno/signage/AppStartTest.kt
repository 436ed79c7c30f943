/*
 * Boots the real app through its manifest with no stored session and checks what its first start
 * sets up. The init block clears the shared TestServer and scripts the register endpoint before
 * the compose rule launches MainActivity, so the very first register call already gets a pairing
 * code. The test waits for that code on screen and for the crash handler class to be recorded. It
 * then checks the id sent to register against the stored device id, and checks that the player
 * counts as foreground, that HeartbeatService was started and that the content_sync work is
 * enqueued.
 */
package com.bribeno.signage

import android.content.ComponentName
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bribeno.signage.service.HeartbeatService
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.util.PlayerVisibility
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppStartTest {
    /**
     * Runs when the test instance is built, before the rule launches the activity, so the register
     * handler is in place for the app's first request.
     */
    init {
        TestServer.reset()
        TestServer.on("/api/signage/devices/register") {
            TestServer.json("""{"pairingCode":"K7M2QX","expiresAt":"2030-01-01T00:00:00Z","pairingUrl":"${TestServer.url}/pair?code=K7M2QX","alreadyPaired":false}""")
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun appStartsFromItsManifestAndShowsPairingWithoutSession() {
        val app = ApplicationProvider.getApplicationContext<BindexApp>()
        // Firebase is set up by its init content provider, which AppTestRunner turns on.
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        compose.waitUntil(5_000) { compose.onAllNodesWithText("K7M2QX").fetchSemanticsNodes().isNotEmpty() }

        // Warm-up: the device id is kept and the owner of the crash handler (Crashlytics wraps the app's) recorded.
        compose.waitUntil(5_000) { app.prefs.crashHandlerClass != null }
        assertEquals(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name, app.prefs.crashHandlerClass)
        // single() also requires exactly one register call, and the regex takes the deviceId value
        // out of its JSON body.
        assertEquals(app.prefs.deviceId, TestServer.requestsTo("/api/signage/devices/register").single()
            .body.readUtf8().let { Regex("\"deviceId\":\"([^\"]+)\"").find(it)!!.groupValues[1] })

        assertTrue(PlayerVisibility.isForeground())
        // nextStartedService takes the oldest service start not yet read, so HeartbeatService must
        // be the first service the app started.
        assertEquals(ComponentName(app, HeartbeatService::class.java), shadowOf(app).nextStartedService.component)
        assertEquals(WorkInfo.State.ENQUEUED,
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("content_sync").get().single().state)
    }
}
