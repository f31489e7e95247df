package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.geo.PermissionHelper

/**
 * Explains why the app asks for a permission before the system asks for it. Arguments:
 * "permission" and "reqCode"; the result goes to the activity under that request code.
 */
class PermissionRationaleFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val permission = args.getString("permission") ?: throw IllegalStateException("No permission given")
        val reqCode = args.getInt("reqCode")
        val builder = AlertDialog.Builder(requireContext())
        PermissionHelper.getPermissionTitleRes(permission).takeIf { it != -1 }?.let { builder.setTitle(it) }
        PermissionHelper.getPermissionDescriptionRes(permission).takeIf { it != -1 }?.let { builder.setMessage(it) }
        return builder
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), reqCode)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
