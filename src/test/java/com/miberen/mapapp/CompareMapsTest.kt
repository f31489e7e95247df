/*
 * Installs a test variant with three layer classes and an internet-capable network. It sets the
 * map's layer preference to id 0, opens the compare screen and waits until both expandable lists
 * have adapters. Each list's group 0 holds LayerInfo children. The layer list shows all three
 * layers and checks the current one, while the overlay list leaves out the layer currently on the
 * map. Clicking a child sets the map view's layer or overlay. After a new layer is picked, the
 * overlay list is rebuilt without it, so the test waits for that too.
 */
package com.miberen.mapapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.ExpandableListView
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Two layers compared: one list picks the map's layer, the other the layer drawn over it. */
@RunWith(RobolectricTestRunner::class)
class CompareMapsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // a map screen opened by an earlier test may have left the registry of another variant's layers
        CacheDownloader.clearInstance()
        // The test expects these three classes to appear as layer ids 0, 1 and 2, in this order.
        ActivityRegistry.setInstance(ActivityRegistry.create(app, TestVariant(arrayOf(
            AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java, AtlESRITileCacheInfo.ESTopoTC::class.java,
            AtlGoogleTileCacheInfo.GSatTC::class.java))))
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun close() {
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /**
     * Up to 300 rounds of 20 ms of looper time, stopping as soon as done() holds. It does not fail
     * by itself.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * Reads the layer ids of the children under group 0, the only group these tests look at.
     */
    private fun ExpandableListView.childIds(): List<Long> =
        (0 until expandableListAdapter.getChildrenCount(0)).map { (expandableListAdapter.getChild(0, it) as CacheDownloader.LayerInfo).layerId }

    private fun ExpandableListView.clickChild(child: Int) {
        // Turns a child index into the flat list position, which also counts the group header,
        // before clicking.
        val pos = getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child))
        performItemClick(null, pos, 0L)
    }

    @Test
    fun layerAndOverlayArePickedSideBySide() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 0L).commit()
        val act = Robolectric.buildActivity(CompareMapsActivity::class.java).setup().visible().get()
        val layerList = act.findViewById<android.view.View>(R.id.compare_layers_layer).findViewById<ExpandableListView>(android.R.id.list)
        val overlayList = act.findViewById<android.view.View>(R.id.compare_layers_overlay).findViewById<ExpandableListView>(android.R.id.list)
        idleUntil { layerList.expandableListAdapter != null && overlayList.expandableListAdapter != null }

        // the layer list checks the map's layer; the overlay list leaves it out
        assertEquals(listOf(0L, 1L, 2L), layerList.childIds())
        // Flat position 1 is child 0 after the header at 0, which is layer 0 from the preference.
        assertEquals(1, layerList.checkedItemPosition)
        assertEquals(listOf(1L, 2L), overlayList.childIds())

        // The overlay is picked first, while the layer is still 0. Child 1 of [1, 2] is layer 2.
        overlayList.clickChild(1)
        layerList.clickChild(1)
        // Layer child 1 is layer 1. The views' expirationMillis are expected to equal the picked
        // ids, 1 for the layer and 2 for the overlay.
        assertEquals(1L, act.mapView.tiledMapLayer!!.expirationMillis)
        assertEquals(2L, act.mapView.tiledOverlay!!.expirationMillis)
        // the overlay list now leaves out the layer just picked
        idleUntil { overlayList.childIds() == listOf(0L, 2L) }
        assertEquals(listOf(0L, 2L), overlayList.childIds())
        // The overlay, layer 2, is child 1 of [0, 2], which is flat position 2 after the header.
        assertEquals(2, overlayList.checkedItemPosition)
    }
}
