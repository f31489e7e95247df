/*
 * Drives map-area downloads end to end under Robolectric against a local tile server. A row
 * inserted straight into the repository's "blocks" table is picked up by the progress screen, the
 * details screen or the map's download menu, and every cached tile is then compared byte for byte
 * with TileServer.render. setUp installs the registry, starts the server and reports an
 * internet-capable network. close stops the server and clears the singletons, so each test gets
 * fresh instances. ServedLayer's latch lets a test hold back all tile fetching until the screen
 * under test has attached to the running download.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.dialog2.ConfirmDialog
import app.geo.UnitConverter
import theme.CommonStrings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import com.miberen.mapapp.lrt.TaskManager
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.MultilineCLabel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tileserver.TileServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Downloads: a map area's download with its progress screen, a stored area's preview, and a map
 * file downloaded from a web page.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests insert block rows directly into this repository's database and read the resulting
     * counts back through getBlockInfo.
     */
    private val repo = CachedMapRepository.getInstance(app)
    /**
     * Computes the tile columns and rows the test expects in the cache.
     */
    private val tileMath = TileMath()
    /**
     * Stays null until setUp has started the server, so close can skip stopping it.
     */
    private var server: TileServer? = null

    /** An XYZ layer served by the tile-server stand-in (made by class name, as a block's layer is). */
    class ServedLayer : TiledMapLayer(System.getProperty(TileServer.PROPERTY) + "xyz/", -1, "served", ".png", 18) {
        // a download fetches nothing until the test opens the gate
        override fun getBaseTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            // With the default latch of count 0 this returns at once; a closed gate holds each
            // fetch for at most 5 seconds before it goes ahead anyway.
            gate.await(5, TimeUnit.SECONDS)
            // The base URL comes from the system property named by TileServer.PROPERTY plus
            // "xyz/", and the cache prefix "served" is why tiles land under tilecache/served.
            return super.getBaseTileUrl(tx, ty, zoomLevel)
        }

        companion object {
            /**
             * Download threads read the latch that the test thread replaces, so the field must be
             * volatile for them to see the new one.
             */
            @Volatile
            var gate = CountDownLatch(0)
        }
    }

    @Before
    fun setUp() {
        ActivityRegistry.setInstance(ActivityRegistry.create(app, TestVariant()))
        server = TileServer.start()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without the internet capability on the active network, the app would treat itself as
        // offline and not fetch tiles.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Same as setUp but adds a transport type, so a test can switch between cellular and Wi-Fi to
     * exercise the Wi-Fi-only rule.
     */
    private fun network(transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun close() {
        server?.stop()
        // Singletons are dropped so the next test builds new ones against its own application and
        // database.
        CachedMapRepository.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Advances the main looper 20 ms of virtual time per round and sleeps 10 ms of real time so
     * background download threads progress. It returns quietly after 1000 rounds even if done()
     * never held, so the asserts after it are what detect a stall.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert. className may be null to store a block
     * that names no layer.
     */
    private fun block(className: String?, zMin: Int, zMax: Int): Long = repo.database.insert("blocks", null, ContentValues().apply {
        put("name", "Anaga"); put("type", "bbox"); put("className", className); put("minZoom", zMin); put("maxZoom", zMax)
        // A box of 0.04° latitude by 0.06° longitude; "created" is only given so the row is
        // complete.
        put("north", 28.56); put("east", -16.20); put("south", 28.52); put("west", -16.26); put("created", 1L)
    })

    @Test
    fun restartedDownloadLoadsTheAreaIntoTheCacheShowingItsProgress() {
        // The block names ServedLayer by class name, which the app instantiates to fetch and cache
        // its tiles.
        val id = block(ServedLayer::class.java.name, 10, 11)
        // This extra makes the progress screen restart the download of the given block rather than
        // start a new one.
        val intent = Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", id)
        // the screen takes the running download up before it can end
        ServedLayer.gate = CountDownLatch(1)
        val controller = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, intent).setup().visible()
        val act = controller.get()
        // Idling lets the screen attach to the download while the gate still holds every fetch
        // back.
        shadowOf(Looper.getMainLooper()).idle()
        ServedLayer.gate.countDown()
        // The label's value view is taken before the activity finishes, so its final text can
        // still be read afterwards.
        val tilesCount = act.findViewById<MultilineCLabel>(AppResourceIds.tilesCount).valueView as AdjustingTextView
        // The progress activity finishes itself once the download has ended, which is the signal
        // to check the results.
        idleUntil { act.isFinishing }

        // every tile of the area at both levels is in the cache, as the server made it
        val root = AppStorageHelper.getStorageRoot(app)
        for (z in 10..11) {
            // Columns run from the west edge to the east edge, and rows from the north edge to the
            // south edge, because tile y grows southward.
            for (x in tileMath.lonToTileX(-16.26, z, 256)..tileMath.lonToTileX(-16.20, z, 256))
                for (y in tileMath.latToTileY(28.56, z, 256)..tileMath.latToTileY(28.52, z, 256)) {
                    val file = File(root, "tilecache/served/$z/$x/$y.png")
                    // The file path is the assertion message, so a missing or differing tile names
                    // itself; readBytes throws if the file is absent.
                    assertTrue(file.path, file.readBytes().contentEquals(TileServer.render(z, x, y)))
                }
        }
        // the block counts them all loaded, the screen showed them done and hands over to the list
        val info = repo.getBlockInfo(id)!!
        // Loaded, skipped and downloaded counts are compared together, so a failure shows all
        // three at once.
        assertEquals(listOf(info.tileCount, 0L, info.tileCount), listOf(info.loadedTiles, info.skippedTiles, info.downloadedTiles))
        // The label shows the done count and the total on two lines, both equal to the block's
        // tile count once finished.
        assertEquals("${info.tileCount}\n${info.tileCount}", tilesCount.text.toString())
        // After finishing, the screen starts the cached-maps list with this block selected.
        val next = shadowOf(act).nextStartedActivity
        assertEquals(CachedMapsListFragmentActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getLongExtra("selected_blkDlId", -1L))
        // No long-running task may remain registered after the download.
        assertEquals(null, TaskManager.currentTask)
    }

    @Test
    fun previewShowsTheStoredAreaAndWarnsOutsideItsZoomLevels() {
        val id = block(ServedLayer::class.java.name, 10, 11)
        val act = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java,
            Intent(app, CachedMapDetailsFragmentActivity::class.java).putExtra("blk_id", id)).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Anaga", act.findViewById<TextView>(R.id.tv_details).text.toString())
        assertEquals("Zoomlevels 10 - 11", act.findViewById<TextView>(R.id.tv_zoomlevels).text.toString())
        // The preview map fragment lives in the child fragment manager of
        // BlockDownloadPreviewFragment, not in the activity's own manager.
        val preview = act.supportFragmentManager.fragments.first { it is BlockDownloadPreviewFragment }
            .childFragmentManager.findFragmentById(R.id.fragment_preview_map) as TileMapPreviewFragment
        val warning = act.findViewById<TextView>(R.id.tv_warning)
        // The preview opens within the block's zoom range 10–11, so the warning starts hidden.
        assertEquals(View.GONE, warning.visibility)
        // Zoom 14 lies above maxZoom 11, which makes the warning appear with " !" appended to the
        // message.
        preview.getMapEventHandler().setZoomLevel(14)
        assertEquals(View.VISIBLE, warning.visibility)
        assertEquals(app.getString(R.string.err_zoom_level_out_of_bounds) + " !", warning.text.toString())

        // a block whose layer can't be had shows the error with its way out
        val lost = block(null, 10, 11)
        // The main looper is not idled here; the error container is already visible after setup.
        val act2 = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java,
            Intent(app, CachedMapDetailsFragmentActivity::class.java).putExtra("blk_id", lost)).setup().visible().get()
        assertEquals(View.VISIBLE, act2.findViewById<View>(R.id.container_error).visibility)
        assertEquals(app.getString(R.string.resolve), act2.findViewById<TextView>(R.id.bt_resolve_error).text.toString())
    }

    @Test
    fun aStoredAreaWhoseLayerClassIsGoneShowsTheError() {
        // a block stored by an older version names a layer class this one no longer has
        val id = block("com.miberen.mapapp.RetiredLayer", 10, 11)
        val act = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java,
            Intent(app, CachedMapDetailsFragmentActivity::class.java).putExtra("blk_id", id)).setup().visible().get()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.container_error).visibility)
    }

    /** Download tiles (map item 20): the map's own layer, fetched from the URL its tile-server lookup gave into its cache, then listed with its tile count. */
    @Test
    fun theMapsLayerIsDownloadedIntoItsCacheAndListed() {
        prepareMapScreen()
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
        // Waits first for the map to have a layer, then for that layer to finish loading, before
        // its cache is touched.
        idleUntil { map.mapView.tiledMapLayer != null }
        val layer = map.mapView.tiledMapLayer as CachedTileLayer
        idleUntil { layer.isLoaded }
        // the layer's cache starts empty, whatever the tests before left in the storage root
        val cache = File(AppStorageHelper.getStorageRoot(app), "tilecache/" + layer.cachePrefix)
        cache.deleteRecursively()
        // a small area: the layer's box at two zoom levels
        layer.minZoomLevel = 10
        layer.maxZoomLevel = 11
        shadowOf(map).clickMenuItem(20)
        shadowOf(Looper.getMainLooper()).idle()
        // The confirmation is found among nested fragments, and its dialog is an appcompat
        // AlertDialog, unlike the framework one used for ConfirmDialog.
        val ask = dialogs(map.supportFragmentManager).single { it is CacheDownloadDialog }.dialog as androidx.appcompat.app.AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Re-queries all block ids on each call; use closes the cursor, and List(c.count) steps
        // through it once per row.
        val blocks = { repo.database.rawQuery("SELECT _id FROM blocks", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } } }
        idleUntil { blocks().isNotEmpty() }

        // single() requires the download to have stored exactly one block.
        val info = repo.getBlockInfo(blocks().single())!!
        val files = cache.walk().filter { it.isFile }.toList()
        // Cache paths are zoom/x/y.png, so each file's grandparent directory is its zoom level.
        assertEquals(setOf("10", "11"), files.map { it.parentFile!!.parentFile!!.name }.toSet())
        // every tile of the area is in the cache and counted (the map's own drawing may have fetched a few of them first)
        assertEquals(listOf(info.tileCount, info.tileCount), listOf(files.size.toLong(), info.loadedTiles + info.skippedTiles))
        for (f in files) {
            val z = f.parentFile!!.parentFile!!.name.toInt()
            // The parent directory name gives x and the file name without its extension gives y,
            // so the expected bytes come from render(z, x, y).
            assertTrue(f.path, f.readBytes().contentEquals(TileServer.render(z, f.parentFile!!.name.toLong(), f.nameWithoutExtension.toLong())))
        }
        val list = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().visible().get().findViewById<RecyclerView>(android.R.id.list)
        idleUntil { list.childCount > 0 }
        val n = info.tileCount.toInt()
        // The first row's tile count uses the plural resource with the count both as quantity and
        // as format argument.
        assertEquals(app.resources.getQuantityString(R.plurals.tiles, n, n), list.getChildAt(0).findViewById<TextView>(R.id.tv_tile_count).text.toString())
    }

    /** The island's layer has a spot on the island in its bounds, and not one in the ocean far south-west. */
    @Test
    fun theIslandsLayerHasTheIslandInItsBoundsAndNotTheOcean() {
        val layer = TeneriffaMTNRasterTileCacheInfo()
        // The arguments go longitude, latitude, zoom: a point on the island at zoom 10 lies inside
        // the bounds.
        assertTrue(layer.isLatLonInBounds(-16.5, 28.3, 10))
        assertFalse(layer.isLatLonInBounds(-29.5, 16.0, 10))
    }

    /**
     * Walks fragment managers depth-first, listing each dialog fragment before any dialogs in its
     * children.
     */
    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    /** Taps the page's link to the file and says yes to its download. */
    private fun tapLinkAndConfirm(host: FragmentActivity, fragment: DownloadFragment, url: String): String {
        val webView = fragment.requireView() as WebView
        // true means the fragment handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        idleUntil { dialogs(host.supportFragmentManager).any { it is ConfirmDialog } }
        val confirm = dialogs(host.supportFragmentManager).first { it is ConfirmDialog }
        val dialog = confirm.dialog as AlertDialog
        // The message is read before the positive click, which dismisses the dialog.
        val msg = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return msg
    }

    @Test
    fun fileLinkedOnAPageIsDownloadedIntoTheTargetFolder() {
        val dir = File(app.filesDir, "maps")
        // The linked file is served as the bytes of tile 1/0/0, and its .zip ending matches the
        // dl.fext argument.
        val url = server!!.baseUrl() + "xyz/1/0/0.zip"
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = DownloadFragment().apply {
            arguments = Bundle().apply {
                putString("url", server!!.baseUrl() + "xyz/0/0/0.png"); putString("dl.dir", dir.path); putString("dl.fext", ".zip")
            }
        }
        // commitNow makes the fragment's WebView exist before the test taps a link.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // on mobile data the download is refused: it may use Wi-Fi only
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The expected size is the length of the rendered tile, formatted just as the prompt
        // formats it.
        val size = UnitConverter.formatByteCount(app, TileServer.render(1, 0, 0).size.toLong())
        assertEquals("${app.getString(CommonStrings.download)} '0.zip' ($size) ?", tapLinkAndConfirm(host, fragment, url))
        // The error dialog is the last ConfirmDialog found, since it was added after the prompt.
        val error = dialogs(host.supportFragmentManager).last { it is ConfirmDialog }
        assertEquals(app.getString(StringRes.downloadError), error.requireArguments().getString("title"))
        assertFalse(File(dir, "0.zip").exists())
        // Dismissing the error leaves only the new prompt for the next lookup to find.
        error.dismiss()

        network(NetworkCapabilities.TRANSPORT_WIFI)
        tapLinkAndConfirm(host, fragment, url)
        // The host activity finishes once the file is written, so its finishing marks completion.
        idleUntil { host.isFinishing }
        assertTrue(host.isFinishing)
        assertTrue(File(dir, "0.zip").readBytes().contentEquals(TileServer.render(1, 0, 0)))
    }
}
