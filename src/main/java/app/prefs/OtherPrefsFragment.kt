/*
 * Inflates the other settings XML and fills list summaries; later changes are handled by
 * BasePrefsFragment.
 */
package app.prefs

import android.os.Bundle
import com.miberen.mapapp.PrefXmlRes

class OtherPrefsFragment : BasePrefsFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefXmlRes.prefs_other)
        updateSummaries(preferenceScreen)
    }
}
