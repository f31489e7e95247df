/*
 * Builds a folder holding two waypoints plus one loose waypoint, then drives
 * WaypointListViewModel.updateSelection with the checked ids and the waypoint just toggled. The
 * test expects a checked folder to stay the only selected id after the loose waypoint is added,
 * with three descendant ids and a matching summary. An empty selection must clear both.
 */
package com.miberen.mapapp.lists

import app.routes.WaypointDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.Waypoint

/** The waypoint list's selection: a checked folder stands for the waypoints in it. */
@RunWith(RobolectricTestRunner::class)
class ItemListSelectionTest {

    /**
     * Drops the database singleton, so the next test starts with no waypoints.
     */
    @After
    fun close() = WaypointDatabase.clearInstance()


    @Test
    fun checkingAFolderSelectsItsWaypointsAndUncheckingAllClears() {
        val app = RuntimeEnvironment.getApplication()
        val db = WaypointDatabase.getOrCreate(app)
        // addWaypoint returns the new id, which the next two waypoints use as parentId.
        val folderId = db.addWaypoint(Waypoint("Walks", 0.0, 0.0, 0L).apply { isFolder = true })
        db.addWaypoint(Waypoint("a", 28.0, -16.0, 1L).apply { parentId = folderId })
        db.addWaypoint(Waypoint("b", 28.1, -16.1, 2L).apply { parentId = folderId })
        val loose = db.addWaypoint(Waypoint("c", 28.2, -16.2, 3L))
        val vm = WaypointListViewModel(app)

        vm.updateSelection(setOf(folderId), db.getWaypoint(folderId))
        // The test expects the loose waypoint not to be kept in selectedIds while the folder is
        // checked.
        vm.updateSelection(setOf(folderId, loose), db.getWaypoint(loose))
        assertEquals(setOf(folderId), vm.selectedIds)
        assertEquals(3, vm.descendantIds.size)
        assertEquals("3 waypoints selected", vm.selectionSummary.value)

        // An empty set with no toggled waypoint must leave no descendants and a null summary.
        vm.updateSelection(emptySet(), null)
        assertEquals(0, vm.descendantIds.size)
        assertNull(vm.selectionSummary.value)
    }
}
