package app.prefs

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.miberen.mapapp.R

/**
 * Shows the preference screen whose xml resource id is given in the argument "xml". A plain
 * preference whose key ends in "_style_color" holds a line colour (an int) chosen from a list.
 */
class ScreenPrefsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(requireArguments().getInt("xml"))
        updateSummaries(preferenceScreen)
        bindColorPrefs(preferenceScreen)
    }

    private fun bindColorPrefs(group: PreferenceGroup) {
        for (i in 0 until group.preferenceCount) {
            val p = group.getPreference(i)
            if (p is PreferenceGroup) bindColorPrefs(p)
            else if (p.key?.endsWith("_style_color") == true) {
                p.setOnPreferenceClickListener { pickColor(it) }
            }
        }
    }

    /** Offers the style colours by name; the chosen one is stored as an int under the preference's key. */
    private fun pickColor(pref: Preference): Boolean {
        val ctx = requireContext()
        val colors = resources.obtainTypedArray(R.array.style_colors)
        val values = IntArray(colors.length()) { colors.getColor(it, ContextCompat.getColor(ctx, R.color.route)) }
        colors.recycle()
        val names = resources.getStringArray(R.array.style_color_names)
        val current = pref.sharedPreferences?.getInt(pref.key, 0)
        AlertDialog.Builder(ctx)
            .setTitle(pref.title)
            .setSingleChoiceItems(names, values.indexOfFirst { it == current }) { dlg, which ->
                pref.sharedPreferences?.edit()?.putInt(pref.key, values[which])?.apply()
                dlg.dismiss()
            }
            .show()
        return true
    }

    companion object {
        fun newInstance(xmlRes: Int) = ScreenPrefsFragment().apply {
            arguments = Bundle().apply { putInt("xml", xmlRes) }
        }
    }
}
