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

    /** The application whose activities are tracked. */
    @Volatile private var registered: Application? = null

    /**
     * Starts tracking [app]'s activities; later calls for the same app do nothing. A new
     * Application in the same process (as a test host makes) starts from a fresh state.
     */
    @Synchronized
    fun register(app: Application) {
        if (registered === app) return
        registered = app
        startedCount = 0
        hiddenSince = 0L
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
