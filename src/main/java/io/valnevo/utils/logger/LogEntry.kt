package io.valnevo.utils.logger

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One log call; its text is the line the file log writes, e.g.
 * "2026-12-17 10:00:00.000 E/Tag: (Main.kt:42): message", followed by the stack trace if any.
 */
data class LogEntry(val priority: Int, val tag: String?, val message: String, val throwable: Throwable?) {
    private val time = System.currentTimeMillis()

    override fun toString(): String {
        val level = when (priority) {
            Log.VERBOSE -> 'V'
            Log.DEBUG -> 'D'
            Log.INFO -> 'I'
            Log.WARN -> 'W'
            Log.ERROR -> 'E'
            else -> 'A'
        }
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(time))
        val trace = throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""
        return "$date $level/$tag: $message$trace"
    }
}
