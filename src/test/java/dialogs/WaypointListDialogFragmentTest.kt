/*
 * Tests that WaypointListDialogFragment, opened with "show_folders" and a waypoint id, lists "Top
 * level" first and then the folders. Picking a row moves the waypoint: a folder row sets its
 * parentId to that folder's id, and the top row sets it to -1.
 */
package dialogs

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import app.routes.WaypointDatabase
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sensors.Waypoint

@RunWith(RobolectricTestRunner::class)
class WaypointListDialogFragmentTest {

    @After
    fun close() = WaypointDatabase.clearInstance()


    @Test
    fun pickingAFolderMovesTheWaypointAndTopLevelMovesItOut() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val db = WaypointDatabase.getOrCreate(host)
        // Marking the waypoint as a folder is what makes it appear as a row in the dialog.
        val folder = Waypoint("Hikes", 0.0, 0.0, 0L).apply { isFolder = true }
        val folderId = db.addWaypoint(folder)
        val wpId = db.addWaypoint(Waypoint("Summit", 28.27, -16.64, 0L))

        // A new dialog is shown for each pick. The main looper is idled once so the fragment is
        // shown, and again after the click so the move is saved before the caller reads the
        // database.
        fun pick(which: Int) {
            DialogHelper.showDialog(host, WaypointListDialogFragment().apply {
                arguments = Bundle().apply { putBoolean("show_folders", true); putLong("wpId", wpId) }
            })
            shadowOf(Looper.getMainLooper()).idle()
            // The fragment builds an androidx AlertDialog, so the latest dialog is cast to that
            // type to reach its listView.
            val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
            assertEquals(listOf("Top level", "Hikes"), (0 until list.count).map { list.getItemAtPosition(it).toString() })
            // The click goes to the list itself, with the row index as both position and id.
            list.performItemClick(list, which, which.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }

        pick(1)
        assertEquals(folderId, db.getWaypoint(wpId)!!.parentId)
        pick(0)
        assertEquals(-1L, db.getWaypoint(wpId)!!.parentId)
    }
}
