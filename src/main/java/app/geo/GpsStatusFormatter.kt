package app.geo

import android.content.Context
import com.miberen.mapapp.ProviderLabel
import sensors.AltitudeSource

/** The status line of an altitude source: where the altitude comes from and how accurate it is. */
object GpsStatusFormatter {

    /** E.g. "GPS ±5 m". */
    fun format(ctx: Context, status: AltitudeSource): String =
        ProviderLabel.getSourceLabel(status.source) + " " +
            UnitConverter.formatPlusMinus(status.accuracy, null).formatWithValue(ctx)
}
