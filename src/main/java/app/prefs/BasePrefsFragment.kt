/*
 * Keeps each ListPreference's summary showing the label of its selected entry. updateSummaries
 * walks a whole preference tree once, and onSharedPreferenceChanged then refreshes only the one
 * preference that changed. The change listener is registered in onResume and unregistered in
 * onPause, so updates arrive only while the fragment is resumed. Subclasses call updateSummaries
 * after inflating their XML, and their overrides of onSharedPreferenceChanged call this one.
 */
package app.prefs

import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.geo.Logger
import theme.CommonStrings

/**
 * Base [PreferenceFragmentCompat] that keeps the summaries of list preferences in sync with their
 * selected entries.
 */
abstract class BasePrefsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only list preferences are touched; entry is the label that matches the stored value, or null
     * when no entry matches.
     */
    private fun updateListSummary(pref: Preference) {
        if (pref is ListPreference) {
            pref.summary = pref.entry
        }
    }

    /**
     * Recurses into nested groups such as categories and screens, so leaves at any depth get their
     * summary.
     */
    protected fun updateSummaries(pg: PreferenceGroup) {
        val count = pg.preferenceCount
        for (i in 0 until count) {
            val p = pg.getPreference(i)
            if (p is PreferenceGroup) {
                updateSummaries(p)
            } else {
                updateListSummary(p)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, as sent when the preferences are cleared, has no preference to refresh.
        if (key == null) return
        try {
            // Keys with no preference on this screen are ignored.
            val pref = findPreference<Preference>(key) ?: return
            updateListSummary(pref)
        } catch (e: Exception) {
            // A failure is reported and also shown as a toast, with a generic string when the
            // exception carries no message.
            Logger.report(e)
            Toast.makeText(activity, e.message ?: getString(CommonStrings.error_occurred), Toast.LENGTH_LONG).show()
        }
    }
}
