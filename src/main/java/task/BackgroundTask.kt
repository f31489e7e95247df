package task

import android.app.PendingIntent
import android.content.Context
import com.miberen.mapapp.lrt.LongRunningTaskService

/**
 * A [tasks.BackgroundTask] written as a [run] body: it runs through
 * [com.miberen.mapapp.lrt.TaskManager] like every background task, reports its progress and its
 * end through [getService], and the end message it reports there is the task's result.
 */
abstract class BackgroundTask(context: Context) : tasks.BackgroundTask(context) {

    private val service = LongRunningTaskService()

    @Volatile
    private var running = false

    /** The work, on the task manager's worker thread. */
    abstract fun run()

    open fun onStart() {}

    /** Called once [run] has returned. */
    open fun onStop() {}

    open fun onCancel() {}

    fun getService(): LongRunningTaskService = service

    fun setContentIntent(intent: PendingIntent?) = setPendingIntent(intent)

    fun setCancelled(cancelled: Boolean) {
        if (cancelled) cancel()
    }

    fun setRunning(running: Boolean) {
        this.running = running
    }

    override fun getTaskId(): String = javaClass.name

    override fun doWork(): String {
        try {
            run()
        } finally {
            onStop()
        }
        return service.finishMessage ?: ""
    }
}
