/*
 * Tests HeartbeatService and the push messaging service against the scripted TestServer: what a
 * beat carries, how the crash is kept, how server answers change the interval, the screen and the
 * content, and how a hidden player is brought back. The helpers idle and waitFor move
 * Robolectric's main looper clock, while the app's network work runs on real threads, so each wait
 * alternates looper steps with short real sleeps. Each test pairs the device by writing a token
 * and a screen id to prefs. It then starts a service and reads back the JSON bodies of heartbeat
 * calls and the screenId of manifest calls. Services and collectors created in a test are added to
 * cleanup and torn down in @After.
 */
package com.bribeno.signage

import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.bribeno.signage.data.api.HeartbeatRequest
import com.bribeno.signage.service.BindexMessagingService
import com.bribeno.signage.service.DeviceCommandHandler
import com.bribeno.signage.service.HeartbeatService
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.ui.player.PlayerViewModel
import com.bribeno.signage.util.ContentUpdateNotifier
import com.bribeno.signage.util.CrashLog
import com.bribeno.signage.util.PlayerVisibility
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

private const val HB = "/api/signage/devices/heartbeat"
private const val MANIFEST = "/api/signage/devices/manifest"
/**
 * A minimal heartbeat answer: config version 0 and a server time, with nothing else.
 */
private const val CFG0 = """{"configVersion":0,"serverTime":"t"}"""

/**
 * Moves the paused main looper's clock ms further and runs every task due in that span;
 * CrashRecoveryTest uses it too.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper, its clock [step] ms further each round, until [done] (20 s real time at most). */
fun waitFor(step: Long = 0, done: () -> Boolean) {
    // With step 0 the clock does not move, and each round only runs tasks that are already due.
    repeat(4000) {
        if (done()) return
        idle(step)
        // The real sleep gives the app's background threads time to work, which moving the looper
        // alone does not.
        Thread.sleep(5)
    }
    fail("condition not reached")
}

@RunWith(AppTestRunner::class)
class HeartbeatTest {
    private val app = ApplicationProvider.getApplicationContext<BindexApp>()
    private val prefs get() = app.prefs
    /**
     * clone() reads a copy of the recorded body, so every access can parse all heartbeat requests
     * so far again.
     */
    private val beats get() = TestServer.requestsTo(HB).map { JsonParser.parseString(it.body.clone().readUtf8()).asJsonObject }
    /**
     * The screenId query of each manifest request in arrival order, used to count syncs and the
     * screen each one targeted.
     */
    private val syncs get() = TestServer.requestsTo(MANIFEST).map { it.requestUrl!!.queryParameter("screenId") }
    private val cleanup = mutableListOf<() -> Unit>()

    init {
        TestServer.reset()
        // The manifest answer echoes the requested screenId, so syncs for either screen succeed.
        TestServer.on(MANIFEST) { req ->
            TestServer.json("""{"version":2,"screenId":"${req.requestUrl!!.queryParameter("screenId")}","screenName":"S",
                "orientation":"landscape","activeTimelineId":"tl1","timelines":{},"schedule":[],"generatedAt":"t"}""")
        }
    }

    /**
     * Destroys services and cancels collectors so nothing from one test keeps beating or
     * collecting into the next.
     */
    @After fun stop() = cleanup.forEach { it() }

    private fun pair() {
        prefs.deviceToken = "tok"
        prefs.screenId = "s1"
    }

    /**
     * startCommand passes flags 0 and start id 1, and each started service is queued for destroy.
     */
    private fun startHeartbeat() = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        .also { cleanup += { it.destroy() } }

    /** Counts the player reloads the app's ContentUpdateNotifier (the handler's own) announces. */
    private fun reloads(handler: DeviceCommandHandler) = AtomicInteger().also { n ->
        val notifier = DeviceCommandHandler::class.java.getDeclaredField("contentUpdateNotifier")
            .apply { isAccessible = true }.get(handler) as ContentUpdateNotifier
        // Unconfined runs the collector on the calling thread up to its first suspension, so it is
        // already collecting when reloads returns.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { notifier.updates.collect { n.incrementAndGet() } }
        cleanup += { job.cancel() }
    }

