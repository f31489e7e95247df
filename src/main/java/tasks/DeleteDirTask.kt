package tasks

import android.content.Context
import com.miberen.mapapp.R
import java.io.File

/**
 * Deletes a folder with everything in it, deepest entries first, reporting the files deleted so
 * far. [taskId] names the task for its listeners.
 */
class DeleteDirTask(context: Context, private val taskId: String, private val dir: File) : BackgroundTask(context) {

    override fun getTaskId(): String = taskId

    override fun doWork(): String {
        val entries = dir.walkBottomUp().toList()
        val total = entries.count { it.isFile }.toLong()
        var deleted = 0L
        for (f in entries) {
            if (wasCancelled()) break
            val isFile = f.isFile
            if (f.delete() && isFile) {
                deleted++
                if (deleted % 100 == 0L) publishProgress(deleted, total, dir.name)
            }
        }
        return getContext().getString(R.string.screens_files_deleted, deleted)
    }
}
