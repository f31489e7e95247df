/*
 * Drives the screens and helpers that fetch heights and routes from the local TileServer, then
 * checks what they store and show against TileServer.elevation for the same coordinates. setUp
 * starts a fresh server and installs an ActivityRegistry whose variant reports no license. Each
 * test builds its activity through Robolectric and polls with waitFor until the asynchronous
 * answer arrives. tearDown stops the server and clears the registry and the route, height,
 * waypoint and layer singletons, so no test starts from another test's stored data.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.ViewAnimator
import app.geo.GeoUtils
import app.geo.UnitConverter
import app.routes.CacheDownloader
import app.routes.ElevationDataSource
import app.routes.RouteStore
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import db.ElevationManager
import model.RouteRequester
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import sensors.GeoPoint
import sensors.RouteInfo
import geocoder.GeocoderServer
import tileserver.TileServer
import java.io.File
import common.R as CommonR

/** The jobs that ask the app's web service for heights and routes, run against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WebServiceJobsTest {

    /**
     * The Robolectric application, used as the context for every database, activity and intent in
     * these tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp before any test body runs and stopped in tearDown.
     */
    private lateinit var server: TileServer

    @Before
    fun setUp() {
        server = TileServer.start()
        // Unlicensed, so the waypoint limit applies as in the app.
        ActivityRegistry.setInstance(ActivityRegistry.create(app, object : TestVariant(arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java)) {
            // The variant overrides only the ads provider, and its only member is the license
            // check.
            override fun getAdsProvider(ctx: Context): AdsProvider = object : AdsProvider {
                override fun checkLicense(ctx: Context) = false
            }
        }))
    }

    @After
    fun tearDown() {
        // The server is stopped before the singletons are cleared, so nothing can still be
        // answered while the stores are dropped.
        server.stop()
        // Each singleton reached through getInstance or getOrCreate is cleared, so the next test's
        // first call builds it again instead of reusing this test's routes, profiles and
        // waypoints.
        ElevationDataSource.clearInstance()
        ElevationManager.clearInstance()
        RouteStore.clearInstance()
        WaypointDatabase.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Opens the route details screen for one route, passing its id as a one-element "routeIds"
     * array, and runs the activity through create, start and resume. The first test calls it
     * twice, so the second screen can only show the profile that the first one saved.
     */
    private fun openRoute(id: Long) = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java,
        Intent(app, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(id))).setup().get()

    @Test
    fun routeProfileIsFetchedStoredAndShownAgainFromTheStore() {
        // Three points, each north-east of the one before, so the server's heights give a distinct
        // min and max to compare.
        val pts = listOf(GeoPoint(28.27, -16.64), GeoPoint(28.28, -16.63), GeoPoint(28.30, -16.60))
        // The returned id is used both as the screen's extra and as the key for the cached
        // profile.
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), pts)
        hostTrackingService()
        val act = openRoute(id)
        // In this test child 2 is awaited before the request and child 1 once the profile is
        // drawn.
        val flipper = act.findViewById<ViewAnimator>(R.id.viewflipper_elev_profile)
        // No track points: no profile until it is asked for.
        waitFor { flipper.displayedChild == 2 }
        // Only this click starts the request to the service.
        act.findViewById<View>(R.id.bt_elevation).performClick()
        waitFor { flipper.displayedChild == 1 }

        // The expected heights come from the same function the server answers with, so the stored
        // min and max must match within 0.05 m.
        val heights = pts.map { TileServer.elevation(it.latitude, it.longitude) }
        // The profile is cached under the route id; !! fails the test if nothing was stored.
        val stored = ElevationDataSource.getInstance(app).getCachedElevationDataSet(id)!!
        assertEquals(heights.min(), stored.minAltitude(), 0.05)
        assertEquals(heights.max(), stored.maxAltitude(), 0.05)
        // The route names the stored profile.
        val elev = RouteStore.getInstance(app).getRoute(id)!!.elevation.toLong()
        // The route's elevation field is read as an id into getElevationDataSet, which ties the
        // route to its stored profile.
        assertEquals(heights.max(), ElevationDataSource.getInstance(app).getElevationDataSet(elev)!!.maxAltitude(), 0.05)
        // Kept so the text on the reopened screen can be compared with it.
        val shown = act.findViewById<TextView>(R.id.tv_alt_min_max).text.toString()

        // Opened again with the service gone, the screen shows the stored profile.
        server.stop()
        // With the server stopped, a matching min/max text can only come from the store.
        val again = openRoute(id)
        waitFor { again.findViewById<ViewAnimator>(R.id.viewflipper_elev_profile).displayedChild == 1 }
        assertEquals(shown, again.findViewById<TextView>(R.id.tv_alt_min_max).text.toString())

        // An answer without one height a point is refused.
        assertNull(ElevationDataSource.heightsOf(pts, """{"result":[{"height":1.0},{"height":2.0}]}"""))
    }

    @Test
    fun trackProfileIsFetchedAndStored() {
        // A GPX file with three recorded heights (400, 410, 405) at points whose service heights
        // are fetched later.
        val gpx = File(app.filesDir, "walk.gpx")
        gpx.writeText("""<?xml version="1.0"?><gpx version="1.1" creator="t"><trk><name>Morning walk</name><trkseg>
            <trkpt lat="47.0" lon="8.0"><ele>400</ele></trkpt><trkpt lat="47.01" lon="8.0"><ele>410</ele></trkpt>
            <trkpt lat="47.02" lon="8.01"><ele>405</ele></trkpt></trkseg></trk></gpx>""")
        // importTrack returns the ids of the imported tracks; [0] is the only track in this file.
        val id = TrackDatabase.getOrCreate(app).importTrack(app, ExportUtils.ExportFormat.GPX, Uri.fromFile(gpx), "Morning walk", null, null)!![0]
        val act = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java,
            Intent(app, TrackDetailsFragmentActivity::class.java).putExtra("trackId", id)).setup().get()
        // Waits until the point count is filled in, so the track has loaded before the elevation
        // button is clicked.
        waitFor { act.findViewById<TextView>(R.id.tvPoints).text.isNotEmpty() }
        val flipper = act.findViewById<ViewAnimator>(R.id.elevationFlipper)
        act.findViewById<View>(R.id.btElevation).performClick()
        waitFor { flipper.displayedChild == 1 }

        // The service's heights replace the recorded ones.
        val heights = listOf(TileServer.elevation(47.0, 8.0), TileServer.elevation(47.01, 8.0), TileServer.elevation(47.02, 8.01))
        // The stored profile must carry source 2, and its extremes must equal the service's
        // heights for the three points.
        val stored = ElevationManager.getOrCreate(app).getStoredElevation(id, -1)!!
        assertEquals(2, stored.source)
        assertEquals(heights.min(), stored.minAltitude(), 0.05)
        assertEquals(heights.max(), stored.maxAltitude(), 0.05)
    }

    @Test
    fun typedCoordinatesShowAndSaveTheServiceElevation() {
        // Online, the screen also looks the address up: the geocoder stand-in answers it.
        val geocoder = GeocoderServer.start()
        // The geocoder is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        try {
            typedCoordinatesOnline()
        } finally {
            geocoder.stop()
        }
    }

    private fun typedCoordinatesOnline() {
        // The screen looks the height up only when online.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The shadowed ConnectivityManager reports the active network with the INTERNET
        // capability, which this screen needs before it looks up a height.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The coordinates arrive as a [latitude, longitude] double array under "coords.latlon".
        val intent = Intent(app, AddWaypointFromCoordinatesActivity::class.java).putExtra("coords.latlon", doubleArrayOf(28.272, -16.6425))
        val act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, intent).setup().visible().get()
        val fab = act.findViewById<View>(R.id.fabParse)
        // The first click parses the coordinates; tvAlt becomes visible once the height has
        // arrived.
        fab.performClick()
        val alt = act.findViewById<TextView>(R.id.tvAlt)
        waitFor { alt.visibility == View.VISIBLE }
        val height = TileServer.elevation(28.272, -16.6425)
        // The height passes through Float before it is formatted, so the expected text matches a
        // value held with Float precision: the label, ": ", then the formatted meters.
        assertEquals(app.getString(CommonR.string.altitude) + ": " + UnitConverter.formatMeters(height.toFloat().toDouble(), null).format(app),
            alt.text.toString())

        // The second click on the same button goes on to saving. The dialog's answer is delivered
        // by calling onDialogPositive directly with request code 124 and the texts "Teide" and "".
        fab.performClick()
        act.onDialogPositive(124, arrayOf("Teide", ""), Bundle())
        // The activity finishes after the waypoint has been written.
        waitFor { act.isFinishing }
        // single() requires exactly one waypoint with itemType 0, and its altitude must be the
        // service height within 0.05 m.
        assertEquals(height, WaypointDatabase.getInstance(app).queryWaypoints("itemType=0", null).single().altitude.toDouble(), 0.05)
    }

    @Test
    fun routeRequesterTakesTheServiceRouteOfTheNewestRequestOnly() {
        // No screen reaches routing: RouteRequester's one caller, RouteEditOverlay.setDataSource, has none.
        val requester = RouteRequester(app)
        // Collects routePoints at each callback, so the number of entries shows how many requests
        // were answered.
        val answers = ArrayList<List<GeoPoint>>()
        val listener = object : RouteRequester.OnRequestFinishedListener {
            override fun onRequestFinished(requester: RouteRequester) {
                answers.add(requester.routePoints)
            }
        }
        // A first request that the second one, sent straight after it, must supersede.
        requester.requestRoute(listOf(GeoPoint(28.0, -16.0), GeoPoint(28.1, -16.0)), listener)
        val a = GeoPoint(28.27, -16.64)
        val b = GeoPoint(28.28, -16.63)
        requester.requestRoute(listOf(a, b), listener)
        // Polls until the requester reports ready; only one answer is expected by then.
        waitFor { requester.isReady }

        // single() fails if the first request also called back, or if neither did.
        val route = answers.single()
        // The route must start and end on the requested points within 1e-5 degrees.
        assertEquals(a.latitude, route.first().latitude, 1e-5)
        assertEquals(a.longitude, route.first().longitude, 1e-5)
        assertEquals(b.latitude, route.last().latitude, 1e-5)
        assertEquals(b.longitude, route.last().longitude, 1e-5)
        // The service's route, not the straight leg: points every 100 m at most.
        assertTrue(route.size > 2)
        // a and b are about 1.5 km apart (0.01° of latitude and longitude at 28° N), so a route
        // with every leg under 101 m needs far more than two points.
        assertTrue(route.zipWithNext().all { (p, q) -> GeoUtils.distance(p, q) < 101 })
    }
}
