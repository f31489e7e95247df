package com.miberen.mapapp.lrt

import tasks.BackgroundTask

/**
 * Where a running task reports to: its progress range and progress go to the [TaskManager]
 * listeners, its end message is kept as the task's result.
 */
class LongRunningTaskService {

    @Volatile
    private var maxProgress = 0L

    @Volatile
    var finishMessage: String? = null
        private set

    fun setProgressMax(task: BackgroundTask, max: Long) {
        maxProgress = max
        TaskManager.notifyProgress(task, 0L, max, task.getTitle(task.getContext()))
    }

    fun updateProgress(task: BackgroundTask, progress: Long, msg: CharSequence) {
        TaskManager.notifyProgress(task, progress, maxProgress, msg.toString())
    }

    /** False until the task reports that it got all done. */
    @Volatile
    var finished = false
        private set

    /** [msgId] names the end state; [finished] is false when tiles are still missing. */
    fun onTaskFinished(task: BackgroundTask, msgId: Int, finished: Boolean) {
        val msg = task.getContext().getString(msgId)
        finishMessage = msg
        this.finished = finished
        if (finished) TaskManager.notifyProgress(task, maxProgress, maxProgress, msg)
    }
}
