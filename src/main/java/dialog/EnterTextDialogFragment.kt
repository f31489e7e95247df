package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment

/**
 * Asks for one text: arguments "name.hint" (the field's hint) and "name.sug" (the text it starts
 * with). OK hands the text to the target fragment (else the activity) with the request code; the
 * dialog closes only when that listener accepts it.
 */
class EnterTextDialogFragment : DialogFragment() {

    interface EnterTextDialogListener {
        /** False keeps the dialog open (the listener sets an error on [editText]). */
        fun onTextEntered(actionCode: Int, editText: EditText, value: String): Boolean
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val editText = EditText(requireContext()).apply {
            hint = args?.getString("name.hint")
            setText(args?.getString("name.sug"))
            setSingleLine()
        }
        val dialog = AlertDialog.Builder(requireActivity())
            .setView(editText)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val listener = (targetFragment ?: activity) as? EnterTextDialogListener
                if (listener == null || listener.onTextEntered(targetRequestCode, editText, editText.text.toString())) dismiss()
            }
        }
        return dialog
    }
}
