/*
 * Tests MeasureHandler's distance and area figures, its saving and reloading through
 * MeasurementManager, and the map's measure mode end to end under Robolectric. The first two tests
 * drive a handler directly. The third starts from the waypoint list's action mode and moves to the
 * map screen. There it taps a point, saves through the name dialog and reopens the stored
 * measurement with an ACTION_VIEW intent. Instances obtained through getInstance or getOrCreate
 * are cleared after each test, so no state carries over.
 */
package com.miberen.mapapp

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import app.dialog2.NameInputDialogFragment
import app.geo.UnitConverter
import app.routes.WaypointDatabase
import com.miberen.mapapp.lists.BaseItemListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import editing.MeasureCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import routes.MeasurementManager
import sensors.GeoPoint
import sensors.Waypoint

@RunWith(RobolectricTestRunner::class)
class MeasureHandlerTest {

    /**
     * Runs after every test. The managers and databases are process-wide instances, so clearing
     * them keeps one test's measurements and waypoints out of the next.
     */
    @After
    fun close() {
        MeasurementManager.clearInstance()
        WaypointDatabase.clearInstance()
        ActivityRegistry.clearInstance()
        app.routes.CacheDownloader.clearInstance()
    }

    // A square of 0.01° at the equator: sides of about 1113 m.
    private val square = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.01), GeoPoint(0.01, 0.01), GeoPoint(0.01, 0.0))

    @Test
    fun measuresTheLineAndTheAreaOfThePointsSet() {
        val handler = MeasureHandler(RuntimeEnvironment.getApplication())
        handler.addPoint(square[0])
        handler.addPoint(square[1])
        // Two points give one side of about 1112 m and no area, since a line encloses nothing.
        assertEquals(1112.0, handler.getDistance(), 2.0)
        assertEquals(0.0, handler.getArea(), 0.0)
        handler.addPoint(square[2])
        handler.addPoint(square[3])
        // The distance follows the open path of three sides, 3 × 1112 m. The area closes the ring
        // back to the first point, about 1113.2² m², within a 1% tolerance.
        assertEquals(3 * 1112.0, handler.getDistance(), 6.0)
        assertEquals(1113.2 * 1113.2, handler.getArea(), 1113.2 * 1113.2 * 0.01)
        // Dropping the fourth corner leaves a right triangle, half the square's area.
        assertTrue(handler.removeLastPoint())
        assertEquals(1113.2 * 1113.2 / 2, handler.getArea(), 1113.2 * 1113.2 * 0.01)
    }

    @Test
    fun aSavedMeasurementIsListedAndLoadsWithItsPoints() {
        val ctx = RuntimeEnvironment.getApplication()
        val first = MeasureHandler(ctx)
        square.forEach { first.addPoint(it) }
        // save returns the id under which the measurement is stored; the next line checks it is
        // listed by its name.
        val id = first.save("field")

        assertEquals(listOf("field"), MeasurementManager.getInstance(ctx).load().map { it.name })
        val shown = MeasureHandler(ctx)
        assertTrue(shown.loadMeasurement(id))
        assertEquals(first.getArea(), shown.getArea(), 1e-6)
        // An id with nothing stored fails to load, and the handler keeps the id it loaded before.
        assertFalse(shown.loadMeasurement(id + 1))
        assertEquals(id, shown.measurementId)
    }

    private fun openMap(intent: Intent): TeneriffaMapsActivity {
        // setup and visible run the lifecycle and attach the window. Idling the main looper then
        // runs work posted during start-up.
        val act = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        return act
    }

    /**
     * Reads the private measureActionMode of the map's touch handler by reflection. The cast fails
     * if no mode is open.
     */
    private fun measureMode(map: TeneriffaMapsActivity) =
        MapTouchHandler::class.java.getDeclaredField("measureActionMode").run { isAccessible = true; get(map.gestureHandler) as ActionMode }

    @Test
    fun twoWaypointsMeasuredOnTheMapAreSavedAndTheStoredMeasurementOpensThere() {
        prepareMapScreen()
        val ctx = RuntimeEnvironment.getApplication()
        val wps = WaypointDatabase.getOrCreate(ctx)
        val harbour = wps.addWaypoint(Waypoint("Harbour", 28.40, -16.30, 0L))
        val summit = wps.addWaypoint(Waypoint("Summit", 28.27, -16.64, 1L))
        // the waypoint list's "measure" for the two selected opens the map on them
        val list = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        // The selection grows in two steps, each call naming the waypoint just added.
        list.getListViewModel().updateSelection(setOf(harbour), wps.getWaypoint(harbour))
        list.getListViewModel().updateSelection(setOf(harbour, summit), wps.getWaypoint(summit))
        val listMode = actionModeOf(BaseItemListActivity::class.java, list)
        listMode.menu.performIdentifierAction(211, 0)
        val map = openMap(shadowOf(list).nextStartedActivity)
        // The map loads the points after start-up, so the test polls until both are in.
        waitFor { map.gestureHandler!!.getMeasureHandler()?.getPoints()?.size == 2 }

        // a tap sets a third point: the mode shows the length and the area closed; save stores it by the name given
        map.gestureHandler!!.onSingleTap(100f, 100f)
        val handler = map.gestureHandler!!.getMeasureHandler()!!
        // The mode's title is the handler's path length, formatted with the map as context.
        assertEquals(UnitConverter.formatDistance(handler.getDistance(), null).formatWithValue(map), measureMode(map).title)
        assertNotNull(measureMode(map).subtitle)
        measureMode(map).menu.performIdentifierAction(MeasureCallback.ACTION_SAVE, 0)
        // The name dialog is a fragment shown through the fragment manager, so the test waits for
        // it before entering the name.
        waitFor { map.supportFragmentManager.fragments.any { it is NameInputDialogFragment } }
        val dialog = map.supportFragmentManager.fragments.filterIsInstance<NameInputDialogFragment>().single().dialog as android.app.AlertDialog
        dialog.findViewById<EditText>(R.id.et_name).setText("coast")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also checks that exactly one measurement was stored.
        val stored = MeasurementManager.getInstance(ctx).load().single()
        assertEquals("coast", stored.name)

        // the stored measurement opened on the map (the measurements list's "view") shows its figures there
        val again = openMap(Intent(ctx, TeneriffaMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "measurement").putExtra("measure_info_id", stored.id))
        // Three points: the two waypoints plus the tapped one.
        waitFor { again.gestureHandler!!.getMeasureHandler()?.getPoints()?.size == 3 }
        assertNotNull(measureMode(again).subtitle)
        // Polled because the map fits its view only after loading. Both waypoints must lie inside
        // the visible box.
        waitFor { again.mapView.getBoundingBox().let { it.contains(28.40, -16.30) && it.contains(28.27, -16.64) } }
    }
}
