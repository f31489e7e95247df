package tasks

import android.app.PendingIntent
import android.content.Context
import com.miberen.mapapp.lrt.TaskManager

/**
 * Work that runs off the main thread through [TaskManager]: [doWork] does it, reports progress
 * with [publishProgress] and returns the message shown when it is done. A task may carry the
 * intent that reopens the screen which started it.
 */
abstract class BackgroundTask(context: Context) {

    private val appContext: Context = context.applicationContext

    private var pendingIntent: PendingIntent? = null
    private var message: String? = null
    private var startTime = -1L

    @Volatile
    private var cancelled = false

    fun getContext(): Context = appContext

    /** Tells tasks of one kind (or one target) apart; listeners filter on it. */
    abstract fun getTaskId(): String

    open fun getTitle(ctx: Context): String = getTaskId()

    /** The last progress message, then the final one. */
    fun getMessage(): String? = message

    fun setPendingIntent(intent: PendingIntent?) {
        pendingIntent = intent
    }

    fun getPendingIntent(): PendingIntent? = pendingIntent

    /** When the work began (ms), -1 before. */
    fun getStartTime(): Long = startTime

    fun cancel() {
        cancelled = true
    }

    fun wasCancelled(): Boolean = cancelled

    /** Does the work on a worker thread; returns the final message. Throwing marks an error. */
    protected abstract fun doWork(): String

    protected fun publishProgress(progress: Long, maxProgress: Long, msg: String) {
        message = msg
        TaskManager.notifyProgress(this, progress, maxProgress, msg)
    }

    /** Called by [TaskManager] on its worker thread. */
    internal fun execute(): String {
        startTime = System.currentTimeMillis()
        return doWork().also { message = it }
    }
}
