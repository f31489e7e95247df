package app.routes

import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.BoundingBox

@RunWith(RobolectricTestRunner::class)
class SearchManagerTest {
    @After
    fun close() {
        WaypointDatabase.clearInstance()
        SearchManager.reset()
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
        assertEquals(listOf("Puerto Colón" to 2, "Puerto de la Cruz" to 1), terms)
        // '%' would match everything in a LIKE pattern: no lookup is made
        assertEquals(0, SearchManager.getInstance(ctx).suggest(ctx, "%").count)
    }
}
