package com.bribeno.signage

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.bribeno.signage.ui.MainActivity
import java.io.File
import java.time.LocalTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the app in its host (Robolectric) against the server at `signage.serverUrl`: launches
 * MainActivity from the manifest, keeps the main looper running for `signage.runSeconds`,
 * prints each change of what the screen shows, turns remote keys typed on standard input
 * (UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, ZOOM_IN, ZOOM_OUT) into key events, and saves a
 * screenshot to `signage.screenshot` at the end. Started by build-tools/run-app.sh; not a test.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppRun {
    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
        "MENU" to KeyEvent.KEYCODE_MENU, "ZOOM_IN" to KeyEvent.KEYCODE_ZOOM_IN,
        "ZOOM_OUT" to KeyEvent.KEYCODE_ZOOM_OUT,
    )

    @Test fun run() {
        val seconds = System.getProperty("signage.runSeconds", "120").toLong()
        val typed = LinkedBlockingQueue<String>()
        Thread({ generateSequence(::readLine).forEach { typed += it.trim().uppercase() } }, "stdin").apply {
            isDaemon = true
            start()
        }
        val app = RuntimeEnvironment.getApplication()
        // The host's network: a default network with internet access.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val services = mutableMapOf<String, ServiceController<out Service>>()
        // A TV box has no touch screen: its windows start out of touch mode, so the remote's keys move focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val end = SystemClock.uptimeMillis() + seconds * 1000
        var shown = ""
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // The host creates the services the app starts and hands them their start commands.
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
                }
                controller.withIntent(intent).startCommand(0, services.size)
            }
            typed.poll()?.let { name ->
                val code = keys[name]
                if (code == null) println("unknown key $name (${keys.keys.joinToString()})")
                else {
                    println("[${LocalTime.now().withNano(0)}] key $name")
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            val now = describe(root).joinToString("\n  ")
            if (now != shown) {
                shown = now
                println("[${LocalTime.now().withNano(0)}] screen:\n  $now")
            }
        }
        val file = File(System.getProperty("signage.screenshot", "target/screenshot.png"))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /** The texts the screen shows, in order, and the page a WebView has loaded. */
    private fun describe(view: View): List<String> = when {
        view is WebView -> listOf("web page: ${shadowOf(view).lastLoadedUrl}")
        view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode) +
            (view as ViewGroup).children().flatMap(::describe)
        view is ViewGroup -> view.children().flatMap(::describe)
        else -> emptyList()
    }

    private fun ViewGroup.children() = (0 until childCount).map(::getChildAt).filter { it.visibility == View.VISIBLE }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
