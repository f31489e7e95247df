/*
 * Exercises the layer management screen: its list of layers, the page opened from a row, and that
 * page's switch, tile counter, delete button and rename action. Each test installs a registry with
 * a fixed set of layer classes, so the order of the rows is known, and then acts on rows by
 * position. The assertions read active state and cached files back through the shared downloader
 * and the storage folder. The singletons these steps touch are cleared after every test.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.dialog2.ConfirmDialog
import app.dialog2.NameInputDialogFragment
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import com.miberen.mapapp.lrt.TaskManager
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tileserver.TileServer

@RunWith(RobolectricTestRunner::class)
class ManageLayersTest {

    @After
    fun close() {
        // the cache deletion opens the stored-maps repository
        CachedMapRepository.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun aLayersPageSwitchesItOffUnlessTheMapShowsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(
            arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java, AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java))))
        // The first two layer infos are destructured; the first is saved as the map's current
        // layer, so its page must keep it switched on.
        val (shown, other) = CacheDownloader.getInstance(ctx).getLayerInfos(false)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", shown.id).commit()
        val act = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        val list = act.findViewById<ListView>(R.id.screens_list)

        // Opens a row's page, checks that the page names the same layer as the row, flips its
        // active switch and pops back, so each call leaves the list on screen for the next one.
        fun openAndSwitchOff(row: Int) {
            list.performItemClick(null, row, 0)
            shadowOf(Looper.getMainLooper()).idle()
            val page = act.supportFragmentManager.findFragmentByTag("layer")!!.requireView()
            assertEquals(list.adapter.getItem(row).toString(), page.findViewById<TextView>(R.id.name_tv).text.toString())
            page.findViewById<CompoundButton>(R.id.active_switch).performClick()
            act.supportFragmentManager.popBackStackImmediate()
        }

        openAndSwitchOff(1)
        assertFalse(CacheDownloader.getInstance(ctx).isLayerActive(other.id))
        // the map's own layer stays on
        openAndSwitchOff(0)
        assertTrue(CacheDownloader.getInstance(ctx).isLayerActive(shown.id))
    }

    /**
     * Drains the main looper so a pending dialog is really shown, then expects exactly one
     * fragment of the given class; single() throws if there are none or several.
     */
    private fun shownDialog(act: ManageLayersListFragmentActivity, kind: Class<out DialogFragment>): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return act.supportFragmentManager.fragments.filterIsInstance(kind).single().dialog as AlertDialog
    }

    /** A layer's page: its cached tiles counted and deleted; a user layer renamed there is listed under its new name. */
    @Test
    fun aLayersCacheIsDeletedAndARenamedLayerListedAnew() {
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java))))
        val cache = File(AppStorageHelper.getStorageRoot(ctx), "tilecache/mapnik/5")
        // Three tiles at zoom 5, columns 0 to 2, row 11, so the page's tile counter should read 3.
        for (x in 0L..2L) File(cache, "$x/11.png").apply { parentFile!!.mkdirs() }.writeBytes(TileServer.render(5, x, 11))
        val mine = LocalPathTileLayer()
        mine.initialize(ctx, TiledMapLayer.InitConfig("", "Mine", Files.createTempDirectory("tiles").toFile().path, ".png", 0, 18, 256, true, false), null)
        CacheDownloader.getInstance(ctx).addUserLayer(ctx, mine, true, false, null)
        val act = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        val list = act.findViewById<ListView>(R.id.screens_list)

        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val page = act.supportFragmentManager.findFragmentByTag("layer")!!.requireView()
        // The count arrives from the background, so the test polls until the text shows it.
        waitFor { page.findViewById<TextView>(R.id.tile_count_tv).text.toString() == "3" }
        optionsMenu(act).press("Average tile size")
        waitFor { act.supportFragmentManager.fragments.any { it is ConfirmDialog } }
        val sizes = act.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single()
        // The message ends with the count of the three files written above. The dialog is
        // dismissed so that only one ConfirmDialog exists when shownDialog looks for the delete
        // confirmation.
        assertTrue(sizes.requireArguments().getString("msg")!!.endsWith("Tile count:     3"))
        sizes.dismissNow()
        page.findViewById<View>(R.id.delete_bt).performClick()
        shownDialog(act, ConfirmDialog::class.java).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion runs as a background task. The test is done when no task is running and no file
        // is left under the cache folder; empty folders may remain.
        waitFor { TaskManager.currentTask == null && cache.walk().none { it.isFile } }
        act.supportFragmentManager.popBackStackImmediate()

        // Row 1 is the user layer added above, listed after the one built-in layer.
        list.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(act).clickMenuItem(1)
        val rename = shownDialog(act, NameInputDialogFragment::class.java)
        rename.findViewById<EditText>(R.id.et_name).setText("Ours")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        act.supportFragmentManager.popBackStackImmediate()
        // Back on the list, the row must already show the new name, so the adapter has been
        // refreshed by the rename.
        assertEquals("Ours", list.adapter.getItem(1).toString())
    }
}
