package com.miberen.mapapp

import android.os.Looper
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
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

@RunWith(RobolectricTestRunner::class)
class ManageLayersTest {

    @After
    fun close() {
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun aLayersPageSwitchesItOffUnlessTheMapShowsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant(
            arrayOf(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java, AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java))))
        val (shown, other) = CacheDownloader.getInstance(ctx).getLayerInfos(false)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", shown.id).commit()
        val act = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        val list = act.findViewById<ListView>(R.id.screens_list)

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
}
