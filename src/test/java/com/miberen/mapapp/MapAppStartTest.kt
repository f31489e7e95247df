package com.miberen.mapapp

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.dialog2.CacheRootDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start chain up to the map (the map part waits in src/test/pending until the map screen is in the build). */
@RunWith(RobolectricTestRunner::class)
class MapAppStartTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun firstStartShowsTheLicenceWhoseAcceptanceLeadsToTheStorageRoot() {
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java).setup().get()
        assertTrue(act.supportFragmentManager.findFragmentByTag("lic") is LicenseFragment)
        assertFalse(prefs.getBoolean("lic.accepted", false))

        act.findViewById<View>(R.id.lic_accept).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("lic.accepted", false))

        val rootDialog = act.supportFragmentManager.fragments.filterIsInstance<CacheRootDialog>().single()
        (rootDialog.dialog as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getExternalFilesDir(null)!!.absolutePath, prefs.getString("sdcard.cache.root", null))
    }
}
