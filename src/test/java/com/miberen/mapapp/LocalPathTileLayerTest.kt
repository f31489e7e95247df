/*
 * Checks a layer that reads its tiles from a folder on disk, both through the map and piece by
 * piece. The first test writes one rendered tile into a temp folder, registers the folder as a
 * user layer through the shared downloader and opens the map on that tile. The second initialises
 * the layer by hand, checks its tile path, runs its loader into a small bitmap cache, and then
 * points a layer at a missing folder to see the error reported.
 */
package com.miberen.mapapp

import app.routes.CacheDownloader
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class LocalPathTileLayerTest {

    /**
     * Both singletons keep state between tests in one process, so each is reset here.
     */
    @After
    fun close() {
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /** A tile folder added as a user layer: the map opened on it draws its tiles. */
    @Test
    fun aTileFolderLayerIsDrawnOnTheMap() {
        prepareMapScreen()
        val ctx = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("tiles").toFile()
        // The path is zoom/x/y, so this is zoom 3, column 3, row 3, the same tile the map is
        // opened on below.
        File(dir, "3/3/3.png").apply { parentFile!!.mkdirs() }.writeBytes(TileServer.render(3, 3, 3))
        val folder = LocalPathTileLayer()
        folder.initialize(ctx, TiledMapLayer.InitConfig("", "Mine", dir.path, ".png", 0, 18, 256, true, false), null)
        val info = CacheDownloader.getInstance(ctx).addUserLayer(ctx, folder, true, false, null)!!
        val map = TestMapViews.openMapOnTile(info.id, 3, 3, 3)
        assertTrue(map.mapView.tiledMapLayer is LocalPathTileLayer)
        TestMapViews.assertShowsTileInTheMiddle(map.mapView, 3, 3, 3)
    }

    @Test
    fun showsTheTilesOfAUserFolder() {
        val dir = Files.createTempDirectory("tiles").toFile()
        File(dir, "3/1/2.png").apply { parentFile!!.mkdirs() }.writeBytes(TileServer.render(3, 1, 2))
        val layer = LocalPathTileLayer()
        val errors = TileResultHolder()
        layer.initialize(RuntimeEnvironment.getApplication(),
            TiledMapLayer.InitConfig("", "Mine", dir.path, ".png", 0, 18, 256, true, false), errors)
        assertTrue(layer.isInitialized && !errors.hasErrors())
        // getTileUrl takes x, y, zoom in that order, while the file is stored as zoom/x/y, so (1,
        // 2, 3) maps to 3/1/2.png.
        assertEquals("${dir.path}/3/1/2.png", layer.getTileUrl(1, 2, 3))

        val cache = TileBitmapCache(8)
        val tile = CachedTile(layer, 1, 2, 3)
        val states = ArrayList<Int>()
        val loader = layer.createTileLoader(tile)
        loader.drawTile(FsProvider(cache, dir, dir), object : LoadCallback {
            override fun onTileLoaded(reqId: Int, tile: Tile) { states.add(reqId) }
        })
        // run() is called on the test thread, so the callback has already fired when the
        // assertions read the request ids.
        loader.run()
        assertEquals(listOf(1), states)
        assertNotNull(cache.getBitmap(tile.tileId!!))

        // a folder that is not there is reported
        val missing = TileResultHolder()
        LocalPathTileLayer().initialize(RuntimeEnvironment.getApplication(),
            TiledMapLayer.InitConfig("", "Gone", File(dir, "gone").path, ".png", 0, 18, 256, true, false), missing)
        assertTrue(missing.hasErrors())
    }
}
