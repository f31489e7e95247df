/*
 * Runs SystemCheckActivity on a device without internet and reads its result grid row by row:
 * titles, status texts, colours and the stored all-passed flag. It then checks what a tap on a
 * failed row opens, the options menu actions, and a permission result that carries no answers. The
 * second test drives an AbstractMapTask directly. Its outcome lambda is swapped between runs, so
 * one task covers both a thrown exception and a warning.
 */
package com.miberen.mapapp

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import app.dialog2.ConfirmDialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SystemCheckTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = ActivityRegistry.clearInstance()

    @Test
    fun runsTheChecksShowsEachResultAndAFailedOneOpensItsFix() {
        // The device is offline, so the map-service and time-server checks are left out.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Capabilities with nothing added, so the active network has no internet and the network
        // check fails.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        val act = Robolectric.buildActivity(SystemCheckActivity::class.java).setup().get()
        // The pass flag is written once the run has finished, so waiting for the key to exist,
        // whatever its value, waits for all the checks.
        waitFor { prefs.contains("all_syschecks_passed") }

        val grid = act.findViewById<GridView>(android.R.id.list)
        // Passing a null convertView makes the adapter build a new row on each call, which is then
        // read without being attached.
        fun row(i: Int) = grid.adapter.getView(i, null, grid)
        fun texts(i: Int) = row(i).let { r ->
            r.findViewById<TextView>(R.id.l8).text.toString() to r.findViewById<TextView>(R.id.L9).text.toString()
        }
        // network, storage root, block size, location, background location, battery,
        // ads provider, notifications (SDK 35), cities
        assertEquals(9, grid.adapter.count)
        val root = AppStorageHelper.getStorageRoot(app)
        // Row 1 shows the storage root's absolute path as its status.
        assertEquals(app.getString(R.string.o4) to root.absolutePath, texts(1))
        assertEquals(SystemCheckActivity.okColor, row(1).findViewById<TextView>(R.id.l8).currentTextColor)
        val (network, why) = texts(0)
        // A failed check's title has the form "name : failed!", the same form the task test below
        // expects.
        assertEquals(app.getString(R.string.V) + " : " + app.getString(R.string.failed) + "!", network)
        assertEquals(app.getString(R.string.Y), why)
        assertEquals(SystemCheckActivity.errorColor, row(0).findViewById<TextView>(R.id.l8).currentTextColor)
        // The default of true means a missing flag would also fail this check.
        assertFalse(prefs.getBoolean("all_syschecks_passed", true))

        // Tapping the failed network check opens the network settings.
        grid.performItemClick(null, 0, 0)
        // A tap on the failed network row starts the system wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(act).nextStartedActivity.action)

        // The menu: the report, the storage speed test, the checks run again.
        val menu = optionsMenu(act)
        menu.press("Report")
        // The report is assembled in the background; the test waits for a ConfirmDialog whose
        // "msg" argument is non-empty.
        waitFor { act.supportFragmentManager.fragments.any { it is ConfirmDialog && it.requireArguments().getString("msg")!!.isNotEmpty() } }
        menu.press("Storage speed test")
        assertEquals(SDCardSpeedTestFragmentActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        val firstRun = grid.adapter
        menu.press("Run the checks again")
        // Running the checks again installs a new adapter instance and still shows nine rows.
        assertNotSame(firstRun, grid.adapter)
        assertEquals(9, grid.adapter.count)

        // A cancelled or interrupted background location request delivers empty results and opens nothing.
        act.onRequestPermissionsResult(47156, arrayOf(), IntArray(0))
        // With empty permissions and empty results for this request code, no activity may be
        // started.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun aTaskThatThrowsFailsWithItsErrorAndAWarningCountsAsPassed() {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A var captured by runTask, so the same task object can be run again with a different
        // result.
        var outcome: () -> MapTask.TaskResult = { throw IOException("disk gone") }
        val task = object : AbstractMapTask(app, MapTask.TaskMessage("Disk")) {
            override fun runTask(ctx: FragmentActivity, cacheRootDir: File) = outcome()
        }
        val inProgress = app.getString(R.string.in_progress)
        // Before execute, the title carries the in-progress suffix.
        assertEquals("Disk : $inProgress", task.getTitle(app))

        // execute catches the IOException and returns Error. The status text then shows the
        // exception's message after the error label.
        assertEquals(MapTask.TaskResult.Error, task.execute(act, app.filesDir))
        assertEquals("Disk : " + app.getString(R.string.failed) + "!", task.getTitle(app))
        assertEquals(app.getString(R.string.error) + ": disk gone", task.getStatusText(app))

        outcome = { MapTask.TaskResult.Warn }
        assertEquals(MapTask.TaskResult.Warn, task.execute(act, app.filesDir))
        // Warn counts as a success, and the title loses any suffix.
        assertTrue(task.isSucceeded())
        assertEquals("Disk", task.getTitle(app))
    }
}
