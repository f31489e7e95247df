/*
 * Drives the main map screen: where it opens, tiles fetched from a local tile server, touch
 * gestures, the sheets for routes, tracks, waypoints and map points, both drawers, live recording
 * data and lifecycle races. setUp prepares the map screen and keeps the tracking binder it
 * returns; the recording test replaces it with the binder of a hosted service. Each test opens the
 * map with an intent and drains the main looper. Most tests then poll with waitFor, because
 * layers, sheets and overlays load in the background. Overlays are read by fixed index from
 * overlay manager 0.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.Gravity
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.views.LabelView
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import app.dialog2.EnterNameDialog
import app.dialog2.MultiChoiceDialog
import app.dialog2.ExportDialogFragment
import app.dialog2.TrackOptionsFragment
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import app.waypoint.TrackInfoFragment
import app.waypoint.WaypointFragment
import app.waypoints.WaypointOverlay
import android.net.Uri
import android.os.Bundle
import app.waypoint.RouteDetailsFragment
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import sensors.Waypoint
import java.time.Duration
import kotlin.reflect.KClass
import android.os.Looper
import app.routes.RouteStore
import app.waypoints.CircleOverlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.ScreenPoint
import tileserver.TileServer
import java.io.File

/** The map screen: where it opens (marked), and a stored route drawn on it. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * lateinit because it is set in setUp; the recording test assigns the binder from
     * hostTrackingService so that startTracking and the fixes reach the same binder the assertions
     * read.
     */
    private lateinit var tracking: TrackingService.TrackingBinder

    @Before
    fun setUp() {
        tracking = prepareMapScreen()
    }

    @After
    fun tearDown() = ActivityRegistry.clearInstance()

    /**
     * This helper does not wait for the tile layer, so callers that need the layer wait for it
     * themselves.
     */
    private fun openMap(intent: Intent): TeneriffaMapsActivity {
        val act = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        return act
    }

    @Test
    fun opensAtTheStartLocationAndDrawsAStoredRoute() {
        val start = Intent(app, TeneriffaMapsActivity::class.java).putExtra("map_start_location", GeoPoint(28.3, -16.5))
        val map = openMap(start)
        // The map marks and centres the start location once its layer has loaded in the background.
        waitFor { (map.getOverlayManager(0)!!.getOverlay(1) as CircleOverlay).position != null }
        assertEquals(28.3, map.mapView.getMapCenter().latitude, 1e-4)
        assertEquals(-16.5, map.mapView.getMapCenter().longitude, 1e-4)
        // The start location is marked with the picked-location circle (overlay 1).
        assertEquals(28.3, (map.getOverlayManager(0)!!.getOverlay(1) as CircleOverlay).position!!.latitude, 1e-9)

        val points = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6), GeoPoint(28.25, -16.55))
        // RouteInfo gets -1L as its id; insertRoute returns the stored id that is used below.
        val routeId = RouteStore.getInstance(app).insertRoute(RouteInfo(-1L, "ridge"), points)
        // The view is expected to take in the route, so the bounding box must contain its middle
        // point, 28.2/-16.6.
        map.displayRoutes(longArrayOf(routeId))

        val overlay = map.getOverlayManager(0)!!.getRouteOverlay()!!
        assertEquals(routeId, overlay.routeId)
        assertEquals(3, overlay.pointCount())
        assertTrue(map.mapView.getBoundingBox().contains(28.2, -16.6))
    }

    @Test
    fun fetchesCachesAndDrawsTheStartLayersTilesFromTheTileServer() {
        // The server is stopped in finally, so it does not outlive a failing assertion.
        val server = TileServer.start()
        try {
            // goOnline runs before the map opens, so the layer's first tile requests may go to the
            // server.
            goOnline()
            val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
            waitFor { map.mapView.tiledMapLayer != null && drawnTiles(map.mapView) > 0 }
            assertTrue(server.requests.get() > 0)
            // Fetched tiles are stored under tilecache/ plus the layer's cachePrefix in app
            // storage, so any file there shows they were cached.
            val cache = File(AppStorageHelper.getStorageRoot(app), "tilecache/" + map.mapView.tiledMapLayer!!.cachePrefix)
            assertTrue(cache.walk().any { it.isFile })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aDragPansTheMapAndATapOnTheDrawnRouteOpensItsSheet() {
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
        waitFor { map.mapView.tiledMapLayer != null }
        val view = map.mapView
        // Every event has time 0, so the double-tap time passes only when the looper's clock is
        // advanced later.
        fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
        val before = view.getMapCenter().longitude
        // A drag 100 px to the left should move the map east, so the centre's longitude must grow.
        touch(MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(MotionEvent.ACTION_MOVE, 150f, 200f)
        touch(MotionEvent.ACTION_MOVE, 100f, 200f)
        touch(MotionEvent.ACTION_UP, 100f, 200f)
        assertNotEquals(before, view.getMapCenter().longitude, 1e-6)
        assertTrue(view.getMapCenter().longitude > before)

        val routeId = RouteStore.getInstance(app).insertRoute(RouteInfo(-1L, "ridge"), listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        map.displayRoutes(longArrayOf(routeId))
        view.drawToBitmapAtCenter(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        val p = ScreenPoint()
        // 28.15/-16.65 is the midpoint in degrees of the route's two points, so its screen
        // position lies on or next to the drawn segment.
        view.toScreen(28.15, -16.65, p, false)
        touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        touch(MotionEvent.ACTION_UP, p.x, p.y)
        // The map's clock passes the double-tap time, so the tap counts as a single tap and opens the sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The cast fails if the tap opened any other sheet, or none.
        val sheet = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as RouteDetailsFragment
        // The sheet reads its route in the background; its buttons act once the route's name shows.
        waitFor { sheet.view?.findViewById<TextView>(R.id.tv_name)?.text.toString() == "ridge" }

        // The sheet's buttons, by their words.
        assertSheetButtonsOpen(map, sheet.requireView(), P2PRouteDetailsFragmentActivity::class, V11RouteStylePreferenceActivity::class, EnterNameDialog::class)
        sheet.requireView().pressButton("Remove from map")
        // Removing the route from the map leaves the route overlay with routeId -1.
        assertEquals(-1L, map.getOverlayManager(0)!!.getRouteOverlay()!!.routeId)
        // Following a route needs the location permission and an enabled GPS provider, so both are
        // set before the button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        sheet.requireView().pressButton("Follow route")
        // The tracking binder then reports the followed route's id as its current track id.
        assertEquals(routeId, tracking.currentTrackId)
    }

    @Test
    fun aTapOnTheMapOpensThePointSheetThere() {
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
        waitFor { map.mapView.tiledMapLayer != null }
        val view = map.mapView
        // A tap at 120/150, with no route or waypoint drawn under it.
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 120f, 150f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 120f, 150f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // "Long press sets a marker" is off by default, so a single tap marks the point and opens its sheet.
        assertTrue(map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is sheet.GeoPointSheetFragment)
    }

    /** A route's or track's sheet: Details and Style start [details] and [style]; Edit and Export open [edit] and the export dialog. */
    private fun assertSheetButtonsOpen(map: TeneriffaMapsActivity, sheet: View, details: KClass<*>, style: KClass<*>, edit: KClass<*>) {
        // Each started intent is taken off the queue as it is checked, so the Style check sees
        // only the intent that Style started.
        sheet.pressButton("Details")
        assertEquals(details.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        sheet.pressButton("Style")
        assertEquals(style.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        sheet.pressButton("Edit")
        sheet.pressButton("Export")
        // Edit and Export only open fragments, so both are checked together after one drain.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(map.supportFragmentManager.fragments.any { edit.isInstance(it) } && map.supportFragmentManager.fragments.any { it is ExportDialogFragment })
    }

    @Test
    fun theButtonsOfATracksSheetDoWhatTheyRead() {
        val gpx = File(app.filesDir, "ridge.gpx")
        gpx.writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>Ridge</name><trkseg>
            <trkpt lat="28.30" lon="-16.50"/><trkpt lat="28.31" lon="-16.49"/></trkseg></trk></gpx>""")
        // importTrack returns the ids of the imported tracks; the file holds one track, so index 0
        // is its id.
        val id = TrackDatabase.getOrCreate(app).importTrack(app, ExportUtils.ExportFormat.GPX, Uri.fromFile(gpx), "Ridge", null, null)!![0]
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
        // The track sheet is added by hand under the map's bottom-sheet tag, so Select can be
        // checked by that tag disappearing.
        val sheet = TrackInfoFragment().apply { arguments = Bundle().apply { putLong("trackId", id) } }
        map.supportFragmentManager.beginTransaction().add(R.id.bottomSheetContainer, sheet, "bottom_sheet_frag").commit()
        waitFor { sheet.view?.findViewById<TextView>(R.id.tv_name)?.text.toString() == "Ridge" }

        assertSheetButtonsOpen(map, sheet.requireView(), TrackDetailsFragmentActivity::class, V11TrackStylePreferenceActivity::class, TrackOptionsFragment::class)
        sheet.requireView().pressButton("Select")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag"))
    }

    @Test
    fun theButtonsOfAWaypointsSheetDoWhatTheyRead() {
        val id = WaypointDatabase.getOrCreate(app).addWaypoint(Waypoint("Roque", 28.27, -16.64, 0L))
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", longArrayOf(id)))
        // The waypoint must be in overlay 2 before showFeatureSheet is asked to open its sheet.
        waitFor { (map.getOverlayManager(0)!!.getOverlay(2) as WaypointOverlay).getWaypointCount() == 1 }
        map.gestureHandler!!.showFeatureSheet(id)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as WaypointFragment

        sheet.requireView().pressButton("More…")
        // More opens a popup menu whose first item reads Edit.
        assertEquals("Edit", ShadowPopupMenu.getLatestPopupMenu().menu.getItem(0).title.toString())
        sheet.requireView().pressButton("Remove from map")
        // Removing the waypoint from the map leaves overlay 2 not ready.
        assertFalse(map.getOverlayManager(0)!!.isOverlayReady(2))
        sheet.requireView().pressButton("Share")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(map.supportFragmentManager.fragments.any { it is ExportDialogFragment })
    }

    @Test
    fun aDrawerRowOpensItsScreenOnceTheDrawerHasClosed() {
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
        val drawer = map.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened without animation, so its row can be clicked at once.
        drawer.openDrawer(Gravity.LEFT, false)
        val rows = map.supportFragmentManager.findFragmentById(R.id.navigation_drawer)!!.requireView() as ListView
        rows.performItemClick(rows, 1, 0)
        // The screen starts only after the drawer has closed, so each poll advances the clock by
        // 50 ms and calls computeScroll to move the closing drawer along until an activity has
        // started.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
            shadowOf(map).peekNextStartedActivity() != null
        }
        // Row 1 of the left drawer opens the track list.
        assertEquals(com.miberen.mapapp.lists.TrackListActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
    }

    @Test
    fun whileRecordingTheDataFieldsAndTheLiveTrackShowTheFixes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location permission is granted first so that the hosted tracking service may record.
        tracking = hostTrackingService()
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
        tracking.startTracking()
        shadowOf(Looper.getMainLooper()).idle()
        // The live track reads the recording on a thread of its own and drops the fixes that come before it is done.
        waitFor { (map.getOverlayManager(0)!!.getOverlay(5) as LiveTrackOverlay).active }
        // A speed of 10 gives 36.0 in the first data field, that is 10 × 3.6, the factor from
        // metres per second to kilometres per hour.
        simulateFix(28.3, -16.5, speed = 10f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val fields = map.findViewById<OnMapDatafieldContainer>(R.id.datafields)
        assertEquals("36.0", ((fields.getChildAt(0) as LabelView).valueView as TextView).text.toString())
        val live = map.getOverlayManager(0)!!.getOverlay(5) as LiveTrackOverlay
        // trackPoints is private and is read by reflection; one fix gives one point.
        assertEquals(1, (LiveTrackOverlay::class.java.getDeclaredField("trackPoints").apply { isAccessible = true }.get(live) as List<*>).size)

        // A field's popup "Reset fields" and the dialog's button of that word reset the recorded distance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // This fix is 0.001 degree north of the first one, about 111 m, so distanceTravelled must
        // grow above zero.
        simulateFix(28.301, -16.5)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tracking.distanceTravelled > 0)
        // The first field's removeButton opens the popup that offers Reset fields.
        fields.getChildAt(0).findViewById<View>(R.id.removeButton).performClick()
        shownPopupMenu().press("Reset fields")
        shadowOf(Looper.getMainLooper()).idle()
        // The choice dialog has a button with the same words; pressing it is expected to set
        // distanceTravelled back to exactly 0.
        map.supportFragmentManager.fragments.filterIsInstance<MultiChoiceDialog>().single().dialog!!.window!!.decorView.pressButton("Reset fields")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.0, tracking.distanceTravelled, 0.0)
    }

    @Test
    fun aRouteRenamedOnAWorkerThreadWithTheMapBehindDoesNotCrashIt() {
        openMap(Intent(app, TeneriffaMapsActivity::class.java))
        val routeId = RouteStore.getInstance(app).insertRoute(RouteInfo(-1L, "ridge"), listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        var failure: Throwable? = null
        // The rename runs on its own thread and is joined before the looper is drained, so
        // anything the update posts to the main thread runs while the map is open. A throw on the
        // worker is kept in failure and checked to be null.
        kotlin.concurrent.thread {
            try {
                RouteStore.getInstance(app).updateRouteValues(routeId, ContentValues().apply { put("name", "crest") })
            } catch (t: Throwable) {
                failure = t
            }
        }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(failure)
    }

    @Test
    fun theLegendDrawerNamesTheLayerAndTheOverlaysTheMapShows() {
        val map = openMap(Intent(app, TeneriffaMapsActivity::class.java))
        waitFor { map.mapView.tiledMapLayer != null }
        map.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.RIGHT, false)
        shadowOf(Looper.getMainLooper()).idle()
        val legend = (map.supportFragmentManager.findFragmentById(R.id.map_legend)!!.requireView() as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        // The legend's first row is the current layer's label.
        assertEquals(map.mapView.tiledMapLayer!!.getLabel(map), (legend.getChildAt(0) as TextView).text.toString())
        // the map's own overlays by the names a user reads, not their class names
        val rows = (0 until legend.childCount).map { (legend.getChildAt(it) as? TextView)?.text.toString() }
        // On failure the message prints all rows; the location label must be among them and no row
        // may end in Overlay.
        assertTrue(rows.toString(), map.getString(theme.CommonStrings.locationLabel) in rows && rows.none { it.endsWith("Overlay") })
    }

    @Test
    fun theMapRecreatedRightAfterItsStartDoesNotCrashOnTheTrackingHint() {
        // The controller is kept so that the activity can be recreated; map.get() then returns the
        // new instance.
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, Intent(app, TeneriffaMapsActivity::class.java)).setup().visible()
        shadowOf(Looper.getMainLooper()).idle()
        map.recreate()
        // the recreated map loads its layer in the background before it schedules its own hint
        waitFor {
            // Each poll advances the clock by 100 ms and reads map.get() again, so the check looks
            // at the recreated instance for the fragment tagged tracking_hint.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            map.get().supportFragmentManager.findFragmentByTag("tracking_hint") != null
        }
    }

    @Test
    fun settingsOpenedRightAfterTheMapsStartAndBackToTheMapDoesNotCrashOnTheTrackingHint() {
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, Intent(app, TeneriffaMapsActivity::class.java)).setup().visible()
        waitFor { map.get().mapView.tiledMapLayer != null }
        map.get().toolbar.menu.press("Settings")
        assertEquals(V11OptionsActivity::class.java.name, shadowOf(map.get()).nextStartedActivity.component!!.className)
        // the map goes behind the settings screen before its hint is due, and comes back after it
        map.pause().saveInstanceState(android.os.Bundle()).stop()
        // Two seconds of main-looper time pass while the map is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        map.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // A map shown again after resume means the way back did not crash.
        assertTrue(map.get().mapView.isShown)
    }
}
