package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Custom [DialogFragment] that shows an alert dialog one message, title and positive/negative button plus a checkbox in
 * the center.
 */
class CheckBoxDialogFragment : DialogFragment() {

    /**
     * Interface for dialog callback.
     */
    interface Callback {

        /**
         * Is called on confirm if the activity or the target fragment implements this interface.
         *
         * @param code The "action" argument, defaults to the target request code.
         * @param checked The checkbox's checked state.
         * @param results The pass-through bundle given in the arguments, if any.
         */
        fun onConfirm(code: Int, checked: Boolean, results: Bundle?)
    }

    private var ptBundle: Bundle? = null
    private lateinit var checkBox: CheckBox

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Arguments are required; without them this throws.
        val args = arguments!!
        // "action" overrides targetRequestCode as the code passed to onConfirm.
        val action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

        ptBundle = args.getBundle("com.miberen.mapapp.ptbundle")

        val rootView = layoutInflater.inflate(R.layout.dialog_checkbox, null)
        checkBox = rootView.findViewById(R.id.cb)

        if (args.containsKey("cb.text")) {
            checkBox.text = args.getString("cb.text")
        }
        // Restores the state onPause wrote into the arguments, so a recreated dialog keeps the box
        // checked.
        if (args.containsKey("res.cb.state")) {
            checkBox.isChecked = args.getBoolean("res.cb.state")
        }

        builder.setView(rootView)

        val positiveBtnTxt = args.getString("bt.pos.txt") ?: getString(android.R.string.ok)

        args.getString("title")?.let {
            builder.setTitle(it)
        }
        args.getString("msg")?.let {
            builder.setMessage(it)
        }

        builder.setPositiveButton(positiveBtnTxt) { _, _ -> onConfirmClick(action) }
        // Cancel only dismisses; no callback is made.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    override fun onPause() {
        val checked = checkBox.isChecked
        arguments?.putBoolean("res.cb.state", checked)
        super.onPause()
    }

    private fun onConfirmClick(code: Int) {
        val activity = this.activity
        // The activity is asked first; the target fragment is used only when the activity is not a
        // Callback.
        val positiveListener: Callback = when (activity) {
            is Callback -> {
                activity
            }
            else -> {
                val tf = targetFragment
                tf as? Callback ?: run {
                    // Fallback for a target fragment that isn't a Callback: the result goes
                    // through onActivityResult with targetRequestCode, not action.
                    if (tf != null) {
                        val intent = Intent()
                        intent.putExtra("res.cb.state", checkBox.isChecked)
                        ptBundle?.let {
                            intent.putExtra("com.miberen.mapapp.ptbundle", it)
                        }
                        tf.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                    }
                    // Returns from onConfirmClick, so with neither a Callback nor a target
                    // fragment nothing is reported.
                    return
                }
            }
        }

        positiveListener.onConfirm(code, checkBox.isChecked, ptBundle)
    }

    companion object
}
