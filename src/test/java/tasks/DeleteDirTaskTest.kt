/*
 * Tests that DeleteDirTask, started through DownloadController, deletes a tile folder in the
 * background and reports start and finish to the controller's listener. After release(), the same
 * task runs again but the listener receives nothing more. The wait loop idles the main looper
 * between checks so that posted callbacks can arrive.
 */
package tasks

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.lrt.DownloadController
import com.miberen.mapapp.lrt.TaskManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeleteDirTaskTest {

    @Test
    fun deletingACacheFolderRunsInTheBackgroundAndReportsToTheScreenUntilReleased() {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dir = File(act.cacheDir, "tiles/osm").apply { mkdirs() }
        // Three subfolders with one file each, which is why the finish message reads "3 files
        // deleted".
        for (z in 1..3) File(dir, "$z").apply { mkdirs(); File(this, "0_0.png").writeText("t") }

        val events = mutableListOf<String>()
        val listener = object : TaskManager.TaskListener {
            override fun onTaskStarted(task: BackgroundTask) { events += "started ${task.getTaskId()}" }
            override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {}
            override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) { events += "finished $taskId $msg $isError" }
        }
        // The controller passes task events on to this listener until it is released.
        val controller = DownloadController(act, listener, null)

        // The task is over once the manager is free and the screen has had the events it expects
        // (the finish is posted just after the manager is freed).
        fun runToEnd(task: BackgroundTask, expected: Int) {
            controller.startTask(act, act.supportFragmentManager, task, false)
            val end = System.currentTimeMillis() + 5000
            // Gives up after 5 s. Idling inside the loop delivers the finish event, which is
            // posted only after currentTask has cleared.
            while ((TaskManager.currentTask != null || events.size < expected) && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        runToEnd(DeleteDirTask(act, "del.osm", dir), 2)
        assertFalse(dir.exists())
        assertEquals(listOf("started del.osm", "finished del.osm 3 files deleted false"), events)

        controller.release()
        // By now the folder is already gone, and events already holds 2, so this wait ends as soon
        // as the manager is free.
        runToEnd(DeleteDirTask(act, "del.osm", dir), 2)
        // One more idle delivers any callback posted after the loop ended, so a late event to the
        // released controller would still be counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events.size)
    }
}
