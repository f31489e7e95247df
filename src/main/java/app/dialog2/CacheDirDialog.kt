package app.dialog2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.R

/**
 * Tells that the storage root can't be written and offers to choose another one. The positive
 * button ("bt.pos.txt") reports a dialog result with the "action" code to the host (a
 * [ConfirmDialog.ConfirmListener]), the negative one ("bt.neg.txt") a negative answer.
 */
class CacheDirDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        val action = args.getInt("action")
        val root = AppStorageHelper.getStorageRoot(ctx)
        isCancelable = false
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.cache_dir_title)
            .setMessage(ctx.getString(R.string.cache_dir_not_writable, root.absolutePath))
            .setPositiveButton(args.getString("bt.pos.txt")) { _, _ ->
                (activity as? ConfirmDialog.ConfirmListener)?.onDialogResult(action, null)
            }
            .setNegativeButton(args.getString("bt.neg.txt")) { _, _ ->
                (activity as? ConfirmDialog.ConfirmListener)?.onDialogNegative(action)
            }
            .create()
    }
}
