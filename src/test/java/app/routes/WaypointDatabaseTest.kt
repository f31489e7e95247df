/*
 * Robolectric tests of WaypointDatabase. The first adds, reads, updates and deletes waypoints
 * while a listener logs each callback. The second builds a folder tree and checks ordering, moves,
 * counts, photos and cascading deletion. The wp helper gives every waypoint time 1000 and, by
 * default, parent -1. The singleton is cleared after each test.
 */
package app.routes

import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackChangeListener.ChangeType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sensors.BoundingBox
import sensors.Waypoint
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WaypointDatabaseTest {
    private val db = WaypointDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun close() = WaypointDatabase.clearInstance()

    private fun wp(name: String, lat: Double, lon: Double, folder: Long = -1) =
        Waypoint(name, lat, lon, 1000L).also { it.parentId = folder }

    @Test
    fun roundTripWithListener() {
        val events = ArrayList<String>()
        db.addListener(object : TrackChangeListener {
            override fun onItemsUpdated(type: ChangeType, ids: LongArray) { events.add("u${ids.toList()}") }
            override fun onItemsDeleted(type: ChangeType, ids: LongArray) { events.add("d${ids.toList()}") }
            override fun onTrackChanged(type: ChangeType, ids: LongArray) { events.add("c${ids.toList()}") }
        })
        val a = db.addWaypoint(wp("Teide", 28.27, -16.64).also { it.altitude = 3715f; it.description = "peak" })
        val b = db.addWaypoint(wp("Anaga", 28.55, -16.20))
        val read = db.getWaypoint(a)!!
        assertEquals("peak", read.description)
        assertEquals(3715.0, read.altitude(), 0.01)
        assertTrue(!db.getWaypoint(b)!!.hasAltitude())

        read.name = "El Teide"
        db.updateWaypoint(read)
        // Sets alt and its flag hasAlt together through raw ContentValues, outside the Waypoint
        // object.
        db.update(b, ContentValues().apply { put("alt", 1000.0); put("hasAlt", 1) })
        assertEquals("El Teide", db.getWaypoint(a)!!.name)
        assertEquals(1000.0, db.getWaypoint(b)!!.altitude(), 0.01)

        // Ids come back in the order given, b before a, and the unknown id 99 is skipped.
        assertEquals(listOf(b, a), db.getWaypoints(b, 99, a).map { it.id })
        // Only Anaga lies in this box; Teide at -16.64 is west of the box's -16.3 edge.
        assertEquals(listOf(b), db.getWaypoints(BoundingBox(28.6, -16.1, 28.4, -16.3)).map { it.id })

        db.deleteWaypoint(a)
        assertNull(db.getWaypoint(a))
        // Each add reports onTrackChanged, each update onItemsUpdated (whether made from an object
        // or from raw values), and the delete onItemsDeleted.
        assertEquals(listOf("c[$a]", "c[$b]", "u[$a]", "u[$b]", "d[$a]"), events)
    }

    @Test
    fun foldersOrderMovesAndCounts() {
        val f1 = db.addWaypoint(WaypointDatabase.createWaypoint(RuntimeEnvironment.getApplication(), "Walks"))
        val x = db.addWaypoint(wp("b-point", 1.0, 1.0, f1))
        val sub = db.addWaypoint(Waypoint("Sub", 0.0, 0.0, 0L).also { it.isFolder = true; it.parentId = f1 })
        db.addWaypoint(wp("a-point", 1.0, 1.0, f1))
        val top = db.addWaypoint(wp("top", 2.0, 2.0).also { it.isFavourite = true; it.isPinned = true })

        // itemType DESC puts the sub folder before the points, which then sort by name, "a-point"
        // before "b-point".
        val list = db.queryWaypoints("parentId =?", arrayOf(f1.toString()), "itemType DESC, name")
        assertEquals(listOf("Sub", "a-point", "b-point"), list.map { it.name })

        val moved = db.getWaypoints(x, top).onEach { it.setFolderId(sub) }
        db.updateWaypoints(moved)
        assertEquals(setOf(x, top), db.queryWaypoints("parentId =?", arrayOf(sub.toString())).map { it.id }.toSet())
        assertEquals(1, db.count())
        // Only "top" was marked pinned.
        assertEquals(1, db.getPinnedCount())

        val photo = File.createTempFile("wpt", ".jpg")
        db.addPhoto(x, photo)
        db.setPhotoFile(x, photo)
        assertEquals(listOf(photo.absolutePath), db.getPhotos(x).map { it.path })

        // deleting a folder deletes what it holds, down to the sub folders, and their photos
        assertEquals(5, db.deleteWaypoints(longArrayOf(f1)))
        assertEquals(0, db.queryAll(null, null).size)
        // The photo rows of x are removed along with it.
        assertTrue(db.getPhotos(x).isEmpty())
    }
}
