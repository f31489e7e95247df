/*
 * Shows the general settings. After inflating and filling summaries, it removes the custom locale
 * list when ActivityState reports no support for it, and it removes the theme list's whole parent
 * group when night mode is unsupported. Every change with a non-null key first refreshes the
 * summary in the base class and is then forwarded to PrefUtils.onPreferenceChanged with the
 * activity.
 */
package app.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.ActivityState
import app.geo.ThemeHelper
import model.PrefUtils
import com.miberen.mapapp.PrefXmlRes

/**
 * General settings like locale and theme.
 */
class GeneralPrefsFragment : BasePrefsFragment() {

    private lateinit var prefUtils: PrefUtils

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefXmlRes.general)

        updateSummaries(preferenceScreen)
        // Built from the activity rather than the plain context.
        prefUtils = PrefUtils(requireActivity())

        if (!ActivityState.supportsCustomLocale()) {
            val localePref = findPreference<ListPreference>("cb_custom_locale")
            if (localePref != null) {
                preferenceScreen.removePreference(localePref)
            }
        }

        if (!ThemeHelper.supportsNightMode(requireContext())) {
            val themePref = findPreference<ListPreference>("app_theme")
            // The parent group is removed, not the list itself, so its sibling preferences go too.
            val parent = themePref?.parent
            if (parent != null) {
                preferenceScreen.removePreference(parent)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Null arguments stop here, so even the base summary refresh is skipped.
        if (sharedPreferences == null || key == null) return
        super.onSharedPreferenceChanged(sharedPreferences, key)
        prefUtils.onPreferenceChanged(requireActivity(), key)
    }
}
