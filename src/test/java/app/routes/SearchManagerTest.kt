/*
 * Robolectric tests of SearchManager.search and suggest. The sources are stored waypoints, the
 * bundled cities database and, when the connectivity shadow reports internet, a local
 * GeocoderServer. search returns categories, each a list of results carrying provider, category,
 * distance and label. suggest returns a cursor read through columns 1 and 2. After each test both
 * WaypointDatabase and SearchManager are cleared, so the next test opens them again.
 */
package app.routes

import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import geocoder.GeocoderServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import sensors.BoundingBox

@RunWith(RobolectricTestRunner::class)
class SearchManagerTest {
    @After
    fun close() {
        WaypointDatabase.clearInstance()
        SearchManager.clearInstance()
    }

    @Test
    fun findsAStoredPlaceByTheStartOfItsName() {
        val ctx = RuntimeEnvironment.getApplication()
        // offline: only the providers that work without a connection run
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        WaypointDatabase.getInstance(ctx).addWaypoint("Teide", "Pico del Teide", 28.2724, -16.6425, false, 0f, -1L)
        WaypointDatabase.getInstance(ctx).addWaypoint("Anaga", null, 28.55, -16.2, false, 0f, -1L)

        val categories = SearchManager.getInstance(ctx).search(ctx, "tei", BoundingBox(28.6, -16.0, 27.9, -17.0), null)

        val found = categories.flatMap { it.results }
        // Only "Teide" starts with "tei", so "Anaga" is left out, and with no network no other
        // result is added.
        assertEquals(listOf("Teide"), found.map { it.name })
        assertEquals(28.2724, found[0].lat, 1e-9)
    }

    @Test
    fun suggestsStoredPlacesAndCitiesButNoWildcards() {
        val ctx = RuntimeEnvironment.getApplication()
        WaypointDatabase.getInstance(ctx).addWaypoint("Puerto Colón", null, 28.08, -16.73, false, 0f, -1L)
        // the cities come from the cities.db asset, copied on first use
        val terms = SearchManager.getInstance(ctx).suggest(ctx, "Puerto").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) to c.getInt(2) else null }.toList()
        }
        // The stored waypoint comes first with 2 in column 2, then the city from the asset with 1.
        assertEquals(listOf("Puerto Colón" to 2, "Puerto de la Cruz" to 1), terms)
        // '%' would match everything in a LIKE pattern: no lookup is made
        assertEquals(0, SearchManager.getInstance(ctx).suggest(ctx, "%").count)
    }

    @Test
    fun onlineSearchMergesTheGeocodersPlacesWithStoredWaypoints() {
        val ctx = RuntimeEnvironment.getApplication()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability so the online providers run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The server is stopped in finally, so it is shut down even when an assertion fails.
        val server = GeocoderServer.start()
        try {
            val hut = WaypointDatabase.getInstance(ctx).addWaypoint("Teide hut", null, 28.25, -16.62, false, 0f, -1L)
            // searched from Puerto de la Cruz
            val from = Location("gps").apply { latitude = 28.4143; longitude = -16.5449 }

            val categories = SearchManager.getInstance(ctx).search(ctx, "teide", BoundingBox(28.6, -16.0, 27.9, -17.0), from)

            // Groups the results by the category of each list's first result: "Waypoint",
            // "Nearby", and "" for the geocoders' places.
            val byCategory = categories.associate { c -> c.results[0].category to c.results.map { "${it.provider}: ${it.name}" } }
            assertEquals(listOf("Waypoint: Teide hut"), byCategory["Waypoint"])
            assertEquals(hut.id, categories.flatMap { it.results }.single { it.category == "Waypoint" }.id)
            // the nearby-places search looks around the map's centre, widening its radius until it finds one
            assertEquals(listOf("Example OSM: Observatorio del Teide"), byCategory["Nearby"])
            // Photon and Nominatim, each place from both, nearest first
            assertEquals(setOf(
                "photon.komoot.io: Observatorio del Teide, Carretera TF-24",
                "Nominatim: Observatorio del Teide, Carretera TF-24, Izaña, La Orotava, Spain",
                "photon.komoot.io: Pico del Teide",
                "Nominatim: Pico del Teide, Las Cañadas del Teide, La Orotava, Spain",
                "photon.komoot.io: Teleférico del Teide, Carretera TF-21",
                "Nominatim: Teleférico del Teide, 1 Carretera TF-21, Las Cañadas del Teide, La Orotava, Spain",
            ), byCategory[""]!!.toSet())
            val places = categories.single { it.results[0].category == "" }.results
            // The merged places must already be in ascending distance from the given location.
            assertEquals(places.map { it.distance }.sorted(), places.map { it.distance })
            // So the observatory is the place nearest to the searched location.
            assertTrue(places[0].name.startsWith("Observatorio"))
            // several categories: each result is labelled with its category's number and a letter
            assertTrue(categories.flatMap { it.results }.all { it.label!!.matches(Regex("[1-3][a-f]")) })
        } finally {
            server.stop()
        }
    }
}
