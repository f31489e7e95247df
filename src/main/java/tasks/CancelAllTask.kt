package tasks

import android.content.Context
import com.miberen.mapapp.R

/**
 * A task that only takes time, for trying out the progress display of the cached-maps list: it
 * runs [rounds] rounds of [steps] steps, each lasting [stepMillis] ms, reports its progress after
 * every step and stops early when cancelled.
 */
class CancelAllTask @JvmOverloads constructor(
    context: Context,
    private val rounds: Int = 3,
    private val steps: Int = 20,
    private val stepMillis: Int = 500
) : BackgroundTask(context) {

    override fun getTaskId(): String = TASK_ID

    override fun doWork(): String {
        val total = rounds.toLong() * steps
        var done = 0L
        while (done < total && !wasCancelled()) {
            Thread.sleep(stepMillis.toLong())
            done++
            publishProgress(done, total, getContext().getString(R.string.downloads_steps_done, done, total))
        }
        return getContext().getString(R.string.downloads_steps_done, done, total)
    }

    companion object {
        /** The id the cached-maps list shows progress for. */
        const val TASK_ID = "com.miberen.mapapp.lrt.FakeTask"
    }
}
