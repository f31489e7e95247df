/*
 * Seeds a store, opens ShapeGridViewFragmentActivity, waits for the list to fill, then drives the
 * selection action mode to check the map intent, renaming and deleting. For the vector shapes,
 * files are written into the shapes directory. For measurements, a row is inserted into
 * MeasurementManager. Loading runs off the main thread, so each check polls with waitFor, which
 * idles the main looper between tries. setUp and close clear the singletons around every test so
 * that no store or registry carries over from one test to the next.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.routes.ShapesManager
import app.shapes.list.ShapeListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import routes.MeasurementManager
import sensors.GeoPoint
import java.io.File

/** The shapes screen: its two lists, the vector shapes and the stored measurements, each read from its store. */
@RunWith(RobolectricTestRunner::class)
class ShapesScreenTest {
    /**
     * The Robolectric application, which the storage helper and the store singletons are given.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Makes the billing bind intent resolve, and drops any ActivityRegistry an earlier test
        // built.
        installPlayStore()
        ActivityRegistry.clearInstance()
    }

    @After
    fun close() {
        // Clearing the shared stores makes the next test open them again instead of seeing this
        // test's files and rows.
        ShapesManager.clearInstance()
        MeasurementManager.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * setup() takes the activity through create, start and resume, and visible() attaches its
     * window, so the lists lay out real children.
     */
    private fun open() = Robolectric.buildActivity(ShapeGridViewFragmentActivity::class.java).setup().visible().get()

    @Test
    fun shapesAreListedShownOnTheMapAndDeleted() {
        val dir = AppStorageHelper.getShapesDir(app)
        // The list shows file names without their extension, so "peaks.geojson" and "trail.kml"
        // become "peaks" and "trail", in that order.
        File(dir, "peaks.geojson").writeText("""{"type":"Feature","geometry":{"type":"Point","coordinates":[-16.6,28.3]}}""")
        val trail = File(dir, "trail.kml").apply { writeText("<kml/>") }

        val act = open()
        val frag = act.supportFragmentManager.findFragmentByTag("SHAPES") as ShapeListFragment
        val list = frag.listView()
        // The adapter can be null until the fragment has loaded, and the safe call keeps the wait
        // polling instead of throwing.
        waitFor { list.adapter?.count == 2 }
        assertEquals(listOf("peaks", "trail"), (0 until 2).map { (list.adapter.getItem(it) as ShapeItem).name })

        // view on the map: the map screen is asked for the shape
        select(list, 0)
        // Item id 1 of the shapes action mode is the view action.
        actionMode(frag).menu.performIdentifierAction(1, 0)
        // nextStartedActivity hands back, and removes, the intent the screen started.
        val view = shadowOf(act).nextStartedActivity
        assertEquals("com.miberen.view.vector_fts", view.getStringExtra("com.miberen.view.what"))
        // The -1 default makes the check fail if the shape id extra is missing.
        assertEquals((list.adapter.getItem(0) as ShapeItem).id, view.getLongExtra("shapeId", -1))
        // the map draws it on its shapes overlay
        prepareMapScreen()
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, view).setup().visible().get()
        // Overlay manager 0 and overlay index 27 are taken as they stand, and the wait lasts until
        // that overlay holds an object; a null overlay keeps it waiting.
        waitFor { (map.getOverlayManager(0)!!.getOverlay(27) as app.waypoints.GeoObjectOverlay?)?.objects?.isEmpty == false }

        // delete the second
        select(list, 0)
        // Only "trail" may be removed, as the checks below require, so row 1 must end up as the
        // sole selection when delete is fired.
        select(list, 1)
        // Item id 2 deletes, and here it does so without the confirmation the measurements list
        // asks for.
        actionMode(frag).menu.performIdentifierAction(2, 0)
        waitFor { list.adapter.count == 1 }
        // Deleting a shape also removes its file from disk.
        assertFalse(trail.exists())
        // With both filters null, the search returns every stored shape.
        assertEquals(listOf("peaks"), ShapesManager.getInstance(app).searchShapes(null, null).map { it.name })
    }

    @Test
    fun aStoredMeasurementIsListedViewedAndDeleted() {
        val store = MeasurementManager.getInstance(app)
        // insert returns the row id, which the view intent must carry later as "measure_info_id".
        val walk = store.insert("walk", listOf(GeoPoint(28.1, -16.5), GeoPoint(28.2, -16.4)))
        val act = open()
        ((act.findViewById<android.view.ViewGroup>(R.id.content_frame).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as RadioGroup)
            .getChildAt(GridFragmentType.MEASUREMENTS.ordinal).performClick()
        // The radio button at the MEASUREMENTS ordinal swaps in the measurements fragment
        // asynchronously, so the test waits until its view exists.
        waitFor { act.supportFragmentManager.findFragmentByTag("MEASUREMENTS")?.view != null }
        val frag = act.supportFragmentManager.findFragmentByTag("MEASUREMENTS") as StoredMeasurementsFragment
        val rows = frag.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The RecyclerView gets its child only after the adapter receives the loaded row.
        waitFor { rows.childCount == 1 }
        assertEquals("walk", rows.getChildAt(0).findViewById<TextView>(R.id.nameView).text.toString())

        // a click selects the row; "view" opens the map on it
        rows.getChildAt(0).performClick()
        // A fresh ActionModeCallback is built and given a null mode, and menu id 1 is the view
        // action.
        frag.ActionModeCallback().onActionItemClicked(null, RoboMenuItem(1))
        val view = shadowOf(act).nextStartedActivity
        assertEquals("measurement", view.getStringExtra("com.miberen.view.what"))
        assertEquals(walk, view.getLongExtra("measure_info_id", -1))

        // the rename dialog's answer renames it in the store and the list
        frag.onNameResult(3, "coast walk", longArrayOf(walk), null)
        // The wait covers the row being rebound with the new name, not only its presence.
        waitFor { rows.childCount == 1 && rows.getChildAt(0).findViewById<TextView>(R.id.nameView).text.toString() == "coast walk" }
        assertEquals("coast walk", store.getMeasurement(walk)!!.name)

        // "delete" asks first, then removes it from the list and the store
        rows.getChildAt(0).performClick()
        // Delete first shows a confirmation DialogFragment tagged "dialog" and removes nothing
        // until it is answered.
        frag.ActionModeCallback().onActionItemClicked(null, RoboMenuItem(2))
        waitFor { act.supportFragmentManager.findFragmentByTag("dialog") != null }
        // The fragment's dialog is a platform android.app.AlertDialog, which is why that
        // AlertDialog is the one imported.
        val dlg = (act.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rows.adapter!!.itemCount == 0 }
        assertEquals(emptyList<String>(), store.load().map { it.name })
        // Once no rows remain, the empty view is shown.
        assertEquals(android.view.View.VISIBLE, frag.requireView().findViewById<TextView>(R.id.emptyView).visibility)
    }

    /**
     * Calls the long-click listener directly with a null view and id 0, which starts the selection
     * action mode or adds the row to it.
     */
    private fun select(list: ListView, position: Int) {
        list.onItemLongClickListener.onItemLongClick(list, null, position, 0)
    }

    /**
     * actionModeOf is given AbstractSelectableListFragment as the declaring class and returns the
     * fragment's current action mode.
     */
    private fun actionMode(frag: ShapeListFragment): ActionMode =
        actionModeOf(AbstractSelectableListFragment::class.java, frag)
}
