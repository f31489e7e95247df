/*
 * Explains why fine location access is needed and, on OK, asks the system for it using the request
 * code from the arguments. ActivityCompat delivers the outcome to the host activity's
 * permission-result callback under that code.
 */
package app.dialog2

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.StringRes

/**
 * Request the location runtime permission.
 *
 */
class LocationPermissionDialogFragment : DialogFragment() {
    /**
     * Required; onCreate throws before any dialog is built if the arguments or "reqCode" are
     * missing.
     */
    private var requestCode = -1

    private fun onGrantPermissionClicked(dialog: DialogInterface, which: Int) {
        // The request is made on behalf of the host activity, so the fragment itself receives no
        // result.
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
        this@LocationPermissionDialogFragment.dialog?.dismiss()
    }

    /**
     * The alert dialog dismisses itself on a button click, so cancelling just closes it without a
     * request.
     */
    private fun onCancelPermissionClicked(dialog: DialogInterface, which: Int) {
        // nothing to do
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestCode = arguments?.let {
            if (it.containsKey("reqCode")) {
                it.getInt("reqCode")
            } else throw IllegalStateException("No request code given")
        } ?: throw IllegalStateException("No request code given")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = requireContext()
        val builder: AlertDialog.Builder = AlertDialog.Builder(context).apply {
            setTitle(StringRes.location_permission_title)
            setMessage(StringRes.location_permission_msg)
            setPositiveButton(android.R.string.ok) { dialog, which -> onGrantPermissionClicked(dialog, which) }
            setNegativeButton(android.R.string.cancel) { dialog, which -> onCancelPermissionClicked(dialog, which) }
        }

        return builder.create()
    }
}
