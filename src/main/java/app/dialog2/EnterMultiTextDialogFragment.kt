/*
 * Shows an alert dialog with one text field per hint string from the arguments and returns the
 * trimmed texts when the user confirms. onCreateDialog reads the arguments into fields, builds the
 * text fields into editFields and restores saved text, and onActivityCreated then focuses one
 * field and selects its text. A Done action on the keyboard or the positive button runs
 * submitResult. It delivers through a fragment-result key if one was given, otherwise to the host
 * activity as listener, otherwise to the target fragment as listener or through its
 * onActivityResult. onSaveInstanceState stores each field's text and the focused index, and
 * onCreateDialog reads them back when the dialog is recreated.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.WaypointThumbProvider
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.google.android.material.textfield.TextInputLayout
import theme.Dimens

class EnterMultiTextDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Code passed to an activity listener; read from "action" with getInt, so it becomes 0 when
     * that argument is missing.
     */
    private var requestCode = -1
    /**
     * When non-null, results go only through the parent fragment manager's fragment-result API
     * under this key, and no listener is consulted.
     */
    private var requestKey: String? = null
    /**
     * Set only if the arguments contained "ret.itemId"; the id is then echoed back unchanged in
     * the result bundle.
     */
    private var hasItemId = false
    private var itemId = 0L
    /**
     * Set only if the arguments contained "ret.parc"; the parcelable is then echoed back under the
     * same key.
     */
    private var hasParcel = false
    private var parcel: Parcelable? = null
    /**
     * One field per hint, in display order; index i of the result array is the text of field i.
     */
    private val editFields = ArrayList<EditText>()
    /**
     * Index from the "focused" argument; -1 or an out-of-range value makes onActivityCreated fall
     * back to the last field.
     */
    private var focusedIndex = -1

    /**
     * The interface this dialog informs on action.
     */
    interface EnterMultiTextDialogListener {
        /**
         * result holds one trimmed string per field in field order; retBundle carries any echoed
         * "ret.itemId" and "ret.parc" values.
         */
        fun onDialogPositive(requestCode: Int, result: Array<String>, retBundle: Bundle)
    }

    /**
     * Submit the editfield content to the listener or the target fragment.
     */
    private fun submitResult() {

        // Without an attached activity nothing is delivered and the dialog stays open.
        val host = activity ?: return

        hideKeyboard()

        val res = Array(editFields.size) { "" }
        for (i in res.indices) {
            res[i] = ""
        }

        for (i in editFields.indices) {
            // Trimming turns a whitespace-only entry into an empty string.
            res[i] = editFields[i].text.toString().trim()
        }

        val retBundle = Bundle()
        if (hasItemId) {
            retBundle.putLong("ret.itemId", itemId)
        }
        if (hasParcel) {
            retBundle.putParcelable("ret.parc", parcel)
        }

        // The texts go into the same bundle as the echoed values under "names"; the return skips
        // every listener path.
        requestKey?.let {
            retBundle.putStringArray("names", res)
            parentFragmentManager.setFragmentResult(it, retBundle)
            dismiss()
            return
        }

        val listener: EnterMultiTextDialogListener
        val code: Int

        // An activity listener takes precedence over a target fragment and gets the request code
        // from the arguments.
        if (host is EnterMultiTextDialogListener) {
            listener = host
            code = requestCode
        } else {
            // With no activity listener and no target fragment, the dialog closes without
            // delivering anything.
            if (targetFragment == null) {
                dismiss()
                return
            }
            if (targetFragment is EnterMultiTextDialogListener) {
                listener = targetFragment as EnterMultiTextDialogListener
                // The target fragment's own request code is used here, not the "action" argument.
                code = targetRequestCode
            } else {
                // Fallback for a target that is not a listener: the retBundle entries and "names"
                // are sent as Intent extras with RESULT_OK.
                val intent = Intent()
                intent.putExtras(retBundle)
                intent.putExtra("names", res)
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                dismiss()
                return
            }
        }

        listener.onDialogPositive(code, res, retBundle)
        dismiss()
    }

    /**
     * Hide the keyboard by the last item.
     */
    private fun hideKeyboard() {
        // The guard keeps last() from throwing when no hints were given.
        if (editFields.isNotEmpty()) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editFields.last().windowToken, 0)
        }
    }


    /**
     * Handle the click on the positive button imitating a Done-button click.
     */
    private fun onPositiveClicked(dialog: DialogInterface, which: Int) {
        submitResult()
    }

    /**
     * Handle the click on the negative button imitating a Cancel-button click.
     */
    private fun onNegativeClicked(dialog: DialogInterface, which: Int) {
        // Cancel delivers nothing to any listener or result key.
        hideKeyboard()
        this.dialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateDialog has filled editFields. For example, focused=5 with 3 fields
        // selects the third field.
        if (editFields.isNotEmpty()) {
            val view = if (focusedIndex != -1 && focusedIndex < editFields.size)
                editFields[focusedIndex] else editFields.last()

            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // Selecting all lets typing replace prefilled text at once.
            view.selectAll()
            view.requestFocus()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        arguments?.let {

            // The "action" value is only used when the activity is the listener.
            requestCode = it.getInt("action")
            requestKey = it.getString("reqKey")

            if (it.containsKey("ret.itemId")) {
                itemId = it.getLong("ret.itemId")
                hasItemId = true
            }

            if (it.containsKey("ret.parc")) {
                parcel = it.getParcelable("ret.parc")
                hasParcel = true
            }
            if (it.containsKey("focused")) {
                focusedIndex = it.getInt("focused")
            }

            if (it.containsKey("title")) builder.setTitle(it.getString("title"))
        }

        val inflater = layoutInflater
        val padding = resources.getDimensionPixelSize(Dimens.dialog_padding)

        // Built in code; each inflated entry below is appended to this vertical container.
        val container = LinearLayout(context)
        val layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        container.setPadding(padding, padding, padding, padding)
        container.layoutParams = layoutParams
        container.orientation = LinearLayout.VERTICAL

        arguments?.let {
            if (it.containsKey("text.hints")) {
                val text = it.getStringArray("text.hints")
                var sugs: Array<String>? = null
                var linesArr: IntArray? = null

                // Saved contents take priority over the "text.sugs" argument, so edits survive
                // recreation.
                if (savedInstanceState != null && savedInstanceState.containsKey("text.sugs")) {
                    sugs = savedInstanceState.getStringArray("text.sugs")
                } else if (it.containsKey("text.sugs")) {
                    sugs = it.getStringArray("text.sugs")
                }
                if (it.containsKey("lines")) {
                    linesArr = it.getIntArray("lines")
                }

                text?.let { textArray ->
                    val size = textArray.size

                    textArray.forEachIndexed { index, hint ->
                        val itemLL = inflater.inflate(LayoutRes.x_edittext_entry, container, true)
                        val til = itemLL.findViewById<TextInputLayout>(IdRes.til_text)
                        // inflate with attachToRoot true returns the container, not the new entry,
                        // so findViewById searches every entry. Replacing both ids right after the
                        // lookup keeps the next iteration from finding an earlier entry.
                        til.id = WaypointThumbProvider.nextId()
                        val editText = itemLL.findViewById<EditText>(IdRes.et_text)
                        editText.id = WaypointThumbProvider.nextId()
                        til.hint = hint
                        // If there are fewer suggestions than hints, the remaining fields start
                        // empty.
                        if (sugs != null && index < sugs.size) editText.setText(sugs[index])
                        // A value of 1 gives a single line of at most 32 characters; n > 1 gives n
                        // lines and n*32 characters (3 → 96); 0, negative or missing values keep
                        // the layout's defaults.
                        if (linesArr != null && index < linesArr.size) {
                            val lines = linesArr[index]
                            if (lines > 0) {
                                when {
                                    lines == 1 -> {
                                        editText.setSingleLine(true)
                                        editText.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(32)))
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                    }
                                    else -> {
                                        editText.setLines(lines)
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                                        editText.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(lines * 32)))
                                    }
                                }
                                editText.setEllipsize(TextUtils.TruncateAt.END)
                            }
                        }
                        editText.setOnEditorActionListener(this@EnterMultiTextDialogFragment)
                        // Next on every field but the last and Done on the last, so only the last
                        // field's keyboard action submits.
                        editText.setImeOptions(if (index < size - 1) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE)
                        editFields.add(editText)
                    }
                }
            }
        }


        builder.setView(container)

        // The positive label comes from "bt.pos.txt" when given, otherwise the platform's OK text.
        val btPosTxt = if (arguments != null && arguments!!.containsKey("bt.pos.txt"))
            arguments!!.getString("bt.pos.txt")
        else
            getString(android.R.string.ok)

        builder.setPositiveButton(btPosTxt) { dialog, which -> onPositiveClicked(dialog, which) }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> onNegativeClicked(dialog, which) }

        if (editFields.size > 0) {
            // An out-of-range saved index is ignored, and no field gets focus here;
            // onActivityCreated later requests focus again.
            if (savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                val index = savedInstanceState.getInt("focus.index")
                if (index in 0 until editFields.size) {
                    editFields[index].requestFocus()
                }
            } else {
                editFields[0].requestFocus()
            }
        }

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return builder.create()
    }

    /**
     * Only IME_ACTION_DONE is consumed; returning false for Next lets the system move focus to the
     * next field.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        when {
            actionId == EditorInfo.IME_ACTION_DONE -> {
                submitResult()
                handled = true
            }
        }
        return handled
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Contents are saved untrimmed; the focus index is written only if some field currently
        // has focus.
        var focusIndex = -1
        val contents = Array(editFields.size) { "" }
        for (i in contents.indices) {
            val editText = editFields[i]
            contents[i] = editText.text.toString()
            if (editText.hasFocus()) focusIndex = i
        }

        outState.putStringArray("text.sugs", contents)
        if (focusIndex != -1) outState.putInt("focus.index", focusIndex)
    }
}
