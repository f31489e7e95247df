package com.miberen.mapapp.lrt

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import tasks.BackgroundTask

/**
 * Shows the progress of the background task named by the "task.id" argument: its title
 * ("task.title"), its last message ("task.msg", then each progress message) and a progress bar
 * (indeterminate when "task.intermediate" is set). The "action_bt_txt" button opens the task's
 * pending intent, if it has one. The host removes the dialog when the task has finished.
 */
class TaskProgressFragment : DialogFragment(), TaskManager.TaskListener {

    private lateinit var taskId: String
    private var tvMsg: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        taskId = args.getString("task.id", "")
        val ctx = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val tv = TextView(ctx).apply { text = args.getString("task.msg") }
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = args.getBoolean("task.intermediate", false)
        }
        tvMsg = tv
        progressBar = bar
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(tv)
            addView(bar)
        }
        val builder = AlertDialog.Builder(ctx)
            .setTitle(args.getString("task.title"))
            .setView(content)
        args.getString("action_bt_txt")?.let { label ->
            builder.setPositiveButton(label) { _, _ ->
                TaskManager.currentTask?.takeIf { it.getTaskId() == taskId }?.getPendingIntent()?.send()
            }
        }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        TaskManager.addListener(this)
    }

    override fun onStop() {
        TaskManager.removeListener(this)
        super.onStop()
    }

    override fun onTaskStarted(task: BackgroundTask) {}

    override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {
        if (taskID != taskId) return
        tvMsg?.text = prgMsg
        progressBar?.let { bar ->
            if (!bar.isIndeterminate && maxProgress > 0) {
                bar.max = 1000
                bar.progress = (curProgress * 1000 / maxProgress).toInt()
            }
        }
    }

    override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) {
        if (taskId == this.taskId) tvMsg?.text = msg
    }
}
