package app.geo

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AltitudeReference
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.R

/** Tells which reference the altitudes shown are given in. */
object Compass2DrawView {

    /**
     * Mean sea level as the location provider reports it, unless the provider gives WGS84
     * altitudes: then WGS84, or mean sea level (EGM96) when "pkey_ts_alts_in_msl" is set.
     */
    @JvmStatic
    fun getSummaryText(ctx: Context): String {
        val provider = AppStorageHelper.getLocationProvider(ctx)
        val id = when {
            provider.altitudeReference != AltitudeReference.WGS84 -> R.string.alt_summary_msl_nmea
            PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pkey_ts_alts_in_msl", false) -> R.string.alt_summary_msl_egm96
            else -> R.string.alt_summary_wgs84
        }
        return ctx.getString(id)
    }
}
