/*
 * Single Robolectric test of RouteStore, taken through getOrCreate when the test class is built
 * and cleared afterwards so each run starts from a new instance.
 */
package app.routes

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.GeoPoint
import sensors.RouteInfo

/** Routes in routes.db: stored with their points, copied reversed, moved into a folder, deleted. */
@RunWith(RobolectricTestRunner::class)
class RouteStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = RouteStore.getOrCreate(ctx)

    @After
    fun close() = RouteStore.clearInstance()

    @Test
    fun roundTripCopyFolderAndDelete() {
        val points = listOf(GeoPoint(28.0, -16.0), GeoPoint(28.1, -16.0), GeoPoint(28.2, -16.1))
        val id = store.insertRoute(RouteInfo("Ridge"), points)
        assertEquals("Ridge", store.getRoute(id)!!.name)
        assertEquals(28.0, store.getFirstPoint(id)!!.latitude, 1e-9)

        val copy = store.copyRoute(id, true)
        // The copy is reversed, so its first point is the original's last, at latitude 28.2.
        assertEquals(28.2, store.getFirstPoint(copy)!!.latitude, 1e-9)
        // Copying an id that does not exist returns -1 rather than a new id.
        assertEquals(-1L, store.copyRoute(9999, false))

        val folder = store.createRoute(ctx, "Walks")
        store.setParentIds(listOf(RouteInfo(id, "Ridge").apply { parentId = folder }))
        assertEquals(listOf(id), store.queryRoutes("parentId=?", arrayOf(folder.toString()), null, null).map { it.id })
        // Three rows are counted: the route, its reversed copy and the folder from createRoute.
        assertEquals(3L, store.countRoutes())

        store.deleteRoutes(longArrayOf(id))
        assertNull(store.getRoute(id))
        // Deleting the route leaves the copy and the folder.
        assertEquals(2L, store.countRoutes())
    }
}
