package com.miberen.mapapp.wizard

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.dialog2.ConfirmDialog
import app.layer.AbstractAddMapWizardFragment
import app.layer.CacheCreateFragment
import app.layer.TileCacheUrlWizardFragment
import app.layer.TileLayerViewModel
import app.routes.CacheDownloader
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.TestMapViews
import com.miberen.mapapp.TestVariant
import com.miberen.mapapp.prepareMapScreen
import com.miberen.mapapp.waitFor
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tileserver.TileServer

/** Job 5: a custom online tile layer, entered, tested against a tile server and saved. */
@RunWith(RobolectricTestRunner::class)
class AddTiledOnlineLayerTest {

    private var server: TileServer? = null

    @After
    fun close() {
        server?.stop()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    private fun openForm(): AddTiledOnlineLayerFragmentActivity {
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant()))
        return Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity::class.java).setup().get()
    }

    private fun AddTiledOnlineLayerFragmentActivity.fill(baseUrl: String, name: String, minZoom: String, maxZoom: String) {
        findViewById<EditText>(R.id.et_base_url).setText(baseUrl)
        findViewById<EditText>(R.id.et_layer_name).setText(name)
        findViewById<EditText>(R.id.et_min_zoom).setText(minZoom)
        findViewById<EditText>(R.id.et_max_zoom).setText(maxZoom)
    }

    @Test
    fun aTestedLayerIsSavedAsAUserLayer() {
        val server = TileServer.start().also { server = it }
        val act = openForm()
        act.fill(server.baseUrl() + "tms/", "Island Tiles", "2", "16")
        act.findViewById<Spinner>(R.id.sp_url_scheme).setSelection(4) // TMS
        act.findViewById<Spinner>(R.id.sp_img_ext).setSelection(2) // .png
        val test = act.findViewById<FloatingActionButton>(R.id.bt_test)
        test.performClick()
        // the test tile came back as an image: the button now leads to the next step
        waitFor { test.isSelected }
        assertTrue(server.requests.get() >= 1)
        test.performClick()
        assertTrue(act.isFinishing)

        val layers = CacheDownloader.getInstance(act).queryLayers("label=?", arrayOf("Island Tiles"))
        assertEquals(1, layers.size)
        assertEquals(CustomTileCacheInfo::class.java.name, layers[0].className)
        // the saved layer fetches its tiles from the server entered, in its scheme
        val layer = CacheDownloader.getInstance(act).createTiledMapLayer(act, layers[0].id)!!
        assertEquals(server.baseUrl() + "tms/3/2/5", layer.getBaseTileUrl(2, 2, 3))
        // the map opened on it draws its tiles fetched from the server, and keeps them in the tile cache
        prepareMapScreen()
        TestMapViews.assertShowsTileInTheMiddle(TestMapViews.openMapOnTile(layers[0].id, 3, 2, 2).mapView, 3, 2, 2)
        assertTrue(AppStorageHelper.getStorageRoot(act).walk().any { it.path.endsWith("/3/2/2.png") })
    }

    @Test
    fun aFailedTestDoesNotLeadToTheNextStep() {
        val act = openForm()
        act.fill("http://127.0.0.1:9/", "Tiles", "2", "16")
        val test = act.findViewById<FloatingActionButton>(R.id.bt_test)
        test.performClick()
        // nothing answers there: the error is shown, and the button stays the one that runs the test
        waitFor { act.supportFragmentManager.fragments.any { it is ConfirmDialog } }
        assertFalse(test.isSelected)
    }

    @Test
    fun zoomFieldsOutOfBoundsStopTheTest() {
        val act = openForm()
        val minZoom = act.findViewById<EditText>(R.id.et_min_zoom)
        val maxZoom = act.findViewById<EditText>(R.id.et_max_zoom)
        val test = act.findViewById<FloatingActionButton>(R.id.bt_test)
        // a base URL is required
        act.fill("", "Tiles", "2", "16")
        test.performClick()
        assertNotNull(act.findViewById<EditText>(R.id.et_base_url).error)
        // min zoom at most 15, max zoom at most 21
        act.fill("http://127.0.0.1:9/", "Tiles", "16", "18")
        test.performClick()
        assertNotNull(minZoom.error)
        act.fill("http://127.0.0.1:9/", "Tiles", "3", "22")
        test.performClick()
        assertNull(minZoom.error)
        assertNotNull(maxZoom.error)
        // min above max marks both
        act.fill("http://127.0.0.1:9/", "Tiles", "9", "5")
        test.performClick()
        assertNotNull(minZoom.error)
        assertNotNull(maxZoom.error)
        assertTrue(!test.isSelected)
    }

    /** The URL page and the settings page as LayerSearchFragment pages them. */
    class UrlWizard : AbstractAddMapWizardFragment<UrlWizard.Pages>() {
        class Pages(f: Fragment) : FragmentStateAdapter(f) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int): Fragment =
                if (position == 0) TileCacheUrlWizardFragment() else CacheCreateFragment()
        }

        override fun createAdapter(fragment: Fragment) = Pages(fragment)
    }

    @Test
    fun theWizardPagesBindTheUrlAndSettingsToTheirModelAndAddTheLayer() {
        val server = TileServer.start().also { server = it }
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant()))
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, UrlWizard()).commitNow()
        val model = ViewModelProvider(act)[TileLayerViewModel::class.java]
        val next = act.findViewById<Button>(R.id.bt_wizard_next)
        waitFor { act.findViewById<EditText>(AppResourceIds.U1) != null }

        // the URL field writes the model's baseUrl; the button runs the tile check
        act.findViewById<EditText>(AppResourceIds.U1).setText(server.baseUrl() + "topo/")
        assertEquals(server.baseUrl() + "topo/", model.baseUrl)
        next.performClick()
        waitFor { model.enabled }
        assertTrue(server.requests.get() >= 1)
        // checked: on to the settings page, which shows the name taken from the URL
        next.performClick()
        waitFor { act.findViewById<EditText>(R.id.ipt_name)?.text?.toString() == "Topo" }
        assertEquals("Topo", act.findViewById<EditText>(R.id.ipt_cache_name).text.toString())
        next.performClick()
        assertTrue(act.isFinishing)
        assertEquals(1, CacheDownloader.getInstance(act).queryLayers("label=?", arrayOf("Topo")).size)
    }
}
