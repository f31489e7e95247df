/*
 * A dialog with only an OK button whose message is the coordinates of one point, formatted each
 * time the dialog is created from the current settings.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CoordFormatFactory
import sensors.GeoPoint

/** Shows the point of argument "gpoint" in the coordinate format of the settings. */
class GeoPointDialogFragment : DialogFragment() {

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val gp = arguments?.getParcelable<GeoPoint>("gpoint")
        val builder = AlertDialog.Builder(requireActivity())
        // With no point argument the dialog opens with no message.
        if (gp != null) builder.setMessage(CoordFormatFactory.createFromDefaultPrefs(ctx).formatPlace(gp, null))
        builder.setPositiveButton(android.R.string.ok, null)
        return builder.create()
    }
}
