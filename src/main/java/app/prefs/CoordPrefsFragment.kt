/*
 * Shows the coordinate settings. After inflating the XML and filling list summaries, it checks the
 * layout id array: with more than one entry it passes the default format and reference
 * preferences, and itself, to PrefUtils.bindCoordPrefs; otherwise it drops the reference list from
 * its category. As a PrefUtilsListener it gives PrefUtils access to its shared preferences and its
 * preference lookup, and it hands list changes back to PrefUtils.applyListValue. Changes to the
 * two unit lists are parsed as integers and pushed to UnitConverter.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.geo.Logger
import app.geo.UnitConverter
import com.miberen.mapapp.LayoutIds
import model.PrefUtils
import model.PrefUtils.PrefUtilsListener
import com.miberen.mapapp.PrefXmlRes

/**
 * Coordinate format, reference and unit settings.
 */
class CoordPrefsFragment : BasePrefsFragment(), PrefUtilsListener {

    /**
     * Set in onCreatePreferences; a listener callback before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefUtils: PrefUtils

    override fun getSharedPrefs(): SharedPreferences? =
        preferenceScreen.sharedPreferences

    override fun findPref(key: CharSequence): Preference? {
        return findPreference(key)
    }

    override fun onListValueChanged(
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        // Passes this fragment along so PrefUtils can reach the other preference through findPref.
        prefUtils.applyListValue(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefXmlRes.coord)

        updateSummaries(preferenceScreen)
        prefUtils = PrefUtils(requireContext())

        val mappedLayouts = resources.getIntArray(LayoutIds.layouts)
        // For example, an array of two ids binds the two preferences, while one id, or none,
        // removes the reference list.
        if (mappedLayouts.size > 1) {
            val defCoordFormatPref: Preference? = findPreference("pref_def_coord_format")
            val defCoordRefPref: Preference? = findPreference("pref_def_coord_ref")

            if (null != defCoordFormatPref && null != defCoordRefPref)
                // Binding is skipped unless both keys exist in the inflated XML.
                prefUtils.bindCoordPrefs(defCoordFormatPref, defCoordRefPref, this)
        } else {
            // With a single entry there is nothing to choose, so the reference preference is removed.
            val catCoordFmt: PreferenceCategory? =
                preferenceManager.findPreference("pref_cat_format_coordinates")
            val defCoordRefPref: ListPreference? =
                preferenceManager.findPreference("pref_def_coord_ref")
            if (null != defCoordRefPref && null != catCoordFmt)
                catCoordFmt.removePreference(defCoordRefPref)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The base class refreshes the list summary before the unit is applied.
        super.onSharedPreferenceChanged(sharedPreferences, key)

        if (null == sharedPreferences || null == key) return

        try {
            val prefs = sharedPreferences
            when (key) {
                "cb_units_list" -> {
                    // A missing stored value ends the handler without changing the converter.
                    val valStr = prefs.getString("cb_units_list", null) ?: return
                    // Values are stored as numeric strings, so "1" becomes setUnitType(1); a
                    // non-numeric string throws NumberFormatException.
                    UnitConverter.setUnitType(valStr.toInt())
                }
                "cb_units_compass_list" -> {
                    val valStr = prefs.getString("cb_units_compass_list", null)
                        ?: return
                    UnitConverter.setCompassUnitType(valStr.toInt())
                }
                else -> {
                    return
                }
            }
        } catch (e: NumberFormatException) {
            // A malformed value is only logged, and UnitConverter is not updated.
            Logger.report(e)
        }
    }
}
