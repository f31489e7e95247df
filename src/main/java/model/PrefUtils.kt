package model

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import app.geo.ThemeHelper

/**
 * Helpers for the settings screens, and lists of ids kept in preferences as comma-separated text.
 */
class PrefUtils(private val context: Context) {

    /**
     * A settings screen whose list preferences PrefUtils keeps consistent with each other.
     */
    interface PrefUtilsListener {
        fun getSharedPrefs(): SharedPreferences?
        fun findPref(key: CharSequence): Preference?

        /** [listPreference] is to take [newValue], and the preference [otherPrefKey] [otherVal] with it. */
        fun onListValueChanged(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String)
    }

    /**
     * Removes the preference [prefKey] found under the group [groupKey] (the fragment's whole screen
     * when no such group) from its parent. Nothing happens if it is not there.
     */
    fun removePreference(fragment: PreferenceFragmentCompat, groupKey: String, prefKey: String) {
        val group = fragment.findPreference<PreferenceGroup>(groupKey) ?: fragment.preferenceScreen ?: return
        val pref = group.findPreference<Preference>(prefKey) ?: return
        pref.parent?.removePreference(pref)
    }

    /**
     * Keeps the coordinate format and the reference system consistent: UTM, MGRS and NZTM are
     * always on WGS84, so choosing one of them sets the reference to epsg:4326, and choosing another
     * reference while one of them is the format switches the format to decimal degrees.
     */
    fun bindCoordPrefs(formatPref: Preference, refPref: Preference, listener: PrefUtilsListener) {
        formatPref.setOnPreferenceChangeListener { pref, newValue ->
            val prefs = listener.getSharedPrefs()
            val ref = prefs?.getString(refPref.key, WGS84) ?: WGS84
            if (pref is ListPreference && isWgs84Only(newValue.toString()) && ref != WGS84) {
                listener.onListValueChanged(pref, newValue.toString(), refPref.key, WGS84)
                false
            } else true
        }
        refPref.setOnPreferenceChangeListener { pref, newValue ->
            val prefs = listener.getSharedPrefs()
            val format = prefs?.getString(formatPref.key, DEFAULT_FORMAT) ?: DEFAULT_FORMAT
            if (pref is ListPreference && newValue.toString() != WGS84 && isWgs84Only(format)) {
                listener.onListValueChanged(pref, newValue.toString(), formatPref.key, DEFAULT_FORMAT)
                false
            } else true
        }
    }

    /**
     * Sets [listPreference] to [newValue] and the preference [otherPrefKey] to [otherVal]; when that
     * one is not on the screen its stored value is written directly.
     */
    fun applyListValue(
        listener: PrefUtilsListener,
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        listPreference.value = newValue
        listPreference.summary = listPreference.entry
        val other = listener.findPref(otherPrefKey)
        if (other is ListPreference) {
            other.value = otherVal
            other.summary = other.entry
        } else {
            listener.getSharedPrefs()?.edit()?.putString(otherPrefKey, otherVal)?.apply()
        }
    }

    /**
     * Applies a changed general setting at once: the app theme (night mode) and the app language
     * ("default" follows the system).
     */
    fun onPreferenceChanged(activity: Activity, key: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        when (key) {
            "app_theme" -> ThemeHelper.applyThemePreference(prefs)
            "cb_custom_locale" -> {
                val tag = prefs.getString(key, "default") ?: "default"
                AppCompatDelegate.setApplicationLocales(
                    if (tag == "default") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)
                )
            }
        }
    }

    private fun isWgs84Only(format: String) =
        format == "pref_def_coords_utm" || format == "pref_def_coords_mgrs" || format == "pref_def_coords_nztm"

    companion object {
        private const val WGS84 = "epsg:4326"
        private const val DEFAULT_FORMAT = "pref_def_coords_latlon"

        fun putLongList(editor: SharedPreferences.Editor, key: String, ids: Collection<Long>) {
            editor.putString(key, ids.joinToString(","))
        }

        fun putIdList(editor: SharedPreferences.Editor, key: String, ids: Collection<Number>) {
            editor.putString(key, ids.joinToString(",") { it.toLong().toString() })
        }

        /** The ids stored under [key]; entries that are not numbers are skipped. */
        fun getLongList(prefs: SharedPreferences, key: String): List<Long> =
            prefs.getString(key, null)?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()

        fun getIntList(prefs: SharedPreferences, key: String): List<Int> =
            getLongList(prefs, key).map { it.toInt() }
    }
}
