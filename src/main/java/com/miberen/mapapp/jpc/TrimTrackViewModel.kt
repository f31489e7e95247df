/*
 * Builds the list of altitude reference choices available for the current location provider and
 * keeps the choice and a summary text in Compose state. In init, a provider reporting WGS84 gets
 * both a WGS84 and an MSL (EGM96) entry, preselected from the saved preference. Any other provider
 * gets a single MSL (NMEA) entry, and selectedSetting stays null. selectAltSetting updates the
 * selection, and it stores the preference and refreshes the summary only when two choices exist.
 */
package com.miberen.mapapp.jpc

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import app.geo.Compass2DrawView
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppStorageHelper

class TrimTrackViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    val altSettings = mutableStateListOf<AltitudeSettingInfo>()

    val selectedSetting = mutableStateOf<AltitudeSettingInfo?>(null)

    val summary = mutableStateOf("")

    fun selectAltSetting(altSetting: AltitudeSettingInfo) {
        selectedSetting.value = altSetting

        // With a single choice, only the selection state changes; the preference and the summary
        // are left as they are.
        if (altSettings.size > 1) {
            val useMSL = (altSetting.altitudeReference == AltitudeReference.MSL)
            prefs.edit().putBoolean("pkey_ts_alts_in_msl", useMSL).apply()
            // The summary is recomputed after the preference is written, so it follows the new
            // choice.
            summary.value = Compass2DrawView.getSummaryText(getApplication<Application>().applicationContext)
        }
    }

    init {
        val app = getApplication<Application>().applicationContext
        // This local prefs shadows the field of the same name.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val settingKey = "pkey_ts_alts_in_msl"
        val useMSL = prefs.getBoolean(settingKey, false)
        val locationProvider = AppStorageHelper.getLocationProvider(app)

        if (locationProvider.altitudeReference == AltitudeReference.WGS84) {
            val wgs = AltitudeSettingInfo("WGS84", AltitudeReference.WGS84, !useMSL)
            altSettings.add(wgs)
            val msl = AltitudeSettingInfo("MSL (EGM96)", AltitudeReference.MSL, useMSL)
            altSettings.add(msl)

            selectedSetting.value = if (useMSL) msl else wgs
        } else {
            // This entry is marked selected, but selectedSetting is not set, so it stays null for
            // this provider.
            altSettings.add(AltitudeSettingInfo("MSL (NMEA)", AltitudeReference.MSL, true))
        }

        summary.value = Compass2DrawView.getSummaryText(app)
    }

    /**
     * The selected flag is fixed when the entry is created; selectAltSetting does not update it,
     * so selectedSetting is the state that tracks the current choice.
     */
    data class AltitudeSettingInfo(
        val label: String, val altitudeReference: AltitudeReference, val selected: Boolean
    )
}
