package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Alert dialog with a title, a message and positive/negative buttons, which reports the user's
 * choice with the dialog's action code to a [ConfirmListener]: the target fragment, else the
 * parent fragment, else the activity.
 *
 * Arguments: "title", "msg" (or the char sequence "msg_cs"), "bt.pos.txt", "bt.neg.txt",
 * "bt.pos.visible", "bt.neg.visible", "dlg_cnc" (cancelable, default true), "action" (the action
 * code; else the target request code) and "returnData" (an Intent handed back to the listener).
 * Subclasses add their own content in [buildDialog].
 */
open class ConfirmDialog : DialogFragment() {

    /**
     * The callbacks of a confirm dialog. Listeners override the forms they use; in each group the
     * first form passes on to the next one, so a listener gets one call per event whichever form it
     * overrides.
     */
    interface ConfirmListener {
        // --- positive button ---
        fun onConfirmed(actionCode: Int, returnData: Intent?) = onDialogPositive(actionCode, returnData)
        fun onDialogPositive(actionCode: Int, returnData: Intent?) = onActivityResultPrint(actionCode, returnData)
        fun onActivityResultPrint(actionCode: Int, returnData: Intent?) = onDialogResult(actionCode, returnData)
        fun onDialogResult(actionCode: Int, returnData: Intent?) = onDialogIntentResult(actionCode, returnData)
        fun onDialogIntentResult(actionCode: Int, returnData: Intent?) = onPositive(actionCode, returnData)
        fun onPositive(actionCode: Int, returnData: Intent?) = onPositiveAction(actionCode, returnData)
        fun onPositiveAction(actionCode: Int, returnData: Intent?) = onPositiveButtonClicked(actionCode, returnData)
        fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) = onActivityResultAction(actionCode, returnData)
        fun onActivityResultAction(actionCode: Int, returnData: Intent?) = onSubActivityResult(actionCode, returnData)
        fun onSubActivityResult(actionCode: Int, returnData: Intent?) = onDeleteResult(actionCode, returnData)
        fun onTaskResult(actionCode: Int, returnData: Intent?) = onDeleteResult(actionCode, returnData)
        fun onDeleteResult(actionCode: Int, returnData: Intent?) = onConfirm(actionCode)
        fun onConfirm(actionCode: Int) {}

        // --- negative button ---
        fun onDialogNegative(actionCode: Int, returnData: Intent?) = onDialogNegative(actionCode)
        fun onDialogNegative(actionCode: Int) = onNegative(actionCode, null)
        fun onNegative(actionCode: Int, returnData: Intent?) = onNegative(actionCode)
        fun onNegative(actionCode: Int) = onNegativeAction(actionCode)
        fun onNegativeAction(actionCode: Int) = onNegativeButtonClicked(actionCode)
        fun onNegativeButtonClicked(actionCode: Int) {}

        // --- neutral ---
        fun onDialogNeutral(actionCode: Int) = onNeutral(actionCode)
        fun onNeutral(actionCode: Int) = onNeutralAction(actionCode, null)
        fun onNeutralAction(actionCode: Int, returnData: Intent?) = onNeutralButtonClicked(actionCode, returnData)
        fun onNeutralButtonClicked(actionCode: Int, returnData: Intent?) = onSecondaryResult(actionCode, returnData)
        fun onSecondaryResult(actionCode: Int, returnData: Intent?) = onButtonClicked(actionCode)
        fun onButtonClicked(actionCode: Int) {}

        // --- canceled with back or a touch outside ---
        fun onDialogCancelled(actionCode: Int) = onCanceled(actionCode)
        fun onCanceled(actionCode: Int) = onCancel(actionCode)
        fun onCancel(actionCode: Int) = onCancel(actionCode, null)
        fun onCancel(actionCode: Int, returnData: Intent?) {}

        // --- closed without a positive result (after the negative button or a cancel) ---
        fun onDialogDismissed(actionCode: Int, returnData: Intent?) = onDialogDismissed(actionCode)
        fun onDialogDismissed(actionCode: Int) = onDialogClosed(actionCode, null)
        fun onDialogClosed(actionCode: Int, returnData: Intent?) = onDialogClosed(actionCode)
        fun onDialogClosed(actionCode: Int) = onDismiss(actionCode)
        fun onDismiss(actionCode: Int) {}

        // --- results of other dialogs that report to the same listener ---
        fun onDialogResult(actionCode: Int, result: Int, data: Intent?) {}
        fun onDialogPositive(actionCode: Int, values: Array<String>, extra: Bundle) {}
        fun onSelectionChanged(selectionCount: Int) {}
    }

    /** The same callbacks under the names some listeners implement. */
    interface Listener : ConfirmListener

    interface Callback : ConfirmListener

    private var action = 0
    private var returnData: Intent? = null
    private var confirmed = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val builder = AlertDialog.Builder(requireActivity())
        action = if (args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode
        if (args != null && args.containsKey("returnData")) {
            returnData = args.getParcelable("returnData")
        }

        args?.getString("title")?.let { builder.setTitle(it) }
        (args?.getCharSequence("msg_cs") ?: args?.getString("msg"))?.let { builder.setMessage(it) }

        if (args?.getBoolean("bt.pos.visible", true) != false) {
            val txt = args?.getString("bt.pos.txt") ?: getString(android.R.string.ok)
            builder.setPositiveButton(txt) { _, _ ->
                confirmed = true
                listener()?.onConfirmed(action, returnData)
            }
        }
        if (args?.getBoolean("bt.neg.visible", true) != false) {
            val txt = args?.getString("bt.neg.txt") ?: getString(android.R.string.cancel)
            builder.setNegativeButton(txt) { _, _ -> listener()?.onDialogNegative(action, returnData) }
        }
        isCancelable = args?.getBoolean("dlg_cnc", true) ?: true

        buildDialog(args, builder)
        return builder.create()
    }

    /**
     * Lets a subclass add its content; called after title, message and buttons are set.
     */
    protected open fun buildDialog(args: Bundle?, builder: AlertDialog.Builder) {
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener()?.onDialogCancelled(action)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!confirmed) listener()?.onDialogDismissed(action, returnData)
    }

    private fun listener(): ConfirmListener? {
        @Suppress("DEPRECATION")
        val tf = targetFragment
        return when {
            tf is ConfirmListener -> tf
            parentFragment is ConfirmListener -> parentFragment as ConfirmListener
            activity is ConfirmListener -> activity as ConfirmListener
            else -> null
        }
    }

    companion object
}
