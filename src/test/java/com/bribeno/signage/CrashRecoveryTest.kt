/*
 * Drives the crash path end to end: the installed default uncaught exception handler, the pending
 * CrashLog entry, the player's diagnostics and CrashActivity's restart countdown. exitStatusOf
 * swaps in a SecurityManager, so the handler's process exit becomes a caught exception whose
 * status is returned, and texts collects every TextView's text on the crash screen. The second
 * test opens the crash screen four times in a row to reach the repeated-crash view with its longer
 * delay. It then starts MainActivity to show that a healthy start resets that count.
 */
package com.bribeno.signage

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.bribeno.signage.ui.CrashActivity
import com.bribeno.signage.ui.MainActivity
import com.bribeno.signage.ui.player.PlayerViewModel
import com.bribeno.signage.util.CrashLog
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The crash screen's title for a crash loop; the tests use it to tell the loop view from the plain
 * countdown.
 */
private const val LOOP_TITLE = "TVzone - repeated crash"

@RunWith(AppTestRunner::class)
class CrashRecoveryTest {
    private val app = ApplicationProvider.getApplicationContext<BindexApp>()
    /**
     * Each read takes the next started activity off the queue and gives its class name, or null
     * when nothing was started.
     */
    private val started get() = shadowOf(app).nextStartedActivity?.component?.className

    init { TestServer.reset() }

    /** Runs [block] with System.exit turned into an exception; returns the status exit was called with. */
    private fun exitStatusOf(block: () -> Unit): Int? {
        var status: Int? = null
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Empty overrides let every other permission check pass, so only exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(code: Int) {
                status = code
                // The status is kept first, then the throw stops exit from ending the test JVM.
                throw SecurityException("exit $code")
            }
        })
        // The manager is removed in finally, so later code and tests run without it even when
        // block throws something other than SecurityException.
        try { block() } catch (_: SecurityException) {} finally { @Suppress("DEPRECATION") System.setSecurityManager(null) }
        return status
    }

    private fun crashScreen(intent: Intent) = Robolectric.buildActivity(CrashActivity::class.java, intent).setup()

    private fun texts(activity: CrashActivity): List<String> = mutableListOf<String>().also { out ->
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }

    @Test fun anUncaughtExceptionIsRecordedAndTheCrashScreenRelaunchesThePlayer() {
        // The installed handler (Crashlytics' wrapping the app's, or the app's own) as the runtime calls it.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // The handler must end the process with status 2; any other status, or no exit at all,
        // fails here.
        assertEquals(2, exitStatusOf { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) })

        assertEquals("IllegalStateException: boom", CrashLog.readPending(app)!!.message)
        // The app's view model map is keyed by class name; its provider gives the live
        // PlayerViewModel whose diagnostics list the unsent crash.
        val player = app.component.viewModels()[PlayerViewModel::class.java.name]!!.get() as PlayerViewModel
        assertTrue(("Unsent crash" to "IllegalStateException: boom") in player.diagnostics())

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, intent.component!!.className)
        assertEquals("boom", intent.getStringExtra("error"))
        assertTrue(intent.getStringExtra("stack")!!.startsWith("java.lang.IllegalStateException: boom"))

        val screen = crashScreen(intent)
        assertTrue("Restarting in 5 s..." in texts(screen.get()))
        // The countdown is 5 s: after 4 s of looper time nothing has started, and the fifth second
        // starts MainActivity.
        idle(4_000)
        assertNull(started)
        idle(1_000)
        assertEquals(MainActivity::class.java.name, started)
        // Having relaunched the player, the crash screen finishes itself.
        assertTrue(screen.get().isFinishing)
    }

    @Test fun theFourthQuickCrashShowsTheDetailsAndRetriesAfterTwoMinutesButNotAfterAHealthyStart() {
        val crash = Intent(app, CrashActivity::class.java).putExtra("error", "boom").putExtra("stack", "at Player.play")
        // Three crash screens in a row stay below the loop threshold, and each is destroyed before
        // the next opens.
        repeat(3) {
            val screen = crashScreen(crash)
            assertFalse(LOOP_TITLE in texts(screen.get()))
            screen.pause().stop().destroy()
        }

        // The fourth in a row shows the loop title with the error and stack extras and waits 120
        // s, not 5 s.
        val loop = crashScreen(crash)
        assertTrue(texts(loop.get()).containsAll(listOf(LOOP_TITLE, "boom", "at Player.play")))
        // Looper time of 119 s and then 1 s more brackets the two-minute retry.
        idle(119_000)
        assertNull(started)
        idle(1_000)
        assertEquals(MainActivity::class.java.name, started)

        // The relaunched player marks its run healthy, so the next crash restarts it normally again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(LOOP_TITLE in texts(crashScreen(crash).get()))
    }
}
