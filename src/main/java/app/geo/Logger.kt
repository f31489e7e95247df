package app.geo

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.DateFormat
import java.util.Date

/**
 * Logs to logcat and, once init has chosen a file, also appends each entry as a timestamped line
 * to app.log. Every public method ends in Log plus the shared write. The many error aliases all
 * route to report, which records the full stack trace.
 */
object Logger {

    /**
     * Created on first use, with medium date and long time style in the default locale.
     */
    private val dateTimeFormat: DateFormat by lazy {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)
    }

    private const val TAG = "com.miberen.mapapp"

    var logFile: File? = null
        private set

    fun init(ctx: Context) {
        // Prefers the external files directory and falls back to internal storage when that
        // returns null.
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        logFile = File(dir, "app.log")
    }

    fun deleteLogFile() {
        // When the file does not exist, logFile stays set, and a later write creates it again.
        if (logFile?.exists() == true) {
            logFile?.delete()
            logFile = null
        }
    }

    @JvmStatic
    fun debug(msg: String?) {
        Log.d(TAG, msg ?: "null")
        write("D", TAG, msg)
    }

    @JvmStatic
    fun d(msg: String?) = debug(msg)

    @JvmStatic
    fun i(msg: String?) = info(msg)

    @JvmStatic
    fun info(msg: String?) {
        Log.i(TAG, msg ?: "null")
        write("I", TAG, msg)
    }

    @JvmStatic
    fun logException(t: Throwable) {
        report(t)
    }

    @JvmStatic
    fun e(t: Throwable) = report(t)

    @JvmStatic
    fun error(t: Throwable) = report(t)

    @JvmStatic
    fun logError(t: Throwable) = report(t)

    @JvmStatic
    fun reportError(t: Throwable) = report(t)

    @JvmStatic
    fun report(t: Throwable, logTag: String = "com.miberen.mapapp") {
        Log.e(logTag, t.toString(), t)
        val sw = StringWriter()
        // The whole trace, including causes, becomes one string, so it is stored as a single entry
        // spanning several lines.
        t.printStackTrace(PrintWriter(sw))
        write("E", logTag, sw.toString().trimEnd())
    }

    fun log(t: Throwable) = report(t)

    fun log(msg: String?, logTag: String = "com.miberen.mapapp") {
        Log.i(logTag, msg ?: "null")
        write("I", logTag, msg)
    }

    fun warn(warnMsg: String) {
        Log.w(TAG, warnMsg)
        write("W", TAG, warnMsg)
    }

    /** Appends one line to [logFile]; nothing is written before [init] or after [deleteLogFile]. */
    @Synchronized
    private fun write(level: String, tag: String, msg: String?) {
        val f = logFile ?: return
        // @Synchronized stops lines from different threads interleaving; an IOException only logs
        // a warning, so logging never throws to the caller.
        try {
            FileWriter(f, true).use {
                it.write("${dateTimeFormat.format(Date())} $level/$tag: $msg\n")
            }
        } catch (ioe: java.io.IOException) {
            Log.w(TAG, "log file not writable: $ioe")
        }
    }
}
