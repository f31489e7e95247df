package com.miberen.mapapp.lrt

import android.app.Activity
import android.os.Handler
import android.os.Looper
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
        fun onTaskFinished() {}
    }

    /** A screen that shows the current task: asked to take it up once the controller is made. */
    interface Callback {
        fun onTaskRequested()
    }

    /**
     * For a download screen: [downloadListener] hears the task events, and [callback] is asked,
     * on the main thread, to take up the task running now.
     */
    constructor(activity: Activity, downloadListener: TaskManager.DownloadListener, callback: Callback) :
            this(activity, DownloadEvents(downloadListener)) {
        Handler(Looper.getMainLooper()).post { callback.onTaskRequested() }
    }

    /** Passes the task events on in the form of a [TaskManager.DownloadListener]. */
    private class DownloadEvents(private val target: TaskManager.DownloadListener) : TaskManager.TaskListener {
        private var started: BackgroundTask? = TaskManager.currentTask

        override fun onTaskStarted(task: BackgroundTask) {
            started = task
            target.onTaskChanged(task)
        }

        override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {
            target.onDownloadProgress(taskID, curProgress, maxProgress, prgMsg)
        }

        override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) {
            // a task that reports its end through its service tells whether it got all done
            val complete = (started as? task.BackgroundTask)?.getService()?.finished ?: true
            target.onDownloadFinished(taskId, msg, !isError && complete)
        }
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
