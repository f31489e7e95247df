package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.dialog2.HintPrefs

/**
 * Shows a hint once: arguments "title", "msg" and "pref_key". Acknowledging it with the button
 * marks the hint under "pref_key" as shown, so [shouldShow] turns false.
 */
class HintDialogFragment : DialogFragment() {

    companion object {
        fun shouldShow(ctx: Context, prefKey: String): Boolean = !HintPrefs.isHintShown(ctx, prefKey)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val prefKey = args?.getString("pref_key")
        val builder = AlertDialog.Builder(requireActivity())
        args?.getString("title")?.let { builder.setTitle(it) }
        args?.getString("msg")?.let { builder.setMessage(it) }
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if (prefKey != null) HintPrefs.setHintShown(requireContext(), prefKey)
        }
        return builder.create()
    }
}
