/*
 * Robolectric test of ShapesManager, whose store is the set of files in the shapes folder. A
 * GeoJSON collection and a KML file are written before the manager is created. The test then
 * lists, renames, queries and deletes them through the manager and clears the singleton
 * afterwards.
 */
package app.routes

import com.miberen.mapapp.AppStorageHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShapesManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun close() = ShapesManager.clearInstance()

    @Test
    fun filesOfTheShapesFolderAreTheStore() {
        val dir = AppStorageHelper.getShapesDir(ctx)
        val f = File(dir, "paths.geojson").apply {
            writeText("""{"type":"FeatureCollection","features":[
                {"type":"Feature","geometry":{"type":"Point","coordinates":[-16.5,28.1]}},
                {"type":"Feature","geometry":{"type":"LineString","coordinates":[[-16.2,28.3],[-16.1,28.5]]}}]}""")
        }
        File(dir, "notes.kml").writeText("<kml/>")
        val shapes = ShapesManager.getInstance(ctx)

        val all = shapes.searchShapes(null, null)
        // Shapes are listed by file name without the extension, sorted so "notes" comes before
        // "paths".
        assertEquals(listOf("notes", "paths"), all.map { it.name })
        val paths = all[1]
        assertTrue(paths.isCollection())
        // GeoJSON gives longitude first, so the box's north of 28.5 comes from the line and its
        // west of -16.5 from the point.
        assertEquals(28.5, paths.getBBox()!!.north, 1e-9)
        assertEquals(-16.5, paths.getBBox()!!.west, 1e-9)
        // The expected location is 28.3, the first point of the line, not the point feature.
        assertEquals(28.3, paths.location!!.latitude, 1e-9)

        shapes.updateName(paths.id, "Walks", "two paths")
        assertEquals("two paths", shapes.getShapesByIds(longArrayOf(paths.id)).single().description)
        assertEquals(1, shapes.searchShapes("name LIKE ?", arrayOf("Wal%")).size)

        assertEquals(1, shapes.deleteShapes(longArrayOf(paths.id)))
        // Deleting a shape also removes its file from the folder.
        assertFalse(f.exists())
        assertEquals(listOf("notes"), shapes.searchShapes(null, null).map { it.name })
    }
}
