/*
 * Shows a checkable list built from "slct.arr" and, on confirm, sends the checked entries to a
 * MultiChoiceListener as an int array. onCreateDialog validates the arguments and sets the initial
 * check states. onConfirm reads the states back from the AlertDialog's ListView and maps each
 * checked position to its entry in "slct.retvals.arr", or returns the positions themselves when
 * that array was not given.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import theme.CommonStrings
import kotlin.math.min

/**
 * Multiple-choice dialog with a confirm and a cancel button.
 */
open class MultiChoiceDialog : DialogFragment() {

    /**
     * Initialized only when "slct.retvals.arr" is present; onConfirm checks isInitialized before
     * indexing into it.
     */
    private lateinit var retvalues: IntArray
    private var action = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: throw IllegalStateException("No arguments set!")

        if (args.containsKey("slct.arr").not()) {
            throw IllegalStateException("No selectables given!")
        }

        action = args.getInt("action")

        val adb = AlertDialog.Builder(activity)

        if (args.containsKey("title")) {
            adb.setTitle(args.getString("title"))
        }

        val selectables = args.getStringArray("slct.arr")!!

        if (args.containsKey("slct.retvals.arr")) {
            val vals = args.getIntArray("slct.retvals.arr")
            // Return values must match the selectables one to one, so that a checked position
            // always indexes a valid entry.
            if (vals == null || vals.size != selectables.size) throw IllegalArgumentException("return values not valid!")
            retvalues = vals
        }

        val checkedItems = BooleanArray(selectables.size)
        if (args.containsKey("slct.states.arr")) {
            // Only the common prefix of the two arrays is copied; with 4 items and 2 states, items
            // 3 and 4 start unchecked, while extra states are ignored.
            val commonLength = min(selectables.size, args.getBooleanArray("slct.states.arr")!!.size)
            val vals = args.getBooleanArray("slct.states.arr")
            for (i in 0 until commonLength) {
                checkedItems[i] = vals!![i]
            }
        } else {
            // Without a states array every item starts checked.
            for (i in checkedItems.indices)
                checkedItems[i] = true
        }

        adb.setMultiChoiceItems(selectables, checkedItems) { dialog, which, isChecked -> onCheckChanged(dialog, which, isChecked) }

        val positiveButtonText = if (args.containsKey("bt.pos.txt")) {
            args.getString("bt.pos.txt")
        } else {
            getString(CommonStrings.q0)
        }

        adb.setPositiveButton(positiveButtonText) { di, i -> onConfirm(this@MultiChoiceDialog, di, i) }

        adb.setNegativeButton(android.R.string.cancel, null)

        return adb.create()
    }

    /**
     * Check changes are not tracked here; onConfirm reads the final state from the list view.
     */
    private fun onCheckChanged(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
    }

    companion object {

        private fun onConfirm(outer: MultiChoiceDialog, di: DialogInterface, i: Int) {
            val lv = (di as AlertDialog).listView
            val checked = lv.checkedItemPositions

            val l = mutableListOf<Int>()

            // checkedItemPositions can hold false entries for unchecked rows, so only true values
            // count. Keys come in ascending order, so with rows 0 and 2 checked and return values
            // [10, 20, 30] the result is [10, 30].
            for (i1 in 0 until checked.size()) {
                if (checked.valueAt(i1))
                    l.add(checked.keyAt(i1))
            }

            val retvals = IntArray(l.size)

            for (i1 in retvals.indices) {
                retvals[i1] = if (outer::retvalues.isInitialized) outer.retvalues[l[i1]] else l[i1]
            }

            (outer.targetFragment as? MultiChoiceListener)?.let {
                it.onChoicesSelected(outer.action, retvals)
            } ?: (outer.activity as? MultiChoiceListener)?.let {
                it.onChoicesSelected(outer.action, retvals)
            }
        }

        /**
         * Checks if given `checkedValue` exists inside `values` array.
         */
        fun contains(values: IntArray?, checkedValue: Int): Boolean {
            // A null array never contains the value.
            if (values == null)
                return false

            for (v in values) {
                if (v == checkedValue)
                    return true
            }
            return false
        }
    }
}
