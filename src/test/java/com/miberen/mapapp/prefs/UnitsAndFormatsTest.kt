/*
 * Opens the units and formats settings screen with the reference preset to epsg:3857. Choosing UTM
 * through the format preference must switch the stored reference to epsg:4326. The test also sets
 * the units list and checks that UnitConverter reports the new unit type.
 */
package com.miberen.mapapp.prefs

import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.geo.UnitConverter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits in src/test/pending until the settings screens come into the build with the map's cycle. */
@RunWith(RobolectricTestRunner::class)
class UnitsAndFormatsTest {

    @Test
    fun utmPutsTheReferenceOnWgs84AndTheUnitsReachTheConverter() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Preset to a different reference, so a switch to epsg:4326 can only come from choosing
        // the format.
        prefs.edit().putString("pref_def_coord_ref", "epsg:3857").commit()
        val act = Robolectric.buildActivity(V11UnitsAndFormatsPreferenceActivity::class.java).setup().get()
        // Idles the main looper so the fragment is attached before fragments.single().
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = act.supportFragmentManager.fragments.single() as PreferenceFragmentCompat

        // UTM is on WGS84 only, so the reference follows the format.
        val format = fragment.findPreference<ListPreference>("pref_def_coord_format")!!
        // callChangeListener runs the preference's listener as a pick in the list would, and the
        // value is stored only if the listener accepts it. Any change to the reference therefore
        // comes from that listener.
        if (format.callChangeListener("pref_def_coords_utm")) format.value = "pref_def_coords_utm"
        assertEquals("pref_def_coords_utm", prefs.getString("pref_def_coord_format", null))
        assertEquals("epsg:4326", prefs.getString("pref_def_coord_ref", null))

        fragment.findPreference<ListPreference>("cb_units_list")!!.value = "2"
        // The string "2" stored by the list must reach UnitConverter as unit type 2.
        assertEquals(2, UnitConverter.getUnitType())
    }
}
