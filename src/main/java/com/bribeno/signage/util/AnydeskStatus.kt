package com.bribeno.signage.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock

/**
 * Detects whether AnyDesk and one of its per-manufacturer add-on plugins are
 * installed. Any one of the known plugin ids being installed counts.
 */
object AnydeskStatus {
    /**
     * app is true exactly when appPackage is non-null; plugin is detected independently of the
     * app.
     */
    data class Status(val app: Boolean, val plugin: String?, val appPackage: String? = null)

    const val APP_PACKAGE = "com.anydesk.anydeskandroid"
    private const val PLUGIN_PREFIX = "com.anydesk.adcontrol."

    // Known add-on plugin ids; the first installed one is reported.
    private val PLUGINS = listOf(
        "sei_robotics1", "ad1", "aosp", "aosp2",
        "ugoos1",
        "formuler1", "formulergtv1",
        "intel1", "oona",
        "htc1", "hisense_dm", "hisense_dp",
        "philips_xxBDL4050D", "philips_xxBDL4052E", "philips_xxBDL4650D", "philips_24BDL4151T",
        "savortex1", "styletronic1", "wishtel11",
        "dahuatech1", "imin1", "mobilebase1",
        "rch1", "rch2", "rch3", "chainway", "cipherlab", "crosscall1", "dingtalk1",
        "honeywell1", "honeywell2", "honeywell3", "m3mobile1", "meferi", "pointmobile1",
        "raymarine1",
    )

    // Cached so the package and launcher lists aren't rescanned on every call.
    @Volatile private var cached: Status? = null
    @Volatile private var cachedAt = 0L
    private const val CACHE_MS = 10 * 60 * 1000L

    fun read(context: Context): Status {
        // Elapsed realtime is unaffected by wall-clock changes, so the cache age cannot go
        // negative.
        val now = SystemClock.elapsedRealtime()
        cached?.let { if (now - cachedAt < CACHE_MS) return it }
        // Detection failure degrades to "not installed" rather than crashing.
        val status = try {
            val pm = context.packageManager
            val appPackage = if (isInstalled(pm, APP_PACKAGE)) APP_PACKAGE else findLaunchable(pm)
            val plugin = PLUGINS.firstOrNull { isInstalled(pm, PLUGIN_PREFIX + it) }
            Status(appPackage != null, plugin, appPackage)
        } catch (_: Throwable) {
            Status(false, null)
        }
        // Concurrent callers may each scan and overwrite the cache; the results are equivalent.
        cached = status
        cachedAt = now
        return status
    }

    /**
     * Searches the launcher activities for the AnyDesk app, skipping the
     * AnyDesk add-on plugins themselves (com.anydesk.adcontrol.*). Prefers a
     * package name that contains "anydesk", then a launcher label that does.
     */
    private fun findLaunchable(pm: PackageManager): String? {
        // Leanback entries are listed first, so a TV launcher match wins over a phone launcher
        // match.
        val categories = listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)
        val all = categories.flatMap { category ->
            runCatching { pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0) }
                .getOrDefault(emptyList())
        }
        val nonPlugin = all.filterNot { it.activityInfo.packageName.startsWith(PLUGIN_PREFIX) }
        nonPlugin.firstOrNull { it.activityInfo.packageName.contains("anydesk", ignoreCase = true) }
            ?.let { return it.activityInfo.packageName }
        return nonPlugin.firstOrNull {
            // If a label cannot be loaded, that entry counts as no match instead of aborting the
            // search.
            runCatching { it.loadLabel(pm).toString().contains("anydesk", ignoreCase = true) }.getOrDefault(false)
        }?.activityInfo?.packageName
    }

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean =
        try {
            pm.getPackageInfo(pkg, 0)
            true
        } catch (_: Throwable) {
            false
        }
}
