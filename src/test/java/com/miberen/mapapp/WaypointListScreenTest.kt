/*
 * Drives the waypoint list screens under Robolectric against the shared WaypointDatabase: opening
 * a folder and leaving it with back, the actions on a selection, making a folder from the menu,
 * and moving waypoints into a picked folder. Lists load in the background, so each test polls the
 * main looper with idleUntil until the rows or dialogs it expects appear. setUp and tearDown clear
 * the shared singletons around each test and host the tracking service the screens bind to.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import app.dialog2.FolderSelectDialog
import app.dialog2.NameInputDialogFragment
import app.routes.WaypointDatabase
import com.miberen.mapapp.lists.BaseItemListActivity
import com.miberen.mapapp.lists.ListActionModeCallback
import com.miberen.mapapp.lists.WaypointListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.Waypoint

/** The waypoint lists: a folder opens on a click and back leaves it; a picked folder takes the checked waypoints. */
@RunWith(RobolectricTestRunner::class)
class WaypointListScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use calls getOrCreate and picks up an instance
     * created after clearInstance.
     */
    private val db get() = WaypointDatabase.getOrCreate(app)

    @Before
    fun setUp() {
        installPlayStore()
        // The registry is cleared before each test as well as after it.
        ActivityRegistry.clearInstance()
        // The screens bind the tracking service; Robolectric connects a bind only to a service set up here.
        hostTrackingService()
    }

    @After
    fun tearDown() {
        WaypointDatabase.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Lists each adapter item's string; with no adapter yet the count is 0 and the result is
     * empty.
     */
    private fun rows(list: ListView) = (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }

    /** The lists load off the main thread: runs the main looper until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // Ten-second deadline; when it passes the method returns anyway, and the assertion that
        // follows reports the failure.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > until) return
            // Sleeping lets the background loading make progress between idles.
            Thread.sleep(50)
        }
    }

    @Test
    fun aFolderOpensOnAClickAndBackLeavesIt() {
        // A folder holding Summit, and Harbour at the top level, so the top level shows two rows:
        // Walks and Harbour.
        val folderId = db.addWaypoint(Waypoint("Walks", 0.0, 0.0, 0L).apply { isFolder = true })
        db.addWaypoint(Waypoint("Summit", 28.27, -16.64, 1L).apply { parentId = folderId })
        db.addWaypoint(Waypoint("Harbour", 28.4, -16.3, 2L))
        val act = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().visible().get()
        val list = (act.supportFragmentManager.findFragmentByTag("frg") as WaypointListFragment).listView()
        idleUntil { rows(list).size == 2 }
        assertEquals(setOf("Walks", "Harbour"), rows(list).toSet())

        val pos = rows(list).indexOf("Walks")
        // The click carries the folder's id as the item id.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, folderId)
        idleUntil { rows(list) == listOf("Summit") }
        assertEquals(listOf("Summit"), rows(list))

        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press returns to the top level and leaves the activity open; the second,
        // already at the top level, finishes it.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        idleUntil { rows(list).size == 2 }
        assertEquals(setOf("Walks", "Harbour"), rows(list).toSet())
        assertFalse(act.isFinishing)
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(act.isFinishing)
    }

    @Test
    fun theSelectionsActionsOpenWhatTheirLabelsSayAndTheMenuClearsIt() {
        val wpId = db.addWaypoint(Waypoint("Harbour", 28.4, -16.3, 2L))
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().visible().get()
        // Setting a selection is what gives the activity an action mode to press.
        act.getListViewModel().updateSelection(setOf(wpId), db.getWaypoint(wpId))
        shadowOf(Looper.getMainLooper()).idle()
        // "Open in native map" and "External navigation" act on the listed waypoint, which loads in the background.
        idleUntil { act.getListViewModel().itemsLiveData.value?.size == 1 }
        // actionMode is private in BaseItemListActivity, so it is read by reflection.
        val modeField = BaseItemListActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }
        val mode = modeField.get(act) as ActionMode
        // nextStartedActivity consumes each started intent, so every check sees the one started by
        // the press just before it.
        fun opened() = shadowOf(act).nextStartedActivity

        mode.menu.press("Open")
        assertEquals(EditWaypointActivity::class.java.name, opened().component!!.className)
        mode.menu.press("Open in native map")
        // Shown on a map as a geo: URI.
        assertEquals("geo", opened().data!!.scheme)
        mode.menu.press("External navigation")
        // Navigation goes out as a google.navigation: URI.
        assertEquals("google.navigation", opened().data!!.scheme)

        optionsMenu(act).press("Clear selection")
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing the selection ends the action mode, so the field reads null.
        assertNull(modeField.get(act))
    }

    @Test
    fun aFolderMadeFromTheMenuTakesTheWaypointPickedForIt() {
        val wpId = db.addWaypoint(Waypoint("Harbour", 28.4, -16.3, 2L))
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().visible().get()
        shadowOf(act).clickMenuItem(129)
        // Waits for the name dialog to appear before reading it.
        idleUntil { act.supportFragmentManager.fragments.any { it is NameInputDialogFragment } }
        val nameDialog = act.supportFragmentManager.fragments.filterIsInstance<NameInputDialogFragment>().single()
        (nameDialog.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { db.getFolders().isNotEmpty() }
        val folder = db.getFolders().single()
        assertEquals(app.getString(R.string.new_folder), folder.name)

        // "Select folder" of the selection's actions: the folder opened in the picker and selected takes it
        act.getListViewModel().updateSelection(setOf(wpId), db.getWaypoint(wpId))
        val mode = actionModeOf(BaseItemListActivity::class.java, act)
        mode.menu.performIdentifierAction(ListActionModeCallback.MENU_ID_PICK_FOLDER, 0)
        idleUntil { act.supportFragmentManager.fragments.any { it is FolderSelectDialog } }
        val picker = act.supportFragmentManager.fragments.filterIsInstance<FolderSelectDialog>().single().requireView()
        val folders = picker.findViewById<ListView>(android.R.id.list)
        // Finds the new folder's row by id rather than by position, since the picker may list
        // other rows.
        val pos = (0 until folders.adapter.count).first { (folders.adapter.getItem(it) as sensors.WaypointItem).id == folder.id }
        // A null view is passed; only the position and id are used.
        folders.performItemClick(null, pos, folder.id)
        picker.pressButton("Select")
        // The waypoint's parentId now points to the picked folder.
        assertEquals(folder.id, db.getWaypoint(wpId)!!.parentId)
    }

    @Test
    fun theFolderPickerOpenedOnAFolderShowsThatFolder() {
        val folderId = db.addWaypoint(Waypoint("Walks", 0.0, 0.0, 0L).apply { isFolder = true })
        db.addWaypoint(Waypoint("Summit", 28.27, -16.64, 1L).apply { parentId = folderId })
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().visible().get()
        // The "folderId" argument opens the picker inside that folder, so its only row is Summit.
        val dlg = FolderSelectDialog().apply { arguments = android.os.Bundle().apply { putLong("folderId", folderId) } }
        dlg.show(act.supportFragmentManager, null)
        idleUntil { dlg.view != null }
        assertEquals(listOf("Summit"), rows(dlg.requireView().findViewById(android.R.id.list)))
    }

    @Test
    fun theFolderPickedTakesTheCheckedWaypointsNotTheFolderItself() {
        val folderId = db.addWaypoint(Waypoint("Walks", 0.0, 0.0, 0L).apply { isFolder = true })
        val wpId = db.addWaypoint(Waypoint("Harbour", 28.4, -16.3, 2L))
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        act.getListViewModel().updateSelection(setOf(wpId), db.getWaypoint(wpId))

        // Called directly with the folder's id: the checked waypoint moves into the folder, and
        // the folder's own parentId stays -1.
        act.onFolderSelected(folderId)
        assertEquals(folderId, db.getWaypoint(wpId)!!.parentId)
        assertEquals(-1L, db.getWaypoint(folderId)!!.parentId)
    }
}
