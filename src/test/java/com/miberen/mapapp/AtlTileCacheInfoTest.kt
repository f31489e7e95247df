/*
 * Checks that layers get tile addresses only after a server lookup. startDownload starts the
 * lookup and reports through a LoadListener, which lookUp polls. Before each test the network
 * reports internet access, and after each test the tile-server system property is cleared. One
 * test runs each built-in layer scheme against a local TileServer and compares the fetched bytes
 * with what the server renders. The other points the setting at a stopped server, so the lookup
 * fails. It shows that one layer falls back to its own server and another is left without tiles.
 */
package com.miberen.mapapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class AtlTileCacheInfoTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Counts finished loads and keeps the last error code. lookUp stops on whichever of these
     * changes first.
     */
    private class Listener : TiledMapLayer.LoadListener {
        var loaded = 0
        var error: TiledMapLayer.LoadListener.ErrorCode? = null
        override fun onLayerLoaded(layer: TiledMapLayer, message: String?) { loaded++ }
        override fun onLoadError(layer: TiledMapLayer, errorCode: TiledMapLayer.LoadListener.ErrorCode, message: String?) {
            error = errorCode
        }
    }

    @Before
    fun online() {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the internet capability before any lookup runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun clearSetting() {
        System.clearProperty(ElevationApi.TILE_SERVER_SETTING)
    }

    private fun lookUp(layer: AtlTileCacheInfo): Listener {
        val listener = Listener()
        // true means the lookup was started. Its result arrives later through the listener.
        assertTrue(layer.startDownload(ctx, listener))
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds. Each round idles the main looper so that posted callbacks
        // run, and the loop stops at the first load or error.
        while (listener.loaded == 0 && listener.error == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return listener
    }

    /** Each built-in scheme (XYZ, ZYX, quadkey, Google query, WMS GetMap) reaches the right tile. */
    @Test
    fun builtInLayersGetTheirTilesFromTheLookedUpServer() {
        // Each layer must have no address before its lookup. It must load exactly once with no
        // error, and then its base address must point at the local server and serve the same tile
        // bytes the server renders.
        val server = TileServer.start()
        try {
            val layers = listOf(
                AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo(), AtlESRITileCacheInfo.ESTopoTC(),
                AtlBingTileCacheInfo.BRoadTC(), AtlGoogleTileCacheInfo.GSatTC(), AtlEarthAtNightTileCacheInfo(),
                SpainCatastralOverlay()
            )
            for (layer in layers) {
                assertNull(layer.getTileUrl(5, 11, 5))
                val result = lookUp(layer)
                assertNull(result.error)
                assertEquals(1, result.loaded)
                assertTrue(layer.isLoaded)
                // The layer's arguments run x, y, zoom, so (5, 11, 5) is zoom 5, x 5, y 11, which
                // matches render(5, 5, 11).
                val url = layer.getBaseTileUrl(5, 11, 5)!!
                assertTrue(url, url.startsWith(server.baseUrl()))
                assertTrue(url, URL(url).readBytes().contentEquals(TileServer.render(5, 5, 11)))
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aFailedLookupFallsBackToTheLayersOwnServer() {
        val server = TileServer.start()
        // Starting and then stopping the server gives a base URL that nothing answers, so a lookup
        // there fails.
        server.stop()
        System.setProperty(ElevationApi.TILE_SERVER_SETTING, server.baseUrl())
        val osm = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
        assertEquals(TiledMapLayer.LoadListener.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK, lookUp(osm).error)
        // The fallback address is zoom/x/y, so getTileUrl(5, 11, 5) becomes 5/5/11.
        assertEquals("https://tile.openstreetmap.org/5/5/11", osm.getTileUrl(5, 11, 5))
        // without a fallback the layer stays without tiles
        val outdoors = AtlTileCacheInfo.OutdoorsTCInfo()
        assertEquals(TiledMapLayer.LoadListener.ErrorCode.ERR_UNKNOWN, lookUp(outdoors).error)
        assertNull(outdoors.getTileUrl(5, 5, 11))
    }
}
