/*
 * Counts crashes in shared preferences to tell a one-off crash from a crash loop. It then shows a
 * matching screen and relaunches MainActivity on a timer. onCreate takes the verdict either from
 * saved state or from recordCrashAndCheckLoop. It builds a centred countdown or a scrollable error
 * page and passes the delay to scheduleRestart. The timer is one self-reposting runnable on a
 * main-thread Handler; onDestroy removes it and restartApp replaces the whole task. markRunHealthy
 * zeroes the counter so the next crash starts a new count.
 */
package com.bribeno.signage.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * Crash screen. Shows a dark page and relaunches MainActivity after a short
 * countdown; if the crash repeats within a short window it shows the error
 * details for support and only retries after a long delay.
 */
class CrashActivity : ComponentActivity() {
    /**
     * Bound to the main looper so the countdown runnable updates views on the UI thread.
     */
    private val restartHandler = Handler(Looper.getMainLooper())
    private var restartRunnable: Runnable? = null
    /**
     * Set once in onCreate; it picks the layout and the retry delay, and onSaveInstanceState
     * stores it across recreation.
     */
    private var isLooping = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val error = intent.getStringExtra("error") ?: "Unknown error"
        val stack = intent.getStringExtra("stack") ?: ""
        // A recreation after a configuration change keeps the first verdict and counts no new crash.
        isLooping = savedInstanceState?.getBoolean(KEY_LOOPING) ?: recordCrashAndCheckLoop()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 60, 60, 60)
            setBackgroundColor(BACKGROUND)
            // Only the short screen is centred; the looping page sits in a ScrollView and starts
            // at the top.
            if (!isLooping) gravity = Gravity.CENTER
        }

        if (isLooping) {
            root.addView(TextView(this).apply {
                text = "TVzone - repeated crash"
                textSize = 24f
                setTextColor(RED)
                gravity = Gravity.CENTER
            })
            root.addView(TextView(this).apply {
                text = "Restarting did not help, so the player has stopped trying. " +
                    "Details below are for support."
                textSize = 15f
                setTextColor(WHITE)
                setPadding(0, 24, 0, 24)
                gravity = Gravity.CENTER
            })
            root.addView(TextView(this).apply {
                text = error
                textSize = 15f
                setTextColor(WHITE)
                setPadding(0, 0, 0, 20)
            })
            root.addView(TextView(this).apply {
                text = stack
                textSize = 11f
                setTextColor(TRACE)
                typeface = Typeface.MONOSPACE
            })
            // Wrapped in a ScrollView because a stack trace can run past the screen height.
            setContentView(ScrollView(this).apply { addView(root) })
            // No countdown text is shown here, but the app still retries once after
            // LOOP_RETRY_SECONDS.
            scheduleRestart(LOOP_RETRY_SECONDS, countdownView = null)
        } else {
            root.addView(TextView(this).apply {
                text = "TVzone"
                textSize = 30f
                setTextColor(WHITE)
                gravity = Gravity.CENTER
            })
            val countdown = TextView(this).apply {
                textSize = 16f
                setTextColor(MUTED)
                setPadding(0, 28, 0, 0)
                gravity = Gravity.CENTER
            }
            root.addView(countdown)
            setContentView(root)
            scheduleRestart(RESTART_DELAY_SECONDS, countdownView = countdown)
        }
    }

    private fun scheduleRestart(seconds: Int, countdownView: TextView?) {
        var remaining = seconds
        val runnable = object : Runnable {
            override fun run() {
                // With seconds = 5 the runnable shows 5, 4, 3, 2, 1 one second apart and restarts
                // on its sixth run, about five seconds after the first post; seconds <= 0 restarts
                // at once.
                if (remaining <= 0) {
                    restartApp()
                } else {
                    countdownView?.text = "Restarting in $remaining s..."
                    remaining--
                    restartHandler.postDelayed(this, 1000)
                }
            }
        }
        // Kept so onDestroy can cancel the pending run; the same object reposts itself, so one
        // removeCallbacks stops the whole countdown.
        restartRunnable = runnable
        // post rather than postDelayed, so the first number appears straight away.
        restartHandler.post(runnable)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_LOOPING, isLooping)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the queued runnable would still fire after the activity is gone and start
        // MainActivity; a recreated instance schedules a fresh countdown in its own onCreate.
        restartRunnable?.let { restartHandler.removeCallbacks(it) }
    }

    private fun restartApp() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK drops every activity in the task, this crash screen
            // included, so MainActivity starts alone.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Records this crash and, given recent crashes, decides whether the app is
     * crashing in a loop. Must be called exactly once (it mutates the counter).
     */
    private fun recordCrashAndCheckLoop(): Boolean {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAt = prefs.getLong(KEY_LAST_CRASH_AT, 0L)
        // The count grows only when the previous crash was under LOOP_WINDOW_MS ago. No stored
        // time, or a negative gap after a clock change, restarts at 1. The window chains from
        // crash to crash, so crashes at 0, 2, 4 and 6 minutes give counts 1, 2, 3 and 4.
        val updatedCount = if (lastAt > 0L && (now - lastAt in 0L until LOOP_WINDOW_MS)) {
            prefs.getInt(KEY_CRASH_COUNT, 0) + 1
        } else {
            1
        }
        // apply writes to disk asynchronously, but reads in this process see the new values at
        // once.
        prefs.edit()
            .putLong(KEY_LAST_CRASH_AT, now)
            .putInt(KEY_CRASH_COUNT, updatedCount)
            .apply()
        // With MAX_RESTARTS at 3, counts 1 to 3 get the short restart and the fourth counted crash
        // is the first treated as a loop.
        return updatedCount > MAX_RESTARTS
    }

    companion object {
        private const val PREFS = "crash_recovery"
        private const val KEY_LAST_CRASH_AT = "last_crash_at"
        private const val KEY_CRASH_COUNT = "crash_count"
        private const val KEY_LOOPING = "looping"
        private const val LOOP_WINDOW_MS = 3 * 60 * 1000L
        private const val MAX_RESTARTS = 3
        private const val RESTART_DELAY_SECONDS = 5
        private const val LOOP_RETRY_SECONDS = 120

        private const val BACKGROUND = 0xFF0F172A.toInt()
        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val MUTED = 0xFF94A3B8.toInt()
        private const val RED = 0xFFEF4444.toInt()
        private const val TRACE = 0xFFBFDBFE.toInt()

        /**
         * Call when the app's main UI starts successfully, so a later crash is
         * not counted as part of a crash loop.
         */
        fun markRunHealthy(context: Context) {
            // Only the count is cleared; last_crash_at stays, so a crash soon after gets 0 + 1 = 1
            // and starts a fresh count.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_CRASH_COUNT, 0)
                .apply()
        }
    }
}
