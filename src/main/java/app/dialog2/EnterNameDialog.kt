/*
 * Collects a name, a description and optionally a parent folder for a route, then either writes
 * them into the stored route or hands them to the hosting activity. onCreate loads the route by
 * "_id" and reads the mode flags from the arguments. onCreateDialog builds the form and buttons,
 * and onDialogShown captures the positive button once it exists. Without
 * "store_with_on_finish_listener" that button starts disabled and is enabled by the first text
 * edit. submit then sends the values to the activity's NameResultListener in listener mode, or
 * otherwise updates the route through RouteStore.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.geo.BusyIndicator
import app.geo.Logger
import app.routes.RouteStore
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.ui.BaseRouteAdapter
import res.AppStrings
import sensors.RouteInfo
import sensors.WaypointItem

/**
 * A Dialog to enter a name with optional description for a route.
 */
class EnterNameDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    /**
     * Bundle from "xtra"; in listener mode it is reused as the result bundle, so "desc" and
     * "parentFolderId" are written into it next to the caller's own entries.
     */
    private var extras: Bundle? = null
    private lateinit var nameEdit: EditText
    private lateinit var descEdit: EditText
    /**
     * Stays null until onDialogShown runs, so afterTextChanged has no effect on text set before
     * the dialog is shown.
     */
    private var positiveButton: Button? = null
    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var folderGroup: View
    private lateinit var routeManager: RouteStore
    private var route: RouteInfo? = null
    private var storeOnFinish = false
    /**
     * Echoed back to the listener so the caller can match the result to its request; it is -1 when
     * the argument is absent.
     */
    private var action = -1
    /**
     * Holds the adapter row id of the chosen folder, not its position; it stays -1 until the
     * spinner reports a selection.
     */
    private var parentFolderId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        routeManager = RouteStore.getInstance(requireContext())

        arguments?.let { b ->
            if (b.containsKey("_id")) {
                val id = b.getLong("_id")
                route = routeManager.getRoute(id)
            }
            storeOnFinish = b.getBoolean("store_with_on_finish_listener", false)
            action = b.getInt("action", -1)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return requireContext().let { context ->
            AlertDialog.Builder(context).apply {
                val contentView = layoutInflater.inflate(ResourceIds.D2, null)
                nameEdit = contentView.findViewById(AppResourceIds.o2) as EditText
                descEdit = contentView.findViewById(AppResourceIds.X1) as EditText
                folderGroup = contentView.findViewById(AppResourceIds.G2)
                folderSpinner = contentView.findViewById(AppResourceIds.y5)

                route?.let {
                    nameEdit.setText(it.name)
                    descEdit.setText(it.description)
                }

                val args = arguments
                // A name suggestion from saved state wins over the one in the arguments, and
                // either replaces the route's stored name set just above.
                if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
                    nameEdit.setText(savedInstanceState.getString("name.sug"))
                } else if (args != null && args.containsKey("name.sug")) {
                    nameEdit.setText(args.getString("name.sug"))
                }

                val folders = routeManager.listRoutes()
                // The folder chooser is only set up and made visible when listRoutes returns at
                // least one entry.
                if (folders.isNotEmpty()) {

                    folderSpinner.adapter = BaseRouteAdapter(context, folders, android.R.layout.simple_spinner_item)
                    folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                            // l is the row id supplied by BaseRouteAdapter, not the position i.
                            parentFolderId = l
                        }

                        override fun onNothingSelected(adapterView: AdapterView<*>?) {

                        }
                    }
                    folderGroup.visibility = View.VISIBLE
                }

                nameEdit.addTextChangedListener(this@EnterNameDialog)
                descEdit.addTextChangedListener(this@EnterNameDialog)

                descEdit.setOnEditorActionListener(this@EnterNameDialog)

                setView(contentView)

                setPositiveButton(StringIds2.W4) { di, i ->
                    onSaveClick(context, this@EnterNameDialog, di, i)
                }

                // The neutral button appears only when the flag is present and true; a missing key
                // compares as null and is skipped.
                if (arguments?.getBoolean("show_open_settings_bt") == true) {
                    setNeutralButton(AppStrings.e0) { di, i ->
                        onOpenActivityClick(this@EnterNameDialog, context, di, i)
                    }
                }

                arguments?.let { b ->
                    if (b.containsKey("title")) setTitle(b.getString("title"))
                    if (b.containsKey("cnclbl")) setCancelable(b.getBoolean("cnclbl"))
                    if (b.containsKey("bt.neg.txt")) {
                        setNegativeButton(b.getString("bt.neg.txt")) { di, i ->
                            onCancelClick(this@EnterNameDialog, di, i)
                        }
                    }
                    if (b.containsKey("xtra")) extras = b.getBundle("xtra")
                }
            }.create()
        }.apply {
            // The positive button can only be fetched once the dialog is shown, which is why it is
            // captured in a show listener rather than while building.
            setOnShowListener { di ->
                onDialogShown(this@EnterNameDialog, di)
            }
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action from the description field submits, and it does so whether or not
        // the positive button is enabled; returning true consumes the action.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit()
            true
        } else false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    /**
     * Any edit in either field enables saving, and nothing disables it again, even if the name is
     * cleared.
     */
    override fun afterTextChanged(s: Editable) {
        positiveButton?.isEnabled = true
    }

    private fun submit() {
        // Listener mode requires the activity to implement
        // NameInputDialogFragment.NameResultListener; otherwise submitting throws instead of
        // dismissing.
        if (storeOnFinish) {
            (activity as? NameInputDialogFragment.NameResultListener)?.let { it ->
                (extras ?: Bundle()).apply {
                    putString("desc", descEdit.text.toString().trim())
                    putLong("parentFolderId", parentFolderId)
                    // Name and description are trimmed, and the third argument is always null
                    // here.
                    it.onNameResult(action, nameEdit.text.toString().trim(), null, this)
                }
            } ?: throw IllegalStateException("activity is not of type EnterNameDialogListener")
            dialog?.dismiss()
        } else
            saveAndDismiss()
    }

    private fun saveAndDismiss() {
        route?.let {
            it.name = nameEdit.text.toString().trim()
            it.description = descEdit.text.toString().trim()

            routeManager.updateRouteInfo(it)
        }

        // The confirmation toast appears even when no route was loaded.
        Toast.makeText(activity, StringIds2.c0, Toast.LENGTH_SHORT).show()

        dialog?.dismiss()
    }

    companion object {

        private fun onSaveClick(context: Context, outer: EnterNameDialog, di: DialogInterface?, i: Int) {
            // The keyboard is hidden before submit, so it does not stay open after the dialog is
            // dismissed.
            BusyIndicator.hideKeyboard(context, outer.nameEdit)
            outer.submit()
        }

        private fun onOpenActivityClick(outer: EnterNameDialog, context: Context, di: DialogInterface?, i: Int) {
            try {
                // The target activity's class name is read from a string resource and loaded by
                // reflection; if the class is missing, the error is logged and nothing opens.
                val clsName = outer.getString(StringIds2.j4)
                val cls = Class.forName(clsName)
                val intent = Intent(context, cls)
                outer.activity?.startActivity(intent)
            } catch (e: ClassNotFoundException) {
                Logger.report(e)
            }
        }

        private fun onCancelClick(outer: EnterNameDialog, di: DialogInterface?, i: Int) {
            outer.dialog?.dismiss()
        }

        private fun onDialogShown(outer: EnterNameDialog, di: DialogInterface?) {
            val btn = (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            outer.positiveButton = btn
            // The button is enabled from the start only in listener mode; in save mode it waits
            // for afterTextChanged.
            btn?.isEnabled = outer.storeOnFinish
        }
    }
}
