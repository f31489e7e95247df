/*
 * Starts one local TileServer for the whole class and builds tile addresses from WMS and WMTS
 * sources. It fetches each address and expects the same bytes the server renders for the expected
 * zoom, x and y. A zoom-dependent source is also checked for the WMS layer it puts in its key at
 * two zooms. The server is stopped once after all tests.
 */
package app.wms

import app.wmts.MatrixSetReader
import app.wmts.WmtsLayerConfig
import app.wmts.WmtsTileSource
import java.net.URL
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import tileserver.TileServer

/** The WMS/WMTS tile sources ask the stand-in server for the tile they are given. */
class WmsWmtsSourcesTest {

    /**
     * Compares the fetched bytes with TileServer.render(z, x, y), and uses the URL as the failure
     * message.
     */
    private fun assertFetches(url: String, z: Int, x: Long, y: Long) =
        assertArrayEquals(url, TileServer.render(z, x, y), URL(url).readBytes())

    @Test
    fun wmsGetMapBoundsAreTheTile() {
        // buildUrl takes x, y, zoom, while render takes zoom, x, y, so buildUrl(5, 9, 4) must
        // match tile 4/5/9.
        val base = server.baseUrl() + "wms"
        // Web Mercator bounds in metres
        assertFetches(WmsTileSource.create("1.1.1", base, 3857, "a", "image/png", "").buildUrl(5, 9, 4), 4, 5, 9)
        // EPSG:4326 bounds in degrees, lat/lon axis order in WMS 1.3.0
        assertFetches(WmsTileSource.create("1.3.0", base, WmsTileSource.SRID_4326_IN_3857, "a", "image/png", "").buildUrl(3, 2, 3), 3, 3, 2)
        // WMS 1.1.1 puts 4326 axes in the other order from 1.3.0, yet both must address tile
        // 3/3/2.
        assertFetches(WmsTileSource.create("1.1.1", base, WmsTileSource.SRID_4326_IN_3857, "a", "image/png", "").buildUrl(3, 2, 3), 3, 3, 2)
    }

    @Test
    fun zoomLevelsSwitchWmsLayers() {
        // Zoom 7 lies between the keys 5 and 10 and gets "low". Zoom 12 is past 10 and gets
        // "high".
        val src = ZldTileSource.fromWmsLayer(WmsTileSource(WmsVersion.V1_1_1, "http://h/wms", 3857, "x", "image/png", ""), mapOf(5 to "low", 10 to "high"))
        assertEquals(true, src.buildKey(0, 0, 7).contains("LAYERS=low&"))
        assertEquals(true, src.buildKey(0, 0, 12).contains("LAYERS=high&"))
    }

    @Test
    fun wmtsMatrixSetFromCapabilitiesBuildsGetTile() {
        val cache = Files.createTempDirectory("wmts").toFile()
        // Each zoom mode of the reader must give a matrix set that builds the same tile address.
        for (mode in MatrixSetReader.Options.ZoomMode.values()) {
            val set = MatrixSetReader(MatrixSetReader.Options(mode)).load(server.baseUrl() + "wmts", cache)!!
            val src = WmtsTileSource(WmtsLayerConfig(set, "GoogleMapsCompatible", "", null).apply { setLayers("MTN") })
            // buildKey(9, 5, 4) must give tile 4/9/5, which is the same x, y, zoom order as
            // buildUrl.
            assertFetches(src.buildKey(9, 5, 4), 4, 9, 5)
        }
    }

    companion object {
        private val server = TileServer.start()

        @JvmStatic
        @AfterClass
        fun stop() = server.stop()
    }
}
