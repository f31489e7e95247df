package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.geo.PermissionHelper

/**
 * Explains why the app asks for a permission ("permission") before asking: the positive button
 * requests it with the request code "reqCode", so the result reaches the activity as usual.
 */
class PermissionRationaleFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val permission = args.getString("permission") ?: ""
        val reqCode = args.getInt("reqCode")
        val builder = AlertDialog.Builder(requireActivity())
        PermissionHelper.getPermissionTitleRes(permission).takeIf { it != -1 }?.let { builder.setTitle(it) }
        PermissionHelper.getPermissionDescriptionRes(permission).takeIf { it != -1 }?.let { builder.setMessage(it) }
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), reqCode)
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }
}