    /**
     * Serves the bodies in order and then repeats the last: with three bodies, beat three and
     * every later beat get the third.
     */
    private fun answers(vararg bodies: String) {
        val left = ArrayDeque(bodies.toList())
        // The server answers on its own thread, so the deque is locked while it is read.
        TestServer.on(HB) { synchronized(left) { TestServer.json(if (left.size > 1) left.removeFirst() else left.first()) } }
    }

    @Test fun firstBeatCarriesTheFullRequestAndTheCrashStaysUntilA2xx() {
        // The answer status starts at 500, so the first beat fails and the crash must be kept.
        val code = AtomicInteger(500)
        TestServer.on(HB) { TestServer.json(CFG0, code.get()) }
        pair()
        prefs.activeTimelineId = "tl1"
        prefs.fcmToken = "fcm1"
        // The device name is taken from this global setting, so the beat reports it as deviceName.
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Lobby TV")
        (app.component.viewModels()[PlayerViewModel::class.java.name]!!.get() as PlayerViewModel)
            .reportViewport(1920, 1080, 2f)
        // A pending crash that the first beat must carry as lastCrash.
        CrashLog.record(app, IllegalStateException("boom"))
        // Waits for startup to record the crash handler class, which the beat sends as
        // crashHandler.
        waitFor { prefs.crashHandlerClass != null }

        val service = startHeartbeat()
        // The service runs in the foreground, so it posted a notification on start.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        waitFor { beats.size == 1 }
        val first = beats[0]
        assertEquals("Bearer tok", TestServer.requestsTo(HB)[0].getHeader("Authorization"))
        // Gson leaves out null fields, so a key set equal to every instance field of
        // HeartbeatRequest shows that no field was null.
        assertEquals(HeartbeatRequest::class.java.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }.map { it.name }.toSet(), first.keySet())
        assertEquals(listOf("s1", "tl1", "fcm1", "Lobby TV", "none", prefs.crashHandlerClass),
            listOf("screenId", "currentTimelineId", "fcmToken", "deviceName", "recoveryMode", "crashHandler").map { first[it].asString })
        // The CSS size is the physical size divided by density: 1920 / 2.0 = 960 and 1080 / 2.0 =
        // 540.
        assertEquals(JsonParser.parseString("""{"physicalWidth":1920,"physicalHeight":1080,"density":2.0,"cssWidth":960,"cssHeight":540}"""),
            first["deviceViewport"])
        assertEquals("IllegalStateException: boom", first["lastCrash"].asJsonObject["message"].asString)

