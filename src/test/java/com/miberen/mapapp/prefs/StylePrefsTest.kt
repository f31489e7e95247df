/*
 * Opens the route style settings, picks a colour from the colour preference's list dialog and sets
 * the line width to 100. It then checks the shared preferences and the width that DefaultPrefs
 * computes from them. The looper is idled first so the preference fragment exists before it is
 * looked up.
 */
package com.miberen.mapapp.prefs

import android.graphics.Color
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import com.miberen.mapapp.DefaultPrefs
import com.miberen.mapapp.DimenIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StylePrefsTest {

    @Test
    fun routeStyleScreenSetsTheColourAndWidthTheMapReads() {
        val act = Robolectric.buildActivity(V11RouteStylePreferenceActivity::class.java).setup().get()
        // Runs the pending fragment transaction, so fragments.single() finds the preference
        // fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = act.supportFragmentManager.fragments.single() as PreferenceFragmentCompat

        fragment.findPreference<Preference>("pref_route_style_color")!!.performClick()
        // The click opens an AlertDialog; its list view holds the colour choices.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Picks the item at position 3 with id 3; no item view is needed for the click.
        list.performItemClick(null, 3, 3)
        // Sets the value directly instead of dragging the seek bar.
        fragment.findPreference<SeekBarPreference>("pref_route_style_line_width_int")!!.value = 100

        val prefs = PreferenceManager.getDefaultSharedPreferences(act)
        assertEquals(Color.parseColor("#2E7D32"), prefs.getInt("pref_route_style_color", 0))
        // Progress 100 is the widest line.
        assertEquals(act.resources.getDimension(DimenIds.routeLineWidthMax), DefaultPrefs.getRouteLineWidth(act, prefs), 0.01f)
    }
}
