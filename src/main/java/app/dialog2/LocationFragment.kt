package app.dialog2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CoordFormatFactory
import sensors.GeoPoint

/** Shows the place given as "gpoint" (a [GeoPoint]) in the coordinate format of the settings. */
class LocationFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val point = arguments?.let { BundleCompat.getParcelable(it, "gpoint", GeoPoint::class.java) }
        val text = point?.let { CoordFormatFactory.createFromDefaultPrefs(ctx).formatPlaceWithType(ctx, it, "\n") } ?: ""
        return AlertDialog.Builder(ctx)
            .setTitle(point?.name)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
