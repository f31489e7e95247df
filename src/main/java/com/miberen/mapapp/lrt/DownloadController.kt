package com.miberen.mapapp.lrt

import android.app.Activity
import androidx.fragment.app.FragmentManager
import tasks.BackgroundTask

/**
 * A screen's handle on the background tasks: starts tasks through [TaskManager] and, until
 * [release], passes the task events on to the screen's [TaskManager.TaskListener] and tells its
 * [DownloadListener] when a task has finished.
 */
class DownloadController @JvmOverloads constructor(
    activity: Activity,
    private val listener: TaskManager.TaskListener? = null,
    private val downloadListener: DownloadListener? = null
) {

    interface DownloadListener {
        fun onTaskFinished()
    }

    private val finishForwarder = object : TaskManager.TaskListener {
        override fun onTaskStarted(task: BackgroundTask) {}

        override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {}

        override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) {
            downloadListener?.onTaskFinished()
        }
    }

    init {
        listener?.let { TaskManager.addListener(it) }
        if (downloadListener != null) TaskManager.addListener(finishForwarder)
    }

    val currentTask: BackgroundTask?
        get() = TaskManager.currentTask

    /** Starts [task]; false when another task is still running. */
    fun tryEnqueue(task: BackgroundTask): Boolean = TaskManager.enqueue(task)

    /**
     * Starts [task] for [activity]; false when another task is still running. The task's events
     * reach this controller's listeners; [fm] and [showProgress] leave the progress display to them.
     */
    fun startTask(activity: Activity, fm: FragmentManager, task: BackgroundTask, showProgress: Boolean): Boolean =
        TaskManager.enqueue(task)

    /** Stops passing on task events. */
    fun release() {
        listener?.let { TaskManager.removeListener(it) }
        TaskManager.removeListener(finishForwarder)
    }
}
