package com.bribeno.signage.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.bribeno.signage.ui.MainActivity

/**
 * Tracks whether the player activity is on screen and, when it is not, since when.
 */
object PlayerVisibility {
    /**
     * Started MainActivity instances; more than one briefly while one replaces another. Changed
     * only by lifecycle callbacks, which all run on the main thread.
     */
    @Volatile private var startedCount = 0

    /** elapsedRealtime when the player last went off screen; 0 if it never has. */
    @Volatile private var hiddenSince = 0L

    @Volatile private var registered = false

    /** Starts tracking; later calls do nothing. */
    @Synchronized
    fun register(app: Application) {
        if (registered) return
        registered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (activity !is MainActivity) return
                startedCount++
                hiddenSince = 0L
            }

            override fun onActivityStopped(activity: Activity) {
                if (activity !is MainActivity) return
                startedCount = (startedCount - 1).coerceAtLeast(0)
                if (startedCount == 0) hiddenSince = SystemClock.elapsedRealtime()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** True while the player activity is started. */
    fun isForeground(): Boolean = startedCount > 0

    /** How long the player has been off screen; 0 while it is shown or if it was never hidden. */
    fun hiddenMillis(): Long {
        if (isForeground()) return 0L
        val since = hiddenSince
        return if (since == 0L) 0L else SystemClock.elapsedRealtime() - since
    }
}
