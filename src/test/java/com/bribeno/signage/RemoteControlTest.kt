/*
 * Checks remote keys on a paired player: text size for a tenant list, zoom, the settings menu with
 * diagnostics, and disconnect. The init block stores a screen id and a token before the compose
 * rule launches MainActivity, so the app starts paired and builds its player WebView. report plays
 * the page's part by calling the JS bridge the player registered. Keys go through dispatchKeyEvent
 * as down and up pairs. Results are read from the text on screen, the last script the WebView ran,
 * the display-config and unpair requests, and the RemoteController's state.
 */
package com.bribeno.signage

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.ZoomController_Factory
import com.bribeno.signage.webview.SignageJsBridge
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Remote keys on the paired player, delivered to MainActivity as the platform does. */
@RunWith(AppTestRunner::class)
class RemoteControlTest {
    private val app = ApplicationProvider.getApplicationContext<BindexApp>()
    /**
     * Holds back the unpair answer so the "Disconnecting…" state can be checked while the request
     * is pending.
     */
    private val unpairRelease = CountDownLatch(1)

    init {
        TestServer.reset()
        // Display-config saves get an empty object.
        TestServer.on("/api/signage/devices/display-config") { TestServer.json("{}") }
        // Blocks until the test releases it, at most 10 s.
        TestServer.on("/api/signage/devices/unpair") { unpairRelease.await(10, TimeUnit.SECONDS); TestServer.json("{}") }
        // After unpairing, register gives K7M2QX, which the pairing screen shows.
        TestServer.on("/api/signage/devices/register") {
            TestServer.json("""{"pairingCode":"K7M2QX","expiresAt":"2030-01-01T00:00:00Z","pairingUrl":"${TestServer.url}/pair","alreadyPaired":false}""")
        }
        // Written before the rule launches the activity, so the app starts paired.
        app.prefs.screenId = "scr-1"
        app.prefs.deviceToken = "tok-1"
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /**
     * Depth-first search of the view tree for the first WebView; null when there is none.
     */
    private fun webView(v: View = activity.window.decorView): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = compose.waitUntil(5_000) { shown(text) }

    private fun press(vararg codes: Int) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        compose.waitForIdle()
    }

