package tracks

import android.app.AlertDialog
import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingService
import java.util.Date
import java.util.Locale

/**
 * Lists the places where the running recording was paused (time and coordinates); choosing one
 * makes it the "go to" target of the tracking service. The caller sets [trackingService] and
 * [locations] before showing it.
 */
class StopLocationsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val stops = locations
        val timeFormat = DateFormat.getTimeFormat(requireContext())
        val items = stops.map { loc ->
            String.format(Locale.US, "%s  %.5f, %.5f", timeFormat.format(Date(loc.time)), loc.latitude, loc.longitude)
        }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.stop_locations)
            .setItems(items) { _, which ->
                val loc = stops[which]
                trackingService?.navigateTo(loc.latitude, loc.longitude, items[which], -1L)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        var trackingService: TrackingService.TrackingBinder? = null
        var locations: List<Location> = emptyList()
    }
}
