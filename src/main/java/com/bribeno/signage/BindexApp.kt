package com.bribeno.signage

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import com.bribeno.signage.di.AppComponent
import com.bribeno.signage.ui.CrashActivity
import com.bribeno.signage.util.CrashLog
import com.bribeno.signage.util.EncryptedPrefs
import com.bribeno.signage.util.PlayerVisibility
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class BindexApp : Application(), Configuration.Provider {

    companion object {
        private const val TAG = "BindexApp"

    }

    /**
     * Injected during super.onCreate(), so it is not usable in attachBaseContext.
     */
    @Inject lateinit var prefs: EncryptedPrefs

    /** The app's object graph; the entry points inject themselves from it. */
    val component: AppComponent by lazy { AppComponent.create(this) }

    /** WorkManager builds its workers through the graph's Hilt worker factory. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(component.workerFactory()).build()

    /**
     * Installs a default uncaught exception handler that records the crash
     * and launches [CrashActivity] before exiting the process.
     */
    override fun attachBaseContext(base: Context) {
        // The base context must be attached before the handler below can use this Application to
        // start an activity.
        super.attachBaseContext(base)

        // Only install the handler in the main process.
        if (!isMainProcess()) return

        // This handler does not pass the crash on to any earlier handler. The process always exits
        // with code 2, even when recording or launching fails.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            try {
                Log.e(TAG, "FATAL CRASH", throwable)
                CrashLog.record(this, throwable)
                val stack = Log.getStackTraceString(throwable)
                val crashIntent = Intent(this, CrashActivity::class.java).apply {
                    // NEW_TASK is required when starting an activity from an Application context.
                    // CLEAR_TASK drops the existing task stack.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra("error", throwable.message ?: "Unknown error")
                    // Caps the stack trace at 3000 characters so the Intent extras stay bounded.
                    putExtra("stack", stack.take(3000))
                }
                startActivity(crashIntent)
            } catch (_: Throwable) {}
            System.exit(2)
        }
    }

    override fun onCreate() {
        component.injectBindexApp(this)
        super.onCreate()

        if (!isMainProcess()) return

        PlayerVisibility.register(this)

        // Read on the main thread after super.onCreate(), so this records whichever handler is
        // installed by then. The name is capped at 120 characters.
        val cls: String? = Thread.getDefaultUncaughtExceptionHandler()
            ?.javaClass?.name?.take(120)

        // Prefs and Firebase work runs on the "prefs-warmup" background thread.
        val warmupThread = Thread({
            try {
                val fc = FirebaseCrashlytics.getInstance()
                fc.setCustomKey("deviceId", prefs.getDeviceId())
                fc.setCustomKey("screenId", prefs.getScreenId() ?: "unpaired")
                fc.setCustomKey("serverUrl", BuildConfig.SERVER_URL)
                // Persist the crash handler owner class name.
                prefs.setCrashHandlerClass(cls)
                Log.i(TAG, "crash handler owner: ${cls}")

                // Prime the FCM token if none is stored yet.
                if (prefs.getFcmToken().isNullOrEmpty()) {
                    // The token arrives asynchronously, and the listener may run after this thread
                    // ends.
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener { token ->
                            if (!token.isNullOrEmpty()) {
                                prefs.setFcmToken(token)
                                Log.i(TAG, "Primed FCM token on startup")
                            }
                        }
                        .addOnFailureListener { e ->
                            Log.w(TAG, "FCM token prime failed: ${e.message}")
                        }
                }
            } catch (e: Exception) {
                // A failure here is only logged, so startup continues.
                Log.w(TAG, "startup prefs work failed: ${e.message}")
            }
        }, "prefs-warmup")
        warmupThread.start()
    }

    /**
     * True if the current process is the one hosting our Activities/Services.
     * Uses android.app.Application.getProcessName() on API 28+ and
     * /proc/self/cmdline on older devices.
     */
    private fun isMainProcess(): Boolean {
        val name: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.app.Application.getProcessName()
        } else {
            try {
                // cmdline is NUL-padded, so NULs and whitespace are trimmed before comparing.
                java.io.File("/proc/self/cmdline").readText()
                    .trim { it <= ' ' || it == '\u0000' }
            } catch (_: Throwable) { null }
        }
        // If we can't determine the process name at all, assume main.
        return name == null || name == packageName
    }
}
