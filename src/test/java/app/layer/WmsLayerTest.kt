/*
 * Exercises adding a WMS layer end to end against a local tile server. The flow runs from choosing
 * a server in the suggestions dialog, through loading its capabilities and filling the wizard's
 * layer page, to saving the layer and fetching a tile through it. The legend drawer item is then
 * checked both online and offline. Each test starts online with a fresh server and a registry
 * whose variant offers one tile cache class, and the @After hook stops the server, clears a system
 * property and resets both singletons. Connectivity is switched by replacing the active network's
 * capabilities, which decides whether the legend item loads fresh info or shows what it cached.
 */
package app.layer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.dialog2.AlertWebViewDialogFragment
import app.dialog2.WMSServerSuggestionsDialogFragment
import app.routes.CacheDownloader
import app.wms.CapabilitiesLoader
import app.wms.CompassDrawView
import app.wms.WMSLayerInfo
import app.wms.WmsLayerConfig
import app.wms.WmsLegendFragment
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.R
import com.miberen.mapapp.TestVariant
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.WmsInfoCache
import app.geo.Md5Hasher
import com.miberen.mapapp.ui.NumberEditView
import com.miberen.mapapp.pressButton
import com.miberen.mapapp.waitFor
import com.google.android.material.textfield.TextInputEditText
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import res.id
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class WmsLayerTest {

    /** The wizard's host: it takes the server URL the suggestion dialog hands on. */
    class Host : AppCompatActivity(), AlertWebViewDialogFragment.WebViewClickListener {
        /**
         * The suggestions dialog's confirm button sets this through onLinkClicked; it stays null
         * until then.
         */
        var url: String? = null
        override fun onLinkClicked(url: String) { this.url = url }
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: TileServer

    private fun setOnline(online: Boolean) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline is simulated as a network whose capabilities lack INTERNET, not as having no
        // network at all.
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Before
    fun start() {
        setOnline(true)
        server = TileServer.start()
        // The variant is limited to the one tile cache class listed here.
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java))))
    }

    @After
    fun stop() {
        server.stop()
        // Clears the elevation tile-server property, so a value left by a test cannot reach the
        // next one.
        System.clearProperty(ElevationApi.TILE_SERVER_SETTING)
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /** The legend drawer item of [layerId] on the stand-in's WMS, its view once loaded. */
    private fun legendView(host: Host, capsUrl: String, layerId: String): View {
        // The legend item gets its activity through a property rather than its constructor, so the
        // activity is assigned before createView.
        val item = WmsLegendFragment(capsUrl, layerId).apply { activity = host }
        val view = item.createView(host, LayoutInflater.from(host), FrameLayout(host))
        // The title text fills in asynchronously, and a non-empty id.u marks the end of loading.
        waitFor { view.findViewById<TextView>(id.u).text.isNotEmpty() }
        return view
    }

    /** A server picked from the suggestions, one of its layers saved by the wizard's page, shown with its legend. */
    @Test
    fun aSuggestedServersLayerIsAddedAndShowsItsLegend() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // showNow attaches the dialog synchronously, so it can be found by its tag right away.
        WMSServerSuggestionsDialogFragment().showNow(host.supportFragmentManager, "sug")
        val dlg = host.supportFragmentManager.findFragmentByTag("sug")!!
        // The server list loads in the background, so the test waits until the adapter has rows.
        waitFor { (dlg.view?.findViewById<ListView>(ViewIds.listview)?.adapter?.count ?: 0) > 0 }
        val list = dlg.requireView().findViewById<ListView>(ViewIds.listview)
        assertEquals("Stand-in WMS", list.adapter.getItem(0).toString())
        // Clicking the first row selects that server and shows the coordinate systems it offers.
        list.performItemClick(null, 0, 0)
        assertEquals("EPSG:3857, EPSG:4326", dlg.requireView().findViewById<TextView>(ViewIds.tv_crs).text.toString())
        // The fab hands the chosen server's capabilities URL to the host through onLinkClicked.
        dlg.requireView().findViewById<View>(ViewIds.fab).performClick()
        val capsUrl = server.baseUrl() + "wms"
        assertEquals(capsUrl, host.url)

        // the wizard's first steps: the server's capabilities and the layer chosen from them
        val model = ViewModelProvider(host)[LayerViewModel::class.java]
        // loadLayerSource fetches and parses the capabilities; the !! makes a failed load fail the
        // test at this point.
        val source = CapabilitiesLoader().loadLayerSource(host.url!!)!!
        model.layerSource = source
        // findLayer looks the layer up by its name, grid.
        model.layer = source.capabilities.findLayer("grid")
        model.layerConfig = WmsLayerConfig(source.getServiceUrl(), source.capabilities.version, "image/png")

        val page = WmsLayerFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // onPageShown fills the form from the model, so the name field starts with the layer's
        // name.
        page.onPageShown()
        val v = page.requireView()
        assertEquals("grid", v.findViewById<TextInputEditText>(R.id.ipt_name).text.toString())
        // a blank name is refused
        v.findViewById<TextInputEditText>(R.id.ipt_name).setText(" ")
        var state: LoadableFragment.WizardState? = null
        // onConfirm reports its result through the callback. A blank name gives an invalid state
        // and puts an error on the field.
        page.onConfirm { state = it }
        assertEquals(false, state!!.isValid)
        assertEquals("Enter a name", v.findViewById<TextInputEditText>(R.id.ipt_name).error.toString())
        v.findViewById<TextInputEditText>(R.id.ipt_name).setText("Grid")
        val min = v.findViewById<NumberEditView>(R.id.num_zoom_min)
        val max = v.findViewById<NumberEditView>(R.id.num_zoom_max)
        // the minimum typed digit by digit over the selected text
        val minText = min.findViewById<EditText>(R.id.editText).apply { selectAll() }
        val keyboard = minText.onCreateInputConnection(EditorInfo())!!
        // Committing 1 and then 0 through the input connection works like typing, and the view's
        // value follows its text, reaching 10.
        for (digit in "10") keyboard.commitText(digit.toString(), 1)
        assertEquals("10" to 10, minText.text.toString() to min.value)
        max.value = 2 // below the chosen minimum: refused
        // The rejected 2 leaves the maximum at 20, the value it held before the assignment.
        assertEquals(20, max.value)
        max.value = 12
        page.onConfirm { state = it }
        // With a valid name and zoom range, the state asks the wizard to move on.
        assertTrue(state!!.navigate)

        // The confirmed page adds exactly one layer to the model's pending list.
        val info = model.pendingList!!.single()
        assertEquals("Grid", info.label)
        assertEquals(10 to 12, info.minZoom to info.maxZoom)
        val layer = CacheDownloader.getInstance(ctx).getLayer(ctx, info.id)!!
        // The layer's tile URL must serve the same bytes the server renders for that tile. render
        // takes zoom, column, row, and the two calls list the same three numbers in different
        // orders.
        assertTrue(URL(layer.getBaseTileUrl(5, 11, 5)!!).readBytes().contentEquals(TileServer.render(5, 5, 11)))

        // the legend drawer shows the layer's title and opens its legend graphic
        val item = layer.getTileInfoList(ctx)!!.single() as WmsLegendFragment
        item.activity = host
        val legend = item.createView(host, LayoutInflater.from(host), FrameLayout(host))
        waitFor { legend.findViewById<TextView>(id.u).text.isNotEmpty() }
        assertEquals("Tile grid", legend.findViewById<TextView>(id.u).text.toString())
        // The button starts a view intent for the legend graphic, which the shadow activity
        // records.
        legend.pressButton("Show legend")
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/png", opened.type)
        // The legend graphic is 128 pixels high, which meets the size from which the legend button
        // is offered.
        assertEquals(128, android.graphics.BitmapFactory.decodeStream(URL(opened.data.toString()).openStream()).height)
    }

    /** The legend graphic is offered from 128 x 128 pixels on; offline the cached info is shown without actions. */
    @Test
    fun legendRules() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val capsUrl = server.baseUrl() + "wms"
        // the borders legend is 96 x 32
        val small = legendView(host, capsUrl, "borders")
        // The 96 x 32 borders legend is below that size, so the legend button id.b is hidden,
        // while Details stays visible.
        assertEquals(View.GONE, small.findViewById<Button>(id.b).visibility)
        assertEquals(View.VISIBLE, small.findViewById<Button>(id.a).visibility)
        small.pressButton("Details")
        // Details opens its dialog under the tag "dialog".
        waitFor { host.supportFragmentManager.findFragmentByTag("dialog") is CompassDrawView }

        // Loading grid once while online caches its info, which the offline view below depends on.
        legendView(host, capsUrl, "grid")
        setOnline(false)
        // Offline, the same layer shows its cached title and hides both buttons.
        val offline = legendView(host, capsUrl, "grid")
        assertEquals("Tile grid", offline.findViewById<TextView>(id.u).text.toString())
        assertEquals(View.GONE, offline.findViewById<Button>(id.b).visibility)
        assertEquals(View.GONE, offline.findViewById<Button>(id.a).visibility)
    }

    /** Offline, the info cached for a layer that has no title shows its abstract. */
    @Test
    fun aLayerCachedWithoutATitleShowsItsAbstractOffline() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val capsUrl = server.baseUrl() + "wms"
        // what the legend caches for a layer its server gives no title
        WmsInfoCache.getInstance(ctx).putValue("${Md5Hasher.md5Hex(capsUrl)}#untitled", WMSLayerInfo(null, "A layer without a title", null, null).toJson())
        setOnline(false)
        val item = WmsLegendFragment(capsUrl, "untitled").apply { activity = host }
        val view = item.createView(host, LayoutInflater.from(host), FrameLayout(host))
        // With no title, the abstract goes into id.j, so the test waits for that field instead of
        // the title field.
        waitFor { view.findViewById<TextView>(id.j).text.isNotEmpty() }
        assertEquals("A layer without a title", view.findViewById<TextView>(id.j).text.toString())
    }
}
