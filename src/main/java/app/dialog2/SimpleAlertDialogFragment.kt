/*
 * Builds an alert dialog from optional arguments (title, message, button texts and visibility) and
 * reports which button was pressed. Both buttons look up a listener the same way, preferring the
 * target fragment and then the activity. If neither implements the listener, the positive button
 * falls back to sending RESULT_OK through the target fragment's onActivityResult, while the
 * negative button does nothing.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Alert dialog with optional positive and negative buttons that reports the choice to a
 * [ConfirmDialog.ConfirmListener].
 */
class SimpleAlertDialogFragment : DialogFragment() {

    private var resultData: Intent? = null
    private var action: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val args = arguments
        // With no "action" argument, the target request code is the code passed to the listener
        // and to onActivityResult.
        action = if (args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode

        if (args != null && args.containsKey("returnData")) {
            resultData = args.getParcelable("returnData")
        }

        // Each button is shown unless its visibility flag is present and set to false.
        val showPosButton = if (args != null && args.containsKey("bt.pos.visible")) {
            args.getBoolean("bt.pos.visible")
        } else {
            true
        }

        val positiveBtnTxt = args?.getString("bt.pos.txt") ?: getString(android.R.string.ok)

        args?.getString("title")?.let {
            builder.setTitle(it)
        }
        args?.getString("msg")?.let {
            builder.setMessage(it)
        }

        if (showPosButton) {
            builder.setPositiveButton(positiveBtnTxt) { _, _ -> dispatchResult() }
        }

        val showNegButton = if (args != null && args.containsKey("bt.neg.visible")) {
            args.getBoolean("bt.neg.visible")
        } else {
            true
        }

        val negativeBtnTxt = args?.getString("bt.neg.txt") ?: getString(android.R.string.cancel)
        if (showNegButton) {
            builder.setNegativeButton(negativeBtnTxt) { _, _ ->
                val listener = when (true) {
                    (targetFragment is ConfirmDialog.ConfirmListener) -> {
                        // The explicit cast is needed because targetFragment is a getter-backed
                        // property, which Kotlin does not smart-cast after the is check.
                        targetFragment as ConfirmDialog.ConfirmListener
                    }

                    (activity is ConfirmDialog.ConfirmListener) -> {
                        activity as ConfirmDialog.ConfirmListener
                    }

                    else -> null
                }
                listener?.onNegative(action, resultData)
            }
        }

        return builder.create()
    }

    private fun dispatchResult() {
        val listener = when (true) {
            (targetFragment is ConfirmDialog.ConfirmListener) -> {
                targetFragment as ConfirmDialog.ConfirmListener
            }

            (activity is ConfirmDialog.ConfirmListener) -> {
                activity as ConfirmDialog.ConfirmListener
            }

            else -> null
        }

        if (listener != null) {
            listener.onPositive(action, resultData)
        } else {
            // no listener: report the result to the target fragment, if any
            val tf = targetFragment
            // resultData is passed as the intent and stays null when no "returnData" argument was
            // supplied.
            tf?.onActivityResult(action, Activity.RESULT_OK, resultData)
        }
    }

    companion object
}
