/*
 * Hosts the layer search fragment in a plain activity, with a simulated internet connection and a
 * local tile server. The test opens the suggestions through the options menu, then checks both the
 * rows of the choice dialog and the suggestions the fragment keeps in the activity-scoped view
 * model. The @After hook stops the server and clears the downloader and registry singletons, so
 * the next test starts without them.
 */
package app.layer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.dialog2.ChoiceDialogFragment
import com.miberen.mapapp.AppResourceIds
import androidx.lifecycle.ViewModelProvider
import app.routes.CacheDownloader
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.TestVariant
import com.miberen.mapapp.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowNetworkCapabilities
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class LayerSearchFragmentTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = TileServer.start()

    @After
    fun stop() {
        server.stop()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    /** The search's "layer suggestions" lists the tile servers of the service's index and keeps them. */
    @Test
    fun layerSuggestionsComeFromTheServiceIndex() {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network is given the internet capability so that the fragment finds the
        // device online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant()))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val search = LayerSearchFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, search).commitNow()

        // The model is scoped to the host activity, so it is the same instance the fragment stores
        // its suggestions in, which the assertions below rely on.
        val model = ViewModelProvider(host)[TileLayerViewModel::class.java]
        // Selecting the menu item of id 1 starts the suggestions request. The dialog only shows
        // once the answer arrives, so the test waits for it.
        search.onOptionsItemSelected(RoboMenuItem(1))
        waitFor { search.childFragmentManager.findFragmentByTag(ChoiceDialogFragment::class.java.name)?.let { (it as DialogFragment).dialog?.isShowing } == true }
        val dlg = (search.childFragmentManager.findFragmentByTag(ChoiceDialogFragment::class.java.name) as DialogFragment).dialog!!
        val list = dlg.findViewById<ListView>(AppResourceIds.lv_choices)
        assertEquals(listOf("Stand-in XYZ tiles", "Stand-in Google-style tiles", "Stand-in quadkey tiles"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        val kept = model.suggestions!!
        // The kept entries follow the dialog's row order, so index 1 is the second row. Its URL is
        // built on the running server's base address.
        assertEquals(server.baseUrl() + "google?", kept[1].baseUrl)
        assertEquals(1, kept[1].urlScheme)
    }
}