        // A 500 keeps the crash for the next beat; a 2xx clears it.
        code.set(200)
        // Steps of 1 s move the looper clock until the next beat is due.
        waitFor(1_000) { beats.size == 2 }
        // The second beat resends the same crash because the 500 did not clear it.
        assertEquals(first["lastCrash"], beats[1]["lastCrash"])
        // The pending crash goes only after the 2xx answer.
        waitFor { CrashLog.readPending(app) == null }
    }

    @Test fun theServersAnswerSetsTheCadenceTheScreenAndTheContent() {
        // The first beat gets version 2 and 10 s, the second also a rebind to s2, and every later
        // beat 10 min with no commands.
        answers(
            """{"configVersion":2,"serverTime":"t","heartbeatIntervalMs":10000}""",
            """{"configVersion":2,"serverTime":"t","heartbeatIntervalMs":600000,"commands":[{"type":"rebind","screenId":"s2"}]}""",
            """{"configVersion":2,"serverTime":"t","heartbeatIntervalMs":600000}""",
        )
        pair()
        val service = startHeartbeat()
        // Counts the reloads announced by the service's own command handler.
        val reloads = reloads(service.get().commandHandler)

        // A newer config version syncs and reloads the player; 10 s is raised to 30 s.
        waitFor { reloads.get() == 1 }
        assertEquals(listOf("s1"), syncs)
        // 29 s of looper time must not bring a second beat, and the thirtieth second does, so the
        // 10 s asked for became 30 s.
        idle(29_000)
        // The real pause lets any beat fired early in that span reach the server before the count
        // is taken.
        Thread.sleep(300)
        assertEquals(1, beats.size)
        idle(1_000)
        waitFor { beats.size == 2 }

        // A rebind moves the device to the new screen and resyncs it.
        waitFor { syncs.size == 2 }
        assertEquals("s2", prefs.screenId)
        assertEquals("s2", syncs[1])

        // The new screen's config version counts from zero again; 10 min is cut to 5 min.
        waitFor(1_000) { beats.size == 3 }
        waitFor { reloads.get() == 2 }
        // Three syncs: s1 from the first beat, s2 from the rebind, and s2 again for the new
        // screen's version 2.
        assertEquals(listOf("s1", "s2", "s2"), syncs)
        // 299 s and then 1 s brackets the 300 s the service uses when 600000 ms is asked for.
        idle(299_000)
        Thread.sleep(300)
        assertEquals(3, beats.size)
        idle(1_000)
        waitFor { beats.size == 4 }
    }

    @Test fun pushCommandsReachTheHandlerAndANewTokenIsReported() {
        TestServer.on(HB) { TestServer.json(CFG0) }
        pair()
        // The messaging service is created but not started, and its destroy is queued for cleanup.
        val messaging = Robolectric.buildService(BindexMessagingService::class.java).create().also { cleanup += { it.destroy() } }.get()
        val reloads = reloads(messaging.commandHandler)
        // Builds a RemoteMessage with only a data map, the form the handler reads commands from.
        fun push(vararg data: Pair<String, String>) = messaging.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

        // rebind stores s2 and syncs that screen's manifest.
        push("type" to "rebind", "screenId" to "s2")
        waitFor { syncs.size == 1 }
        assertEquals(listOf("s2"), syncs)
        assertEquals("s2", prefs.screenId)

        // content_update syncs again and reloads the player once.
        push("type" to "content_update")
        waitFor { reloads.get() == 1 }
        assertEquals(2, syncs.size)

        // No heartbeat service is running and no looper time passes, so refresh_fcm_token alone
        // must cause this beat.
        push("type" to "refresh_fcm_token")
        waitFor { beats.size == 1 }

        // A new token is stored at once and reported in another beat.
        messaging.onNewToken("fcm-new")
        assertEquals("fcm-new", prefs.fcmToken)
        waitFor { beats.size == 2 }
        assertEquals("fcm-new", beats[1]["fcmToken"].asString)

        // unpair clears the pairing state.
        push("type" to "unpair")
        waitFor { !prefs.isPaired }
    }

    @Test fun thePlayerIsBroughtBackAfterThreeMinutesHiddenUnlessTheBoxCannot() {
        TestServer.on(HB) { TestServer.json(CFG0) }
        // Overlays not allowed: the app cannot bring the player back and reports recovery mode
        // none.
        ShadowSettings.setCanDrawOverlays(false)
        val player = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(PlayerVisibility.isForeground())
        // Pausing and stopping the activity marks the player as hidden.
        player.pause().stop()
        assertFalse(PlayerVisibility.isForeground())
        pair()
        startHeartbeat()
        val started = shadowOf(app)

        // Steps of 1 s move past the three-minute hidden limit until the heartbeat logs its
        // "forbids" message under BindexHeartbeat.
        waitFor(1_000) { ShadowLog.getLogsForTag("BindexHeartbeat").any { "forbids" in it.msg } }
        assertNull(started.nextStartedActivity)
        assertEquals("none", beats.last()["recoveryMode"].asString)
        // hiddenMs counts from the stop and is at least 180000 by the time recovery is tried.
        assertTrue(beats.last()["hiddenMs"].asLong >= 180_000)

        // Once overlays are allowed, the next check relaunches MainActivity and the beat reports
        // overlay as the recovery mode.
        ShadowSettings.setCanDrawOverlays(true)
        waitFor(1_000) { started.peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertEquals("overlay", beats.last()["recoveryMode"].asString)
    }
}
