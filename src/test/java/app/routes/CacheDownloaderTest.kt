/*
 * Robolectric tests of the layer registry kept by the CacheDownloader singleton. It lists built-in
 * layers from the classes named by the installed ActivityRegistry variant, adds a user layer
 * copied from an initialized built-in template, switches that layer off and deletes it. Before
 * each test a TestVariant with three tile-cache classes and two overlay classes is installed.
 * After each test both singletons are cleared, so the next getInstance call builds its lists from
 * a fresh variant.
 */
package app.routes

import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AtlESRITileCacheInfo
import com.miberen.mapapp.AtlGoogleTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.SpainCatastralOverlay
import com.miberen.mapapp.TestVariant
import com.miberen.mapapp.TiledMapLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheDownloaderTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun variant() = ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(
        arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java, AtlESRITileCacheInfo.ESTopoTC::class.java, AtlGoogleTileCacheInfo.GSatTC::class.java),
        arrayOf(AtlTileCacheInfo.AtlHillshadingOverlay::class.java, SpainCatastralOverlay::class.java))))

    @After
    fun close() {
        // The downloader is cleared first and then the variant registry it was built from, so no
        // layer list carries over into the next test.
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun builtInAndUserLayers() {
        val reg = CacheDownloader.getInstance(ctx)
        val app = ActivityRegistry.get(ctx)
        // the built-in rows are the classes the app names, the overlay classes flagged as overlays
        val builtIn = reg.getLayerInfos(false)
        assertEquals(app.tileCacheInfoClasses.map { it.name } + app.overlayClasses.map { it.name }, builtIn.map { it.className })
        assertEquals(app.overlayClasses.map { it.name }, builtIn.filter { it.isOverlay }.map { it.className })
        val base = builtIn.first()
        // The first built-in row is the first base class, and it is expected to get id 0; getLayer
        // below uses that id as its key.
        assertEquals(0L, base.id)

        // a user layer configured like a built-in one, shown as overlay
        val template = reg.getLayer(ctx, base.id)!!
        // The template gets max zoom 12 and cache folder "mine". The later assertions expect the
        // user layer to carry both, with a slash added to the cache prefix.
        template.initialize(ctx, TiledMapLayer.InitConfig("https://tiles.example/", "Mine", "mine", ".png", 3, 12, 256, true, false), null)
        // The returned info must not be null. It is then looked up both by its row id and by its
        // layerKey.
        val user = reg.addUserLayer(ctx, template, cacheable = true, overlay = true, bbox = null)!!
        assertTrue(user.isUserLayer() && user.isWritable)
        assertTrue(reg.getLayers(true, true).contains(user))
        val layer = reg.getLayer(ctx, user.layerKey)!!
        assertEquals("https://tiles.example/", layer.baseUrl)
        assertEquals(12, layer.maxZoomLevel)
        assertEquals("mine/", layer.cachePrefix)

        // rebuilding the built-in list keeps user layers; a switched-off layer leaves the lists
        reg.rebuildLayerLists(ctx)
        assertNotNull(reg.getLayerInfo(user.id))
        reg.setLayerActive(user.id, false)
        assertFalse(reg.isLayerActive(user.id))
        assertFalse(reg.getLayers(true, true).contains(user))
        // With the user layer switched off, no row from this query (not an overlay, not hidden,
        // bulk-downloadable) may be an overlay.
        assertTrue(reg.queryLayers("overlay=? AND hidden!=? AND bulkdownload=?", arrayOf("0", "1", "1")).none { it.isOverlay })
        assertTrue(reg.deleteLayer(user.id))
    }
}
