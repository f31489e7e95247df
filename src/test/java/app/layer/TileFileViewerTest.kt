/*
 * Builds MBTiles files on the fly and opens each in the tile file viewer fragment inside a bare
 * activity, then follows the viewer's wizard: the details page, the preview page, and the
 * confirmation that stores the file as a layer. One test follows this path until the stored layer
 * draws a tile on the map. The other checks the refusals for vector tiles and for files that are
 * no database, and the extent used when the metadata gives no bounds. The viewer keeps its file
 * and tile source in static fields, so the @After hook resets them along with the downloader and
 * registry singletons.
 */
package app.layer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.routes.CacheDownloader
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.R
import com.miberen.mapapp.TestMapViews
import com.miberen.mapapp.TestVariant
import com.miberen.mapapp.prepareMapScreen
import com.miberen.mapapp.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.BoundingBox
import tileserver.TileServer
import u.TileSourceMetadata

@RunWith(RobolectricTestRunner::class)
class TileFileViewerTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        TileFileViewerFragment.file = null
        TileFileViewerFragment.tileSource = null
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /** An MBTiles file holding the z/x/y tiles [tiles] (TMS rows) and the metadata [meta]. */
    private fun tileFile(meta: Map<String, String>, vararg tiles: Triple<Int, Long, Long>): File {
        // nanoTime in the name gives each call its own file, so no test reopens a database an
        // earlier one wrote.
        val f = File(ctx.filesDir, "t${System.nanoTime()}.mbtiles")
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            // The two tables follow the MBTiles layout the viewer reads: name/value metadata and
            // tiles keyed by zoom, column and row.
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            meta.forEach { (k, v) -> db.insert("metadata", null, ContentValues().apply { put("name", k); put("value", v) }) }
            for ((z, x, row) in tiles) db.insert("tiles", null, ContentValues().apply {
                put("zoom_level", z); put("tile_column", x); put("tile_row", row)
                // MBTiles rows count from the south (TMS), while render takes the row counted from
                // the north, which is 2^z - 1 - row. For example, z 3 with TMS row 5 is rendered
                // as row 7 - 5 = 2.
                put("tile_data", TileServer.render(z, x, (1L shl z) - 1 - row))
            })
        }
        // use closes the database before the file is handed to the viewer.
        return f
    }

    private fun open(f: File): Pair<FragmentActivity, TileFileViewerFragment> {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The viewer reads the file's location from the fPath argument.
        val viewer = TileFileViewerFragment().apply { arguments = bundleOf("fPath" to f.absolutePath) }
        // commitNow attaches the fragment synchronously, so its view exists when open returns.
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, viewer).commitNow()
        return act to viewer
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** A tile file's metadata is shown, its preview follows, and confirming it makes it a layer the map draws. */
    @Test
    fun aTileFileIsShownAndBecomesALayer() {
        prepareMapScreen()
        // The tiles span zooms 1 to 3, hence the range "1 - 3" shown below. The bounds are given
        // as west, south, east, north.
        val f = tileFile(mapOf("name" to "Island", "type" to "baselayer", "format" to "png", "version" to "1.1", "bounds" to "-18,27,-13,30"),
            Triple(1, 0L, 1L), Triple(2, 0L, 2L), Triple(3, 1L, 5L), Triple(3, 3L, 4L))
        val (act, viewer) = open(f)
        val page = viewer.requireView()
        // The metadata fills in asynchronously, and a non-empty name field marks that it has
        // loaded.
        waitFor { page.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true }
        assertEquals("Island", text(page, R.id.tv_name))
        assertEquals("png", text(page, R.id.tv_format))
        assertEquals("1 - 3", text(page, R.id.tv_minmaxzoom))
        assertEquals("256 x 256", text(page, R.id.tileSizeTV))
        assertEquals(f.absolutePath, text(page, R.id.filePathTV))

        // The first press moves the wizard from the details page to the preview page.
        page.findViewById<View>(R.id.bt_wizard_next).performClick()
        waitFor { viewer.getViewPager().currentItem == 1 }
        // the preview page shows the file once the wizard switched to it
        val preview = viewer.childFragmentManager.fragments.filterIsInstance<TileFileViewerFragment.MapPreviewFragment>()
        // The wait lasts until the preview fragment has a view and its map handler holds the
        // MBTiles layer.
        waitFor { preview.singleOrNull()?.view != null && preview.single().getMapPreviewFragment().getMapEventHandler().tiledMapLayer is MBTilesTCInfo }
        // The second press confirms the file. The activity finishes, and the file is stored as a
        // layer labelled with its name.
        page.findViewById<View>(R.id.bt_wizard_next).performClick()
        waitFor { act.isFinishing }
        assertTrue(act.isFinishing)

        val info = CacheDownloader.getInstance(ctx).queryLayers("label=?", arrayOf("Island")).single()
        // The bounds -18,27,-13,30 come back as north 30, east -13, south 27, west -18.
        assertEquals(BoundingBox(30.0, -13.0, 27.0, -18.0), info.boundingBox)
        val layer = CacheDownloader.getInstance(ctx).getLayer(ctx, info.id) as MBTilesTCInfo
        assertNotNull(layer.getDatabase())
        // Tile x 3, y 3 at zoom 3 was stored as TMS row 4 (7 - 3), so the map opened on it must
        // show that rendered tile in its middle.
        TestMapViews.assertShowsTileInTheMiddle(TestMapViews.openMapOnTile(info.id, 3, 3, 3).mapView, 3, 3, 3)
    }

    /** Vector tiles and files that are no tile database are refused with a message; without bounds the tiles' area counts. */
    @Test
    fun tileFileRules() {
        // The format pbf marks the file as vector tiles.
        val (_, vector) = open(tileFile(mapOf("name" to "Vec", "format" to "pbf"), Triple(0, 0L, 0L)))
        waitFor { vector.view?.findViewById<TextView>(R.id.tv_format)?.text?.isNotEmpty() == true }
        // Pressing next on a vector file shows the error and leaves the wizard on page 0.
        vector.requireView().findViewById<View>(R.id.bt_wizard_next).performClick()
        assertEquals("Currently VectorTiles are not supported", text(vector.requireView(), R.id.tvError))
        assertEquals(0, vector.getViewPager().currentItem)

        // Plain text under a .mbtiles name cannot be opened as a database, so the viewer reveals
        // its error container instead of the details.
        val junk = File(ctx.filesDir, "junk.mbtiles").apply { writeText("no database") }
        val (_, bad) = open(junk)
        waitFor { bad.view?.findViewById<View>(R.id.error_container)?.visibility == View.VISIBLE }
        assertTrue(text(bad.requireView(), R.id.tvError).isNotEmpty())

        // the north-east quarter at zoom 1 (TMS row 1 is the northern one)
        val box = TileSourceMetadata(tileFile(emptyMap(), Triple(1, 1L, 1L), Triple(2, 3L, 3L))).defaultBbox
        // Without bounds, the box is the union of the tiles. The z 1 tile at column 1, TMS row 1
        // is row 0 counted from the north: the north-east quarter, from 0 to 180 east and from 0
        // to the Web Mercator limit of 85.0511 north. The z 2 tile 3/3 lies inside it. Rounding to
        // four decimals lets that limit be compared.
        assertEquals(listOf(85.0511, 180.0, 0.0, 0.0), listOf(box.north, box.east, box.south, box.west).map { Math.round(it * 1e4) / 1e4 })
    }
}
