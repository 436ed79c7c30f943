package com.bribeno.signage.util

import android.content.Context
import android.util.Log

/**
 * Keeps the last uncaught crash on disk until a heartbeat has reported it.
 */
object CrashLog {
    private const val TAG = "CrashLog"
    private const val PREFS = "crash_log"
    private const val KEY_AT = "at"
    private const val KEY_MESSAGE = "message"
    private const val MAX_MESSAGE_CHARS = 1000

    /** A recorded crash: when it happened (epoch ms) and what it was. */
    data class Entry(val at: Long, val message: String)

    /**
     * Stores the crash's time and "ClassName: message", capped, with a synchronous commit so it
     * survives the process exit that follows. Never throws.
     */
    fun record(context: Context, throwable: Throwable) {
        try {
            val name = throwable.javaClass.simpleName.ifEmpty { throwable.javaClass.name }
            val message = throwable.message?.let { "$name: $it" } ?: name
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_AT, System.currentTimeMillis())
                .putString(KEY_MESSAGE, message.take(MAX_MESSAGE_CHARS))
                .commit()
        } catch (t: Throwable) {
            // The process is about to die; losing the record is better than a second crash, so
            // even the log call may not throw.
            runCatching { Log.w(TAG, "could not record crash: $t") }
        }
    }

    /** The recorded crash not yet reported, or null when there is none. */
    fun readPending(context: Context): Entry? = try {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = prefs.getLong(KEY_AT, 0L)
        val message = prefs.getString(KEY_MESSAGE, null)
        if (at > 0L && message != null) Entry(at, message) else null
    } catch (_: Exception) {
        null
    }

    /** Forgets the recorded crash once the server has it. */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_AT)
            .remove(KEY_MESSAGE)
            .apply()
    }
}
