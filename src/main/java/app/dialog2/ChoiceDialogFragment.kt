/*
 * Builds a list-choice AlertDialog from its fragment arguments and reports the tapped row to a
 * listener. onCreateDialog first stores the action code, the optional return Intent and the
 * close-after-click flag in fields. It then picks a themed context and inflates a layout holding
 * optional info text and the choice list. A row tap goes to onItemClick, which calls
 * ItemSelectListener on the host activity if it implements it, otherwise on the target fragment,
 * then dismisses unless told not to. If neither implements the interface, a tap does nothing and
 * the dialog stays open.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ResourceIds

class ChoiceDialogFragment : DialogFragment() {

    companion object

    /**
     * Receives the "action" argument unchanged, the tapped row's position as which, and the
     * "returnData" Intent, or null if none was supplied.
     */
    interface ItemSelectListener {

        fun onActionSelected(action: Int, which: Int, data: Intent?)
    }

    /**
     * These defaults hold when a key is absent: action 0, no return data, and dismissal after each
     * click.
     */
    private var action = 0
    private var returnData: Intent? = null
    private var closeAfterClick = true

    /**
     * The activity is checked first, so a target fragment is only notified when the host activity
     * does not implement ItemSelectListener.
     */
    private fun onItemClick(activity: FragmentActivity?, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (activity is ItemSelectListener) {
            activity.onActionSelected(action, position, returnData)
            if (closeAfterClick) {
                dialog?.dismiss()
            }
        } else if (targetFragment is ItemSelectListener) {
            (targetFragment as ItemSelectListener).onActionSelected(action, position, returnData)
            if (closeAfterClick) {
                dialog?.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required; without them the !! throws before any dialog is built.
        val args = arguments!!
        if (args.containsKey("action")) {
            action = args.getInt("action")
        }
        if (args.containsKey("returnData")) {
            returnData = args.getParcelable("returnData")
        }
        if (args.containsKey("close_after_click")) {
            closeAfterClick = args.getBoolean("close_after_click")
        }

        // check if we have a custom theme supplied
        val themeRes = if (args.containsKey("cst.thm")) args.getInt("cst.thm") else -1
        // use custom theme if we have it or fall back to the one that's applied for the parent activity
        val contextForDialog = if (themeRes == -1) context else ContextThemeWrapper(activity, themeRes)

        val builder = AlertDialog.Builder(contextForDialog)
        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"))
        }
        if (args.containsKey("bt.neg.txt")) {
            // A null listener still closes the dialog, because AlertDialog buttons dismiss on
            // click.
            builder.setNegativeButton(args.getString("bt.neg.txt"), null)
        }

        // Cloning the inflater with the dialog context makes the inflated views use the custom
        // theme.
        val view = layoutInflater.cloneInContext(contextForDialog).inflate(ResourceIds.dlg_choice_list, null)

        if (args.containsKey("info_text")) {
            val tvInfoText = view.findViewById<TextView>(AppResourceIds.tv_info)
            tvInfoText.text = args.getString("info_text")
            tvInfoText.isVisible = true
        }

        // The inflated view is attached to the builder only here, so without "slct.arr" the info
        // text is never shown and the dialog has only its title and negative button.
        if (args.containsKey("slct.arr")) {
            val lv = view.findViewById<ListView>(AppResourceIds.lv_choices)
            val array = args.getStringArray("slct.arr")
            lv.adapter = ArrayAdapter(contextForDialog!!, android.R.layout.simple_list_item_1, array!!)

            builder.setView(view)

            // The listener uses the activity reference captured when the dialog was built, not a
            // fresh lookup at click time.
            val hostActivity = activity
            lv.setOnItemClickListener { parent, view, position, id ->
                onItemClick(hostActivity, parent, view, position, id)
            }
        }

        return builder.create()
    }
}
