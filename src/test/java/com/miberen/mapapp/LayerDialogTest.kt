/*
 * Tests the layers dialog, BuiltInLayersPagerAdapter, against two hosts. One is a minimal Host
 * activity that puts the picked overlay straight onto a ScreenTileMapView2. The other is the full
 * map screen fed by a local tile server. Variant registers one base-layer class and one overlay
 * class, denies the license check and names Host as the map activity. Tests find a dialog page by
 * polling its child fragments with waitFor until the page's list adapter is set. close clears the
 * downloader and registry singletons.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import app.geocode.SearchResult
import app.routes.CacheDownloader
import com.miberen.mapapp.view.WideSeekbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class LayerDialogTest {

    private class Variant : TestVariant(
        arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java), arrayOf(AtlTileCacheInfo.AtlHillshadingOverlay::class.java)
    ) {
        /**
         * checkLicense returns false, so the dialogs run as for an unlicensed user.
         */
        override fun getAdsProvider(ctx: Context) = object : AdsProvider {
            override fun checkLicense(ctx: Context) = false
        }
        /**
         * Makes Host the map activity the registry reports, so the dialog treats it as the map
         * screen.
         */
        override fun getMapActivityClass(): Class<*> = Host::class.java
    }

    /** A map screen as the layer dialogs see it: it shows the picked tiled overlay, or takes it off. */
    class Host : AppCompatActivity(), IMapEventHandler {
        /**
         * Set in onCreate; the dialog callbacks reach it only after setup().
         */
        lateinit var map: ScreenTileMapView2
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            map = ScreenTileMapView2(this)
            setContentView(map)
        }
        override fun getViewAt(index: Int) = map
        override fun getOverlayManager(id: Int): OverlayManager? = null
        /**
         * Looks the picked layer up by id through the downloader and shows it as the map's tiled
         * overlay; returning true reports that the pick was taken.
         */
        override fun onLayerSelected(layerInfo: CacheDownloader.LayerInfo, index: Int): Boolean {
            map.tiledOverlay = CacheDownloader.getInstance(this).getLayer(this, layerInfo.id)
            return true
        }
        /**
         * Called when an overlay is switched off or cleared; it removes the overlay from the map.
         */
        override fun resetOverlayState(overlay: Int) { map.tiledOverlay = null }
        override fun setLayer(layerInfo: CacheDownloader.LayerInfo, index: Int) = false
        override fun setSelectedLayer(layerId: Long) {}
        override fun getTrackId(index: Int) = -1L
        override fun getOverlayId(index: Int) = getCheckedLayerId(index)
        override fun onLoadStateChanged(state: Int) {}
        override fun onAnimationChanged(value: Int) {}
        override fun onSelectionChanged(selectedIds: ArrayList<*>?) {}
        override fun onSearchResults(searchResults: MutableList<SearchResult>) {}
    }

    @After
    fun close() {
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun toggleTabSwitchesTheMapsTiledOverlayOnAndOffAndClearTakesItOff() {
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, Variant()))
        // single() requires exactly one overlay among the layer infos, the hillshading class from
        // Variant.
        val hillshade = CacheDownloader.getInstance(ctx).getLayerInfos(false).single { it.isOverlay }
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val dialog = BuiltInLayersPagerAdapter()
        dialog.show(host.supportFragmentManager, "layers")
        // The page is taken only once its list adapter exists; before that it has no rows to
        // click.
        val page = waitFor { dialog.childFragmentManager.fragments.filterIsInstance<BuiltInLayersPagerAdapter.OverlaysPage>().firstOrNull()?.takeIf { it.getListAdapter() != null } }
        val list = page.listView
        // groups: the base layers, then the overlays
        val row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
        assertEquals(hillshade, page.getListAdapter()!!.getChild(1, 0))

        list.performItemClick(View(host), row, 0)
        assertEquals(hillshade.id, host.map.tiledOverlay!!.expirationMillis)
        assertTrue(list.isItemChecked(row))

        // A second click on the same row turns the overlay off again.
        list.performItemClick(View(host), row, 0)
        assertNull(host.map.tiledOverlay)

        list.performItemClick(View(host), row, 0)
        // The overlay is switched back on first, so that Clear has an overlay to remove.
        dialog.requireView().findViewById<Button>(R.id.bt_clear_overlay).performClick()
        assertNull(host.map.tiledOverlay)
    }

    /** The map as the launcher opens it: "Layers" picks another base layer, then a layer usable as overlay (with its opacity panel), which "Clear" takes off. */
    @Test
    fun theMapsLayersItemSwitchesTheBaseLayerAndATiledOverlay() {
        prepareMapScreen()
        goOnline()
        val server = TileServer.start()
        try {
            val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
            waitFor { map.mapView.tiledMapLayer }
            val start = map.mapView.tiledMapLayer!!.expirationMillis
            // Menu item 1 opens the dialog under the tag "layerToggle"; the dialog is looked up
            // again on each opening.
            fun openLayers(): BuiltInLayersPagerAdapter {
                map.onOptionsItemSelected(RoboMenuItem(1))
                return waitFor { map.supportFragmentManager.findFragmentByTag("layerToggle") as BuiltInLayersPagerAdapter? }
            }

            var dialog = openLayers()
            val bases = waitFor { dialog.childFragmentManager.fragments.filterIsInstance<BuiltInLayersPagerAdapter.BaseLayersPage>().firstOrNull()?.takeIf { it.getListAdapter() != null } }
            // Picks the first base layer in group 0 whose id differs from the start layer.
            val other = (0 until bases.getListAdapter()!!.getChildrenCount(0)).map { bases.getListAdapter()!!.getChild(0, it) as CacheDownloader.LayerInfo }.first { it.id != start }
            val row = bases.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, bases.getListAdapter()!!.let { a -> (0 until a.getChildrenCount(0)).first { a.getChild(0, it) == other } }))
            // a tap on its row, as a finger gives it, reaches the list: the row holds no control that takes it
            bases.listView.getChildAt(row - bases.listView.firstVisiblePosition).tap()
            waitFor { map.mapView.tiledMapLayer?.takeIf { it.expirationMillis == other.id } }

            // the start layer made usable as overlay (the switch in "manage layers") is listed with the overlays
            CacheDownloader.getInstance(map).setUsableAsOverlay(start, true)
            dialog = openLayers()
            val page = waitFor { dialog.childFragmentManager.fragments.filterIsInstance<BuiltInLayersPagerAdapter.OverlaysPage>().firstOrNull()?.takeIf { it.getListAdapter() != null } }
            // Finds the start layer's index among the overlay group's children by id.
            val index = page.getListAdapter()!!.let { a -> (0 until a.getChildrenCount(1)).first { (a.getChild(1, it) as CacheDownloader.LayerInfo).id == start } }
            page.listView.performItemClick(View(map), page.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, index)), 0)
            waitFor { map.mapView.tiledOverlay?.takeIf { it.expirationMillis == start } }
            // picked, it gets the opacity panel, whose seek bar sets the overlay's opacity
            assertEquals(View.VISIBLE, map.findViewById<View>(R.id.view_switcher).visibility)
            map.findViewById<View>(R.id.bt_toggle_overlay_opacity).performClick()
            (map.findViewById<WideSeekbar>(R.id.seekbar_overlay_opacity).getChildAt(1) as SeekBar).progress = 40
            assertEquals(40f, map.mapView.tiledOverlay!!.opacity)
            // the map draws the overlay's tiles over the base layer's at that opacity (40 % of 255)
            waitFor { drawnTiles(map.mapView, 102).takeIf { it > 0 } }
            dialog.requireView().findViewById<Button>(R.id.bt_clear_overlay).performClick()
            assertNull(map.mapView.tiledOverlay)
        } finally {
            server.stop()
        }
    }

    /**
     * Idles the main looper, returns the first non-null value, and sleeps 20 ms between tries.
     * After 200 tries it throws AssertionError with the same message whatever was being waited
     * for.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("the dialog's list did not load")
    }
}
