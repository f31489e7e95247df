package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog2.LocationFragment
import app.dialog2.WaypointPickerDialog
import app.waypoint.WaypointInfoFragment
import app.routes.RouteStore
import app.routes.TrackViewModel
import app.routes.WaypointDatabase
import com.miberen.mapapp.lists.BaseItemListActivity
import com.miberen.mapapp.lists.RouteListActivity
import java.time.Duration
import app.geo.GeoUtils
import navigation.NavigationStatus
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
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.Waypoint

/** Guidance: go to a picked waypoint, follow a stored route; pausing a recording from the map's tracking menu. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: TrackingService.TrackingBinder

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        service = prepareMapScreen()
    }

    @After
    fun tearDown() {
        service.stop()
        ActivityRegistry.clearInstance()
        WaypointDatabase.clearInstance()
        RouteStore.clearInstance()
        TrackViewModel.clearInstance()
    }

    /** Presses an entry of the map's options menu (its tracking submenus included) as shown after the last state change. */
    private fun press(map: TeneriffaMapsActivity, id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(map.toolbar.menu.performIdentifierAction(id, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aRecordingPausedFromTheTrackingMenuStoresNoPointsUntilResumed() {
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        service.startTracking()
        val store = TrackViewModel.getOrCreate(app)
        fun points() = store.getTrackPoints(TrackingService.RECORDING_TRACK_ID)?.size ?: 0
        fix(28.1, -16.5)
        assertEquals(1, points())

        // "Toggle pause" in the recording submenu pauses; a fix while paused is not stored.
        press(map, 160906)
        assertEquals(TrackingService.STATE_TRACKING or TrackingService.STATE_RECORDING_PAUSED, service.getFlags())
        fix(28.2, -16.5)
        assertEquals(1, points())
        press(map, 160906)
        fix(28.3, -16.5)
        assertEquals(2, points())
        assertEquals(TrackingService.STATE_TRACKING or TrackingService.STATE_RECORDING, service.getFlags())
    }

    private fun fix(lat: Double, lon: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        simulateFix(lat, lon)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun locateMeCentresOnTheFixAndATapOnTheMarkerOpensTheLocationSheet() {
        val intent = Intent(app, TeneriffaMapsActivity::class.java).putExtra("as_action", "start_locate_me")
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // "locate me" starts once the map has loaded its layer in the background.
        waitFor { map.mapView.tiledMapLayer != null }
        fix(28.2, -16.4)
        assertEquals(28.2, map.mapView.getMapCenter().latitude, 1e-6)
        assertEquals(-16.4, map.mapView.getMapCenter().longitude, 1e-6)

        // The screen draws the marker where the tap lands.
        map.mapView.drawToBitmapAtCenter(Bitmap.createBitmap(map.mapView.width, map.mapView.height, Bitmap.Config.ARGB_8888))
        val x = map.mapView.width / 2f
        val y = map.mapView.height / 2f
        assertTrue(map.onSingleTapConfirmed(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0)))
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as WaypointInfoFragment
        assertEquals("GPS", sheet.requireView().findViewById<TextView>(AppResourceIds.G6).text.toString())

        // a tap on the sheet's head opens the point's waypoint dialog
        sheet.requireView().findViewById<View>(AppResourceIds.m1).tap()
        assertTrue(map.supportFragmentManager.fragments.any { it is LocationFragment })
    }

    @Test
    fun aWaypointPickedFromTheTrackingMenuBecomesTheGoToTarget() {
        WaypointDatabase.getOrCreate(app).addWaypoint(Waypoint("Roque", 28.27, -16.64, 0L))
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()

        // Close closes the picker; opened again, a row picks the target.
        map.toolbar.menu.press("Go to waypoint")
        shadowOf(Looper.getMainLooper()).idle()
        map.supportFragmentManager.fragments.filterIsInstance<WaypointPickerDialog>().single().requireView().pressButton("Close")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(map.supportFragmentManager.fragments.none { it is WaypointPickerDialog })
        map.toolbar.menu.press("Go to waypoint")
        lateinit var list: RecyclerView
        waitFor {
            val picker = map.supportFragmentManager.fragments.filterIsInstance<WaypointPickerDialog>().firstOrNull()
            list = picker?.view?.findViewById(AppResourceIds.recycler_view) ?: return@waitFor false
            list.findViewHolderForAdapterPosition(0) != null
        }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(map.supportFragmentManager.fragments.none { it is WaypointPickerDialog })
        assertTrue(service.getFlags() and TrackingService.STATE_GOTO != 0)
        assertEquals("Roque", service.getTrackName())
        assertEquals(-16.64, service.getLocation()!!.longitude, 1e-9)

        // On the way the target is not reached; at it, arrival is told.
        fix(28.2, -16.64)
        assertEquals(NavigationStatus.OnRoute, service.getNavigationState()!!.status)
        fix(28.27, -16.64)
        assertEquals(NavigationStatus.RouteEndReached, service.getNavigationState()!!.status)
        assertEquals(0.0, service.getNavigationState()!!.remainingDistance, 1.0)

        // The tracking submenu's checked go-to entry ends it.
        press(map, 160910)
        assertEquals(0, service.getFlags())
        assertEquals(null, service.getLocation())
    }

    @Test
    fun aStoredRouteChosenInTheRouteListIsFollowed() {
        val points = listOf(GeoPoint(28.0, -16.5), GeoPoint(28.0, -16.49), GeoPoint(28.0, -16.48))
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), points)
        // The list is opened over the map, which comes back when it closes.
        val mapScreen = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible()
        shadowOf(Looper.getMainLooper()).idle()
        mapScreen.pause()
        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        list.getListViewModel().updateSelection(setOf(id), RouteStore.getInstance(app).getRoute(id))
        shadowOf(Looper.getMainLooper()).idle()

        // "Follow route" in the selection's action bar.
        val mode = actionModeOf(BaseItemListActivity::class.java, list)
        assertTrue(mode.menu.performIdentifierAction(200, 0))
        assertTrue(list.isFinishing)
        assertTrue(service.getFlags() and TrackingService.STATE_ROUTE != 0)
        assertTrue(service.getFlags() and TrackingService.STATE_RECORDING != 0)
        assertEquals(id, service.currentTrackId)
        mapScreen.resume()
        shadowOf(Looper.getMainLooper()).idle()
        val map = mapScreen.get()

        // A fix at the start, then one 5 m beside the middle of the first leg: on the route, snapped onto it, 3/4 to go.
        fix(28.0, -16.5)
        fix(28.00005, -16.495)
        val state = service.getNavigationState()!!
        assertEquals(NavigationStatus.OnRoute, state.status)
        assertEquals(28.0, state.nextLocation!!.latitude, 1e-6)
        val total = GeoUtils.distance(points[0], points[2])
        assertEquals(total * 0.75, state.remainingDistance, 1.0)
        assertEquals(total * 0.25, state.traveledDistance, 1.0)

        // Back on the map: the route and the navigation status panel.
        assertTrue(map.getMapOverlayManager()!!.isOverlayReady(29))
        val panel = map.findViewById<LinearLayout>(AppResourceIds.d6).getChildAt(0)
        assertEquals(View.VISIBLE, panel.visibility)

        // Two fixes 700 m north of the first leg: off the route, panel and state say so.
        fix(28.0063, -16.495)
        fix(28.0063, -16.495)
        assertEquals(NavigationStatus.OffRoute, service.getNavigationState()!!.status)
        assertEquals("Off Route", panel.findViewById<TextView>(AppResourceIds.q4).text.toString())
        // Back on the last leg, 265 m before its end: on the route again, not at its end.
        fix(28.0, -16.485)
        fix(28.0, -16.4827)
        val near = service.getNavigationState()!!
        assertEquals(NavigationStatus.OnRoute, near.status)
        assertEquals(GeoUtils.distance(GeoPoint(28.0, -16.4827), points[2]), near.remainingDistance, 5.0)
        fix(28.0, -16.48)
        val end = service.getNavigationState()!!
        assertEquals(NavigationStatus.RouteEndReached, end.status)
        assertEquals(0.0, end.remainingDistance, 0.0)
        assertEquals(total, end.traveledDistance, 1.0)

        // The tracking submenu's checked route entry (Stop) ends it.
        press(map, 160912)
        assertRouteEnded(map)
    }

    @Test
    fun aRouteStartedFromTheTrackingMenuIsFollowedUntilBackOnTheMap() {
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Coast"), listOf(GeoPoint(28.0, -16.5), GeoPoint(28.0, -16.49)))
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()

        startCachedRoute(map)
        assertEquals(TrackingService.STATE_TRACKING or TrackingService.STATE_ROUTE or TrackingService.STATE_RECORDING, service.getFlags())
        assertEquals(id, service.currentTrackId)
        assertTrue(map.getMapOverlayManager()!!.isOverlayReady(29))

        // Back ends the route, and the map stays.
        assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(map.isFinishing)
        assertRouteEnded(map)

        // "Start cached route" again: Cancel closes the picker, "Route list" opens the list of routes.
        fun picker() = map.supportFragmentManager.fragments.filterIsInstance<app.dialog2.RouteListFragment>().singleOrNull()
        press(map, 160914)
        picker()!!.requireView().pressButton("Cancel")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(picker())
        press(map, 160914)
        picker()!!.requireView().pressButton("Route list")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(picker())
        assertEquals(RouteListActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
    }

    /** "Start cached route" in the tracking menu, then the first route's row. */
    private fun startCachedRoute(map: TeneriffaMapsActivity) {
        press(map, 160914)
        lateinit var list: RecyclerView
        waitFor {
            val dialog = map.supportFragmentManager.fragments.filterIsInstance<app.dialog2.RouteListFragment>().firstOrNull()
            list = dialog?.view?.findViewById(AppResourceIds.recyclerview) ?: return@waitFor false
            list.findViewHolderForAdapterPosition(0) != null
        }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFixBesideARoutePointIsSnappedBackToIt() {
        val points = listOf(GeoPoint(28.0, -16.5), GeoPoint(28.01, -16.5), GeoPoint(28.02, -16.5))
        RouteStore.getInstance(app).insertRoute(RouteInfo("North"), points)
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        startCachedRoute(map)

        // Two fixes at the start, then one 30 m east of the second point: snapped to that point, half the route to go.
        fix(28.0, -16.5)
        fix(28.0, -16.5)
        fix(28.01, -16.4997)
        val state = service.getNavigationState()!!
        assertEquals(NavigationStatus.OnRoute, state.status)
        assertEquals(28.01, state.nextLocation!!.latitude, 1e-6)
        assertEquals(GeoUtils.distance(points[1], points[2]), state.remainingDistance, 1.0)
    }

    /** The route is no longer followed, the recording goes on; route and status panel are off the map. */
    private fun assertRouteEnded(map: TeneriffaMapsActivity) {
        assertEquals(TrackingService.STATE_TRACKING or TrackingService.STATE_RECORDING, service.getFlags())
        assertFalse(map.getMapOverlayManager()!!.isOverlayReady(29))
        assertEquals(0, map.findViewById<LinearLayout>(AppResourceIds.d6).childCount)
    }
}