    /** The page's JS reporting the item on screen through the bridge the player added. */
    private fun report(id: String, type: String, size: Int) {
        // Waits for the player's WebView before looking up its bridge.
        compose.waitUntil(5_000) { webView() != null }
        (shadowOf(webView()).getJavascriptInterface(SignageJsBridge.BRIDGE_NAME) as SignageJsBridge)
            .reportCurrentItem(id, type, size)
        // Runs whatever the bridge posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Bodies are cloned so each call can read them again.
     */
    private fun saves(): List<String> = TestServer.requestsTo("/api/signage/devices/display-config").map { it.body.clone().readUtf8() }

    /**
     * The last script the player ran in the WebView, null before any.
     */
    private fun lastJs() = shadowOf(webView()).lastEvaluatedJavascript

    @Test fun upOnTenantListPreviewsAndSavesOnceOtherItemsShowHint() {
        report("list-1", "tenant-list", 24)
        // Three Ups from 24 give 30, so each press adds 2.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(lastJs(), lastJs().contains("itemId: 'list-1', fontSize: 30"))
        // The page previews the size at once, but nothing is saved yet.
        assertTrue(saves().isEmpty())
        await("Text size: 30")
        // The save waits for the presses to settle, and after 800 ms of looper time one save is
        // sent.
        idleFor(800)
        compose.waitUntil(5_000) { saves().isNotEmpty() }
        // A further wait shows the three presses led to a single save with the final size.
        Thread.sleep(300)
        idleFor(800)
        assertEquals(listOf("list-1" to 30), saves().map {
            Regex("\"itemId\":\"(.*?)\".*\"fontSize\":(\\d+)").find(it)!!.destructured.let { (i, s) -> i to s.toInt() }
        })

        report("img-1", "image", 24)
        // Up on an image item only shows a hint, which hides after 2 s.
        press(KeyEvent.KEYCODE_DPAD_UP)
        await("Text size can only be changed on a tenant list")
        assertFalse(shown("Text size: 30"))
        idleFor(2_000)
        compose.waitUntil(5_000) { !shown("Text size can only be changed on a tenant list") }
    }

    @Test fun zoomKeysChangeLevelShowIndicatorAndPersist() {
        compose.waitUntil(5_000) { webView() != null }
        // ZOOM_IN and CHANNEL_UP each zoom in 10 points: 100 to 120.
        press(KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_CHANNEL_UP)
        await("Zoom: 120%")
        // The zoom scales the WebView's parent: 120% is scaleX 1.2.
        assertEquals(1.2f, (webView()!!.parent as View).scaleX, 0.001f)
        // The zoom indicator hides after 2 s.
        idleFor(2_000)
        compose.waitUntil(5_000) { !shown("Zoom: 120%") }
        press(KeyEvent.KEYCODE_ZOOM_OUT)
        await("Zoom: 110%")
        // A restart: a new controller from freshly opened prefs starts at the kept level.
        assertEquals(110, ZoomController_Factory.newInstance(EncryptedPrefs(app)).zoomLevel.value)
    }

    @Test fun menuOpensDiagnosticsAndDisconnectUnpairsToPairing() {
        compose.waitUntil(5_000) { webView() != null }
        // Menu opens Settings, and Down then OK picks diagnostics, the second entry.
        press(KeyEvent.KEYCODE_MENU)
        await("Settings")
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        await("Screen id: scr-1")
        assertTrue(shown("Video player: idle"))
        assertFalse(shown("Settings"))
        // Back closes diagnostics without finishing the activity.
        press(KeyEvent.KEYCODE_BACK)
        compose.waitUntil(5_000) { !shown("Screen id: scr-1") }
        assertFalse(activity.isFinishing)

        // From the first entry, two Downs reach Disconnect and Enter confirms it.
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER)
        await("Disconnecting…")
        // While unpairing: a second confirm and Back change nothing.
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK)
        assertTrue(shown("Disconnecting…"))
        // Releasing the held unpair lets it finish, and the app returns to pairing with a new
        // code.
        unpairRelease.countDown()
        await("K7M2QX")
        // Exactly one unpair call, sent with the stored token.
        assertEquals(listOf("Bearer tok-1"),
            TestServer.requestsTo("/api/signage/devices/unpair").map { it.getHeader("Authorization") })
        assertFalse(app.prefs.isPaired)
        // Unpairing keeps the activity open.
        assertFalse(activity.isFinishing)
    }

    @Test fun fontSizeAndMenuSelectionAreClampedAndUnreportedKeysFallThrough() {
        compose.waitUntil(5_000) { webView() != null }
        // No item reported: Up/Down are left to the views.
        for (code in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) {
            // false means the activity did not consume the key.
            assertFalse(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
        }
        assertNull(activity.remoteController.fontIndicator.value)
        // No script ran either.
        assertNull(lastJs())

        report("list-1", "tenant-list", 80)
        press(KeyEvent.KEYCODE_DPAD_UP)
        // From 80, one Up clamps to the maximum of 72.
        await("Text size: 72")
        // No preview script runs for this clamped change.
        assertNull(lastJs())
        report("list-2", "tenant-list", 14)
        // From 14, two Downs stop at the minimum of 12.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        await("Text size: 12")
        assertTrue(lastJs().contains("fontSize: 12"))
        // A stale re-report while the save is pending keeps the adjusted size.
        report("list-2", "tenant-list", 14)
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Up adds 2 to the adjusted 12, giving 14, and does not start from the re-reported 14.
        assertTrue(lastJs(), lastJs().contains("itemId: 'list-2', fontSize: 14"))

        // Up on the first menu entry stays at 0.
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, activity.remoteController.menuSelection.value)
        // Three Downs stop at 2, the last entry.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(2, activity.remoteController.menuSelection.value)
        // Two Ups back to 0, then OK closes the menu and the device stays paired.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitUntil(5_000) { !shown("Settings") }
        assertTrue(app.prefs.isPaired)
    }
}
