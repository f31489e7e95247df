package com.miberen.mapapp.lrt

import android.os.Handler
import android.os.Looper
import tasks.BackgroundTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Runs one [BackgroundTask] at a time on a worker thread and tells the registered listeners, on
 * the main thread, when a task starts, progresses and finishes.
 */
object TaskManager {

    interface TaskListener {
        fun onTaskStarted(task: BackgroundTask)

        fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence)

        fun onTaskFinished(taskId: String, msg: String, isError: Boolean)
    }

    /**
     * A download screen's view of the task events (see [DownloadController]): the task it shows
     * changed, its progress, and its end ([finished] false when it failed or stopped short).
     */
    interface DownloadListener {
        fun onDownloadFinished(id: String?, message: String?, finished: Boolean)

        fun onTaskChanged(task: BackgroundTask?)

        fun onDownloadProgress(id: String?, progressValue1: Long, progressValue2: Long, message: CharSequence?)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<TaskListener>()

    /** The task running or waiting to run, null when idle. */
    @Volatile
    var currentTask: BackgroundTask? = null
        private set

    fun addListener(listener: TaskListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: TaskListener) {
        listeners.remove(listener)
    }

    /** Starts [task] unless another one is running; false then. */
    @Synchronized
    fun enqueue(task: BackgroundTask): Boolean {
        if (currentTask != null) return false
        currentTask = task
        executor.execute { run(task) }
        return true
    }

    private fun run(task: BackgroundTask) {
        mainHandler.post { listeners.forEach { it.onTaskStarted(task) } }
        var isError = false
        val msg = try {
            task.execute()
        } catch (e: Exception) {
            isError = true
            e.message ?: e.toString()
        }
        currentTask = null
        mainHandler.post { listeners.forEach { it.onTaskFinished(task.getTaskId(), msg, isError) } }
    }

    internal fun notifyProgress(task: BackgroundTask, progress: Long, maxProgress: Long, msg: String) {
        mainHandler.post { listeners.forEach { it.onTaskProgress(task.getTaskId(), progress, maxProgress, msg) } }
    }
}
