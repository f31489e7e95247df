/*
 * Follows one download through TaskManager listener callbacks while the dialog is started,
 * matching events by the request's URL, which is also the task id. The bar runs from 0 to 1000. If
 * the download ended while no listener was registered, onStart replays its stored outcome.
 */
package com.miberen.mapapp.download

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.lrt.TaskManager
import tasks.BackgroundTask

/**
 * Shows the progress of the file download "arequest" (a [DownloadRequest] given to
 * [DownloadManager]); its button cancels the download. When the download has ended the dialog
 * closes, and with "finish_act_on_dl_finish" a complete download also finishes the activity; a
 * failed one leaves its message shown.
 */
class DownloadProgressFragment : DialogFragment(), TaskManager.TaskListener {

    private lateinit var request: DownloadRequest
    private var tvMsg: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Without the "arequest" argument the !! throws when the dialog is created.
        request = BundleCompat.getParcelable(args, "arequest", DownloadRequest::class.java)!!
        val ctx = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val tv = TextView(ctx).apply { text = request.url }
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        tvMsg = tv
        progressBar = bar
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(tv)
            addView(bar)
        }
        return AlertDialog.Builder(ctx)
            .setTitle(request.name.ifEmpty { request.targetUri.lastPathSegment })
            .setView(content)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                DownloadManager.instance(ctx).taskFor(request)?.cancel()
            }
            .create()
    }

    override fun onStart() {
        super.onStart()
        TaskManager.addListener(this)
        // the download may have ended before the dialog was shown
        DownloadManager.instance(requireContext()).taskFor(request)?.takeIf { it.isOver }?.let {
            onEnd(it.outcome)
        }
    }

    override fun onStop() {
        TaskManager.removeListener(this)
        super.onStop()
    }

    override fun onTaskStarted(task: BackgroundTask) {}

    override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {
        if (taskID != request.url) return
        progressBar?.let { bar ->
            bar.isIndeterminate = maxProgress <= 0
            if (maxProgress > 0) bar.progress = (curProgress * 1000 / maxProgress).toInt()
        }
    }

    override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) {
        // A successful finish passes null, so onEnd closes the dialog; an error passes its
        // message.
        if (taskId == request.url) onEnd(if (isError) msg else null)
    }

    private fun onEnd(error: String?) {
        if (error != null) {
            tvMsg?.text = error
            // On error the dialog stays open with the message in place of the URL.
            progressBar?.progress = 0
            return
        }
        val finishActivity = requireArguments().getBoolean("finish_act_on_dl_finish", false)
        // The activity is read before dismissing, since after the dismissal it may no longer be
        // reachable through the fragment.
        val act = activity
        dismissAllowingStateLoss()
        if (finishActivity) act?.finish()
    }
}
