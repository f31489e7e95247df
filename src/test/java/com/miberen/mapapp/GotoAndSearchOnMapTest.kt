/*
 * Tests three things on the map screen: the drawn navigation target with its distance, where
 * search results are placed, and the coordinate-format and unit settings in the point sheet and
 * scale bar. setUp grants fine location and keeps the tracking binder that prepareMapScreen
 * returns. openMap starts the map at a fixed point and waits for its tiled layer. Texts records
 * the strings drawn on a canvas, so a test can read what the map view painted after calling draw
 * on it.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.geo.UnitConverter
import app.geocode.SearchResult
import app.routes.SearchManager
import app.routes.WaypointDatabase
import app.waypoint.SearchResultFragment
import app.waypoints.SearchResultsOverlay
import app.waypoints.TargetDistanceOverlay
import geocoder.GeocoderServer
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
import sheet.GeoPointSheetFragment
import y.WaypointOverlay

/** The go-to target on the map (job 16) and search results placed on the map (job 34). */
@RunWith(RobolectricTestRunner::class)
class GotoAndSearchOnMapTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var binder: TrackingService.TrackingBinder

    @Before
    fun setUp() {
        // Granted before the map is built, so simulated GPS fixes reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        binder = prepareMapScreen()
    }

    @After
    fun tearDown() {
        WaypointDatabase.clearInstance()
        SearchManager.clearInstance()
        ActivityRegistry.clearInstance()
    }

    private fun openMap(): TeneriffaMapsActivity {
        val start = Intent(app, TeneriffaMapsActivity::class.java).putExtra("map_start_location", GeoPoint(28.31, -16.5))
        val act = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, start).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { act.mapView.tiledMapLayer != null }
        return act
    }

    /** Records the texts drawn. */
    private class Texts(w: Int, h: Int) : Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
        val drawn = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            drawn += text
        }
    }

    @Test
    fun goToTargetIsDrawnWithItsDistanceInTheChosenUnit() {
        val map = openMap()
        // Imperial, set after the map has read the settings.
        UnitConverter.setUnitType(2)
        map.mapView.setZoomLevel(13)
        // navigateTo returns true when the target has been accepted.
        assertTrue(binder.navigateTo(28.32, -16.5, "Hut", 5L))
        shadowOf(Looper.getMainLooper()).idle()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The simulated fix lies 0.02° of latitude south of the target, on the same meridian.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 28.3; longitude = -16.5; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(map.getOverlayManager(0)!!.getOverlay(7) is TargetDistanceOverlay)
        val texts = Texts(map.mapView.width, map.mapView.height).also { map.mapView.draw(it) }
        // 2.2 km to the target, in miles as the imperial setting asks.
        val miles = Location("a").apply { latitude = 28.3; longitude = -16.5 }
            .distanceTo(Location("b").apply { latitude = 28.32; longitude = -16.5 }) / 1609.344
        assertTrue(texts.drawn.toString(), texts.drawn.any { it.startsWith("%.2f".format(miles)) })
    }

    @Test
    fun searchResultsGoToTheirOverlaysAndASingleOneOpensItsSheet() {
        val map = openMap()
        // The stored waypoint gets a real id, which the search result carries as an extra.
        val hut = WaypointDatabase.getInstance(app).addWaypoint("Hut", null, 28.31, -16.52, false, 0f, -1L)
        val stored = SearchResult("waypoints", "Hut", 28.31, -16.52).apply { setExtra(1, hut.id) }
        val teide = SearchResult("photon", "Teide", 28.27, -16.64)
        val places = map.getOverlayManager(0)!!.getOverlay(28) as SearchResultsOverlay

        // A stored waypoint goes to the waypoint overlay, a place to the search results; the map shows both.
        map.mapView.setZoomLevel(16)
        map.showSearchResults(listOf(stored, teide))
        // Waits until the map has moved and zoomed so that both results are in view.
        waitFor { map.mapView.getBoundingBox().let { it.contains(28.27, -16.64) && it.contains(28.31, -16.52) } }
        val waypoints = map.getOverlayManager(0)!!.getOverlay(2) as WaypointOverlay
        assertEquals(listOf("Hut"), waypoints.getWaypoints().map { it!!.name })
        // With two results, no single result is selected in the search-result overlay.
        assertNull(places.getSearchResult())

        // One result: the map centres on it at zoom 16, marks it and opens its sheet.
        map.showSearchResults(listOf(teide))
        // A single result becomes the overlay's selection, compared by identity.
        waitFor { places.getSearchResult() === teide }
        assertEquals(16, map.mapView.zoomLevel)
        assertEquals(28.27, map.mapView.getMapCenter().latitude, 1e-4)
        waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is SearchResultFragment }
    }

    @Test
    fun pointSheetAndScaleBarFollowTheCoordinateFormatAndUnitSettings() {
        // The UTM choice is written before the map opens, so the map reads it at start-up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_def_coord_format", "pref_def_coords_utm").commit()
        val map = openMap()
        UnitConverter.setUnitType(2)
        // The map's "point" item opens the point sheet at the map centre (28.31, -16.5).
        shadowOf(map).clickMenuItem(39)
        waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is GeoPointSheetFragment }
        val coords = map.findViewById<TextView>(R.id.sheet_coords).text.toString()
        // The sheet shows the UTM zone and band first and ends with the metre unit.
        assertTrue(coords, coords.startsWith("28R ") && coords.endsWith("m"))

        val texts = Texts(map.mapView.width, map.mapView.height).also { map.mapView.draw(it) }
        // Once imperial is set, the scale bar draws only feet or miles and no metres or
        // kilometres.
        assertTrue(texts.drawn.toString(), texts.drawn.any { it.matches(Regex("[0-9.]+ (ft|mi)")) })
        assertTrue(texts.drawn.toString(), texts.drawn.none { it.matches(Regex("[0-9.]+ k?m")) })
    }

    @Test
    fun aFoundPlaceIsTitledByItsNameInItsSheet() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Marks the network as internet-capable so the search queries the local geocoder.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val server = GeocoderServer.start()
        try {
            val map = openMap()
            // The map's search (searchLocations): the geocoders' places, each with its result label.
            val found = SearchManager.getInstance(app).search(app, "masca", map.mapView.getBoundingBox(), null).flatMap { it.results }
            val masca = found.first { it.provider.startsWith("photon") }
            map.showSearchResults(listOf(masca))
            waitFor { map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is SearchResultFragment }
            // The sheet title is the result's label, two spaces, then the place name.
            assertEquals("${masca.label}  Masca", map.findViewById<TextView>(R.id.sheet_title).text.toString())
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop()
        }
    }
}
