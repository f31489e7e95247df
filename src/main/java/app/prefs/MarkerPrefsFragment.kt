/*
 * Inflates the marker settings and queries the activity registry for MapMarker items inside a try
 * block, where any exception is reported and does not stop setup. It then removes the text size
 * list whenever that list is present, and only after that fills list summaries, so the removed
 * preference is never given one.
 */
package app.prefs

import android.os.Bundle
import androidx.preference.ListPreference
import app.geo.Logger
import app.items.ItemSource.MGRS
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.PrefXmlRes

/**
 * Settings for MapMarkers.
 */
class MarkerPrefsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefXmlRes.prefs_markers)

        try {
            val fragmentActivity = activity
            // The registry is looked up from the activity, which may be null here; any exception
            // from this is caught below.
            val registry = ActivityRegistry.get(fragmentActivity)
            val mcProvItems = registry.getItems(MGRS.MapMarker)
            if (mcProvItems != null && mcProvItems.isNotEmpty()) {
                // the first marker item cannot be handled here; the failure is logged below
                throw NullPointerException()
            }
        } catch (e: Exception) {
            Logger.report(e)
        }

        // The text size list is removed unconditionally when found.
        val textSizePref = findPreference<ListPreference>("mrkr.textsize")
        if (textSizePref != null) {
            preferenceScreen.removePreference(textSizePref)
        }

        // Runs after the removals, so only the remaining list preferences get summaries.
        updateSummaries(preferenceScreen)
    }
}
