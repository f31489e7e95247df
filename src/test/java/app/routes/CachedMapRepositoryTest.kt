/*
 * Robolectric test of the blocks table behind CachedMapRepository. Rows are inserted straight
 * through its database, then read, renamed, listed, intersected and deleted through the repository
 * while a listener logs bulk events. The singleton is taken when the test class is built and
 * cleared after the test.
 */
package app.routes

import android.content.ContentValues
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackChangeListener.ChangeType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.BoundingBox

@RunWith(RobolectricTestRunner::class)
class CachedMapRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val repo = CachedMapRepository.getInstance(ctx)

    @After
    fun close() = CachedMapRepository.clearInstance()

    /**
     * Inserts a row directly, bypassing the repository, so only reading, updating and deleting go
     * through its methods. It returns the new row id.
     */
    private fun block(name: String, box: BoundingBox, zMin: Int, zMax: Int): Long {
        val id = repo.database.insert("blocks", null, ContentValues().apply {
            put("name", name); put("tcCachePath", "/tc/osm"); put("minZoom", zMin); put("maxZoom", zMax)
            put("north", box.north); put("east", box.east); put("south", box.south); put("west", box.west)
            put("created", System.currentTimeMillis())
        })
        return id
    }

    @Test
    fun blocksRoundTripAndIntersections() {
        val events = ArrayList<String>()
        repo.setListener(object : TrackChangeListener {
            override fun onBulkAction(type: ChangeType, ids: LongArray) { events.add("c${ids.toList()}") }
            override fun onBulkActionPosted(type: ChangeType, ids: LongArray) { events.add("d${ids.toList()}") }
        })
        // a and b overlap in area and in zoom range (10–14 against 12–16). c lies elsewhere. d has
        // a's box, but its zooms 15–18 do not meet 10–14.
        val a = block("north", BoundingBox(28.6, -16.1, 28.4, -16.4), 10, 14)
        val b = block("overlapping", BoundingBox(28.5, -16.2, 28.3, -16.5), 12, 16)
        val c = block("apart", BoundingBox(27.0, -15.0, 26.0, -16.0), 10, 14)
        val d = block("other zooms", BoundingBox(28.6, -16.1, 28.4, -16.4), 15, 18)

        // Of the three other blocks, only b meets a, because both the box and the zoom range must
        // overlap.
        assertArrayEquals(longArrayOf(b), repo.getIntersecting(a))
        repo.updateBlock(a, ContentValues().apply { put("name", "Anaga") })
        val info = repo.getBlockInfo(a)!!
        assertEquals("Anaga", info.name)
        assertEquals(28.6, info.getBBox().north, 1e-9)
        assertEquals(listOf(a, b, c, d).sorted(), repo.getAll().map { it.id }.sorted())

        repo.deleteBlock(b)
        assertNull(repo.getBlock(b))
        // With b deleted, a has no intersecting block left.
        assertEquals(0, repo.getIntersecting(a).size)
        // The rename reaches the listener as onBulkAction with a's id, and the delete as
        // onBulkActionPosted with b's id. The direct inserts add no event.
        assertEquals(listOf("c[$a]", "d[$b]"), events)
    }
}
