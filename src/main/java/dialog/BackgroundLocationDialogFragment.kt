package dialog

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Explains that a recording goes on with the screen off only with the background location
 * permission, and asks for it; the result goes to the activity under [REQUEST_CODE].
 */
class BackgroundLocationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.background_location_title)
            .setMessage(R.string.background_location_msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_CODE)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        const val REQUEST_CODE = 23
    }
}
