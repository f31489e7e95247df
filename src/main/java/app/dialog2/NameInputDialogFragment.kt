/*
 * Shows a dialog that asks for one line of text and sets it up entirely from argument keys such as
 * title, hint, suggestion, button labels, item ids and extras. On confirm, either by the positive
 * button or the keyboard's Done action, it hides the keyboard, trims the text and delivers it by
 * the first route that applies. Those routes are a fragment result under "requestKey", then a
 * target fragment (its listener or onActivityResult), then the hosting activity if it implements
 * NameResultListener. Saved state keeps the typed text across recreation.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputEditText

class NameInputDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Receives the trimmed text; requestCode is the stored action when the activity is called, but
     * targetRequestCode when a target fragment is called.
     */
    interface NameResultListener {
        fun onNameResult(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?)
    }

    private lateinit var nameET: TextInputEditText

    /**
     * The from activity provided action ID to identify the task
     */
    private var action: Int = 0
    private var requestKey: String? = null
    /**
     * Records whether "itemIds" was passed at all, so the bundle and intent routes add that key
     * only when the caller supplied it.
     */
    private var hasItemIds: Boolean = false

    private var itemIds: LongArray? = null
    private var extras: Bundle? = null


    /**
     * Call me after the view is created to submit the text to the dialog owner
     */
    private fun submitName() {
        hideKeyboard()

        // Surrounding whitespace is dropped, so "  Home " is delivered as "Home".
        val txt = nameET.text.toString().trim()

        // new style: result callback with requestKey
        requestKey?.let { key ->
            val b = Bundle()
            // A receiver of the fragment result reads "name", plus "itemIds" and "xtra" when they
            // were supplied.
            b.putString("name", txt)
            if (hasItemIds)
                b.putLongArray("itemIds", itemIds)
            extras?.let { b.putBundle("xtra", it) }
            setFragmentResult(key, b)
        } ?: run {
            // prepare target fragment
            val tf = targetFragment

            // Without a target fragment the activity is the fallback, and nothing is delivered if
            // it does not implement NameResultListener.
            if (tf == null) {
                val act = activity
                if (act is NameResultListener) {
                    act.onNameResult(action, txt, itemIds, extras)
                }
            } else {
                if (tf is NameResultListener)
                    tf.onNameResult(targetRequestCode, txt, itemIds, extras)
                else {
                    val intent = Intent()
                    intent.putExtra("name", txt)
                    if (hasItemIds)
                        intent.putExtra("itemIds", itemIds)
                    // This intent carries only "name" and "itemIds", and its request code is
                    // action, which equals targetRequestCode unless an "action" argument was
                    // given.
                    tf.onActivityResult(action, Activity.RESULT_OK, intent)
                }
            }
        }
        // Reached after every delivery route, so confirming always closes the dialog.
        dismiss()
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nameET.windowToken, 0)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Opens the soft keyboard with the dialog; selecting all lets the first keystroke replace
        // a pre-filled suggestion.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        nameET.selectAll()
        nameET.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        arguments?.let { args ->
            action = if (args.containsKey("action"))
                // An explicit "action" argument wins; otherwise the target request code serves as
                // the identifier.
                args.getInt("action")
            else
                targetRequestCode

            requestKey = args.getString("requestKey", null)

            if (args.containsKey("itemIds")) {
                hasItemIds = true
                itemIds = args.getLongArray("itemIds")
            }

            if (args.containsKey("xtra"))
                extras = args.getBundle("xtra")

            if (args.containsKey("title"))
                builder.setTitle(args.getString("title"))

            // nameET is assigned only inside this block, so arguments must be set before the
            // dialog is created or the listener setup below fails on the uninitialized field.
            val v = layoutInflater.inflate(ResourceIds.dlg_name_input, null)
            builder.setView(v)
            nameET = v.findViewById(AppResourceIds.et_name)

            if (args.containsKey("name.hint"))
                nameET.hint = args.getString("name.hint")

            // First check the saved instance state for a 'suggestion' then the received arguments.
            if (savedInstanceState?.containsKey("name.sug") == true)
                // Saved state is checked before the arguments, so text the user typed survives a
                // rotation instead of being reset to the original suggestion.
                nameET.setText(savedInstanceState.getString("name.sug"))
            else if (args.containsKey("name.sug"))
                nameET.setText(args.getString("name.sug"))

            if (args.containsKey("cnclbl")) {
                builder.setCancelable(args.getBoolean("cnclbl"))
            }

            // Let's check if the user passed a custom text for the default ok-button.
            // Use "OK" if nothing was defined
            val btTxtOK = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(android.R.string.ok)
            // Both this button and the Done key end in submitName, so the two confirm paths behave
            // the same.
            builder.setPositiveButton(btTxtOK) { _, _ -> submitName() }

            // Let's check if the user passed a custom text for the cancel-button
            // Use "Cancel" if nothing was defined
            val btTxtCancel = if (args.containsKey("bt.neg.txt")) args.getString("bt.neg.txt") else getString(android.R.string.cancel)
            builder.setNegativeButton(btTxtCancel) { _, _ ->
                // Cancel input
                hideKeyboard()
                // Cancelling delivers nothing to any receiver.
                dialog?.dismiss()
            }
        }

        nameET.setOnEditorActionListener(this)

        return builder.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done is consumed; returning false for other actions leaves them to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitName()
            return true
        }
        return false
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // Stored under the same "name.sug" key as the argument suggestion, so onCreateDialog reads
        // it back first.
        super.onSaveInstanceState(bundle)

        // Save current state to be able to restore on configuration change
        bundle.putString("name.sug", nameET.text.toString().trim())
    }

    companion object
}
