/*
 * Runs MainActivity against scripted register and pairing-status endpoints and drives it through
 * its pairing screens. registers holds the canned register answers, one served per call with the
 * last one repeated, and the test flips status to move pairing on. until interleaves compose
 * idling, main looper time and real sleeps, so the app's network calls and its timers both make
 * progress. press sends remote keys, and playerUrl finds the player's WebView and the last URL it
 * loaded. Each test starts the activity with its answers and then waits on what is shown.
 */
package com.bribeno.signage

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribeno.signage.ui.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Pairing, demo pairing, start on boot and the return to pairing, through MainActivity. */
@RunWith(AppTestRunner::class)
class PairingTest {
    /**
     * An empty rule: start launches the activity itself, after the register answers are queued.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BindexApp>()
    /**
     * Set in start's onActivity callback; reading it before start throws.
     */
    private lateinit var activity: MainActivity
    /** The register answers in turn (code, body); the last one repeats. */
    private val registers = ArrayDeque<Pair<Int, String>>()
    /**
     * Volatile because the server thread reads it while the test thread changes it.
     */
    @Volatile private var status = "pending"

    init {
        TestServer.reset()
        // Locked because the server answers on its own thread while start adds to the queue.
        TestServer.on(REGISTER) { synchronized(registers) {
            (if (registers.size > 1) registers.removeFirst() else registers.first()).let { TestServer.json(it.second, it.first) }
        } }
        TestServer.on("/api/signage/devices/pairing-status") {
            // Every poll gets the current status; S1 and T1 are the screen and token the app takes
            // once paired.
            TestServer.json("""{"status":"$status","screenId":"S1","deviceToken":"T1"}""")
        }
    }

    /**
     * A 200 register answer for code c, with demo setting demoAvailable.
     */
    private fun code(c: String, demo: Boolean = false) = 200 to
        """{"pairingCode":"$c","pairingUrl":"${TestServer.url}/pair?code=$c","alreadyPaired":false,"demoAvailable":$demo}"""

    private fun start(vararg answers: Pair<Int, String>) {
        // Answers are queued before launch so the first register call finds them.
        registers += answers
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /** Lets the app's own threads and the main looper's clock run until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // 3000 rounds of 100 ms of looper time and a 10 ms sleep bound the wait to 300 s of looper
        // time.
        repeat(3000) {
            compose.waitForIdle() // compose draws frames on the test's clock
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(100, MILLISECONDS)
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Keys of the remote (OK by default) on the focused control. */
    private fun press(vararg keys: Int = intArrayOf(KeyEvent.KEYCODE_DPAD_CENTER)) {
        // Each key goes as a down and then an up, a full press.
        for (key in keys) for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.dispatchKeyEvent(KeyEvent(action, key))
        }
        compose.waitForIdle()
    }

    /** The URL the player's WebView loaded, null while no player shows. */
    private fun playerUrl(v: View = activity.window.decorView): String? =
        if (v is WebView) shadowOf(v).lastLoadedUrl
        else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { playerUrl(it) }

    @Test fun codeFromRegisterShownThenPlayerOncePaired() {
        start(code("K7M2QX"))
        until { shows("K7M2QX") && shows("${TestServer.url}/pair?code=K7M2QX") }
        // Flipping status lets the next poll find the device paired.
        status = "paired"
        until { playerUrl()?.contains("/player/S1?") == true }
        // Once the player shows, the code screen is gone.
        assertFalse(shows("K7M2QX"))
        assertTrue(app.prefs.isPaired)
    }

    @Test fun demoPairingFromTheRemote() {
        // Holds back the demo-pair answer so the "Starting demo" state can be seen before it
        // completes.
        val release = CountDownLatch(1)
        TestServer.on("/api/signage/devices/demo-pair") {
            // Blocks the server thread for up to 10 s until the test releases it.
            release.await(10_000, MILLISECONDS)
            TestServer.json("""{"screenId":"D1","deviceToken":"DT","screenName":"Demo"}""")
        }
        start(code("DEMO42", demo = true))
        until { shows("Try a demo screen") }
        // OK on the focused demo button.
        press()
        until { shows("Starting demo") }
        release.countDown()
        until { playerUrl()?.contains("/player/D1?") == true }
        // The demo request carries the pairing code that was shown.
        assertEquals("""{"pairingCode":"DEMO42"}""",
            TestServer.requestsTo("/api/signage/devices/demo-pair").single().body.readUtf8())
    }

    @Test fun bootOpensTheAppOnlyWithTheSwitchOn() {
        start(code("BOOT01", demo = true))
        until { shows("BOOT01") }
        val shadowApp = shadowOf(app)
        // Drains the start queue so only starts caused by the boot broadcasts are seen.
        while (shadowApp.nextStartedActivity != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the boot receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // With the switch off, a boot does not open the app.
        assertNull(shadowApp.nextStartedActivity)

        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER) // from the demo button to the switch
        // OK on the switch turns start on boot on in prefs.
        assertTrue(app.prefs.autoStartOnBoot)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With the switch on, a boot starts MainActivity.
        assertEquals(ComponentName(app, MainActivity::class.java), shadowApp.nextStartedActivity.component)
    }

    @Test fun rejectedTokenReturnsToPairingWithNewCode() {
        // Every manifest call is refused with 401.
        TestServer.on("/api/signage/devices/manifest") { TestServer.json("""{"error":"revoked"}""", 401) }
        // OLD123 is served first, then NEW456 for every later register call.
        start(code("OLD123"), code("NEW456"))
        until { shows("OLD123") }
        status = "paired"
        // Pairing succeeds and the manifest call with token T1 gets 401, so the app registers
        // again and shows the next code.
        until { shows("NEW456") }
        assertEquals("Bearer T1", TestServer.requestsTo("/api/signage/devices/manifest")[0].getHeader("Authorization"))
        // Both the stored prefs and the session manager's state must be unpaired.
        assertFalse(app.prefs.isPaired || activity.sessionManager.isPaired.value)
    }

    @Test fun failedRegisterRetriesAndExpiredCodeIsReplaced() {
        // First a 500 with an error body, then two codes.
        start(500 to """{"error":"Server down"}""", code("AAA111"), code("BBB222"))
        // The error text from the body shows with a retry button.
        until { shows("Server down") && shows("Try again") }
        // OK on "Try again" registers again.
        press()
        until { shows("AAA111") }
        // An expired status makes the app register again for a new code.
        status = "expired"
        until { shows("BBB222") }
        // Three register calls: the failed one, the retry and the replacement.
        assertEquals(3, TestServer.requestsTo(REGISTER).size)
    }

    @Test fun alreadyPairedSkipsTheCode() {
        // An alreadyPaired answer brings its own screen and token.
        start(200 to """{"alreadyPaired":true,"screenId":"S9","deviceToken":"T9"}""")
        until { playerUrl()?.contains("/player/S9?") == true }
        // No pairing-status poll is made when register already pairs.
        assertTrue(TestServer.requestsTo("/api/signage/devices/pairing-status").isEmpty())
    }

    private companion object { const val REGISTER = "/api/signage/devices/register" }
}
