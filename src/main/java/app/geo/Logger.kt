package app.geo

import android.content.Context
import java.io.File
import java.text.DateFormat

object Logger {

    /**
     * Built on first use: a medium date style and a long time style in the default locale.
     */
    private val dateTimeFormat: DateFormat by lazy {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)
    }

    var logFile: File? = null
        private set

    fun init(ctx: Context) {
    }

    /**
     * logFile is cleared only when the file existed; otherwise the reference is kept.
     */
    fun deleteLogFile() {
        if (logFile?.exists() == true) {
            logFile?.delete()
            logFile = null
        }
    }

    @JvmStatic
    fun debug(msg: String?) {
    }

    @JvmStatic
    fun logException(t: Throwable) {
        report(t)
    }

    @JvmStatic
    fun report(t: Throwable, logTag: String = "com.miberen.mapapp") {
    }

    fun log(msg: String?, logTag: String = "com.miberen.mapapp") {
    }

    fun warn(warnMsg: String) {
    }
}
