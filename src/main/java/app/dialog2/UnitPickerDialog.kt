/*
 * Builds its view in code from the arguments, in one of three modes: a single-line text field, a
 * list of tappable labels, or a list of check boxes with a confirm button. Groups travel as one
 * parcelled UnitGroup. Each label is shown under its group's header and maps to the Selection at
 * the same index, which is what the listener receives. The action code and return intent are read
 * once in onCreateDialog and handed back unchanged with every result. The listener is looked up
 * only when a result is ready.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Picks one entry (or several, "multislct") from named groups of entries, or takes a typed text
 * ("text_input"). The entries are [Selection]s themselves and go back to the [UnitPickerListener]
 * (target fragment, else parent fragment, else activity) with the dialog's "action" code and its
 * "returnData" intent.
 *
 * Arguments: "title", "groups" ([UnitGroup]), "multislct", "text_input", "bt.pos.txt", "action",
 * "returnData", "grp0_bg_colot" (background colour of the first group's header).
 */
class UnitPickerDialog : DialogFragment() {

    /** An entry that can be picked. */
    interface Selection : Parcelable

    /** An entry that stands for a number, e.g. a data-field type. */
    interface ValueSelection : Selection {
        fun value(): Int
    }

    /** A picked or typed text. */
    class TextSelection(private val text: String) : Selection {
        fun value(): String = text

        override fun describeContents(): Int = 0
        /**
         * The text is the whole parcelled state; createFromParcel reads it back, turning a null
         * string into an empty one.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)

        companion object CREATOR : Parcelable.Creator<TextSelection> {
            override fun createFromParcel(source: Parcel) = TextSelection(source.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<TextSelection>(size)
        }
    }

    /** An entry holding a number. */
    class Option(private val value: Int) : ValueSelection {
        override fun value(): Int = value

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(value)

        companion object CREATOR : Parcelable.Creator<Option> {
            override fun createFromParcel(source: Parcel) = Option(source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<Option>(size)
        }
    }

    interface UnitPickerListener {
        /**
         * The text and single-pick modes call onDialogResult, and the check-box mode calls
         * onMultiSelectDialogResult, with an empty array when nothing is ticked; requestCode is
         * the dialog's action code.
         */
        fun onDialogResult(requestCode: Int, selection: Selection, intent: Intent?)
        fun onMultiSelectDialogResult(requestCode: Int, selection: Array<Selection>, intent: Intent?)
    }

    /**
     * The groups of a picker: each has a name, and labels with the entry at the same index.
     */
    class UnitGroup() : Parcelable {
        /**
         * The three lists run in parallel: index i of each holds one group's name, labels and
         * entries, and add grows all three together.
         */
        val names = ArrayList<String>()
        val labels = ArrayList<ArrayList<String>>()
        val items = ArrayList<ArrayList<Selection>>()

        /** Adds a group; [labels] and [items] must have the same size. */
        fun add(name: String, labels: List<String>, items: List<Selection>) {
            require(labels.size == items.size) { "${labels.size} labels for ${items.size} items" }
            names.add(name)
            // Copies are stored, so later changes to the caller's lists do not reach the group.
            this.labels.add(ArrayList(labels))
            this.items.add(ArrayList(items))
        }

        fun setup(name: String, labels: List<String>, items: List<Selection>) = add(name, labels, items)

        override fun describeContents(): Int = 0

        /**
         * Parcel layout: the group count, then for each group its name, its label list, its entry
         * count and each entry as a parcelable; the private constructor reads it back in the same
         * order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(names.size)
            for (i in names.indices) {
                dest.writeString(names[i])
                dest.writeStringList(labels[i])
                dest.writeInt(items[i].size)
                items[i].forEach { dest.writeParcelable(it, flags) }
            }
        }

        private constructor(parcel: Parcel) : this() {
            val n = parcel.readInt()
            repeat(n) {
                val name = parcel.readString() ?: ""
                val l = ArrayList<String>().also { parcel.readStringList(it) }
                val count = parcel.readInt()
                val its = ArrayList<Selection>(count)
                // Each entry is read with this class's class loader, and a null entry throws here.
                repeat(count) {
                    @Suppress("DEPRECATION")
                    its.add(parcel.readParcelable(UnitGroup::class.java.classLoader)!!)
                }
                // Going through add repeats the size check, so a parcel whose label count differs
                // from its entry count fails to load.
                add(name, l, its)
            }
        }

        companion object CREATOR : Parcelable.Creator<UnitGroup> {
            override fun createFromParcel(source: Parcel) = UnitGroup(source)
            override fun newArray(size: Int) = arrayOfNulls<UnitGroup>(size)

            /** One group per key, its names picked as text. */
            fun fromNames(names: Map<String, List<String>>): UnitGroup {
                val g = UnitGroup()
                // Labels and entries are the same strings, e.g. "km" is shown as km and returns
                // TextSelection("km").
                for ((key, list) in names) g.add(key, list, list.map { TextSelection(it) })
                return g
            }
        }
    }

    private var action = 0
    private var returnData: Intent? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val ctx = requireActivity()
        @Suppress("DEPRECATION")
        action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode
        @Suppress("DEPRECATION")
        returnData = args.getParcelable("returnData")
        val builder = AlertDialog.Builder(ctx)
        args.getString("title")?.let { builder.setTitle(it) }
        // The single-pick mode has no confirm button, so there this text is never shown.
        val posText = args.getString("bt.pos.txt") ?: getString(android.R.string.ok)

        if (args.getBoolean("text_input", false)) {
            val edit = EditText(ctx)
            edit.isSingleLine = true
            builder.setView(edit)
            builder.setPositiveButton(posText) { _, _ ->
                val text = edit.text.toString().trim()
                // Whitespace-only input gives no callback, yet the button still closes the dialog.
                if (text.isNotEmpty()) listener()?.onDialogResult(action, TextSelection(text), returnData)
            }
            builder.setNegativeButton(android.R.string.cancel, null)
            return builder.create()
        }

        @Suppress("DEPRECATION")
        val groups = args.getParcelable<UnitGroup>("groups") ?: UnitGroup()
        val multi = args.getBoolean("multislct", false)
        val list = LinearLayout(ctx)
        list.orientation = LinearLayout.VERTICAL
        // 16 dp in pixels, e.g. 32 at density 2.0. Headers get half of it above and below, and
        // single-pick labels get twice it on the left.
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val checks = ArrayList<Pair<CheckBox, Selection>>()
        // Declared before the click handlers so they can dismiss it; it is assigned by create
        // below, before any tap can reach them.
        lateinit var dialog: AlertDialog

        for (gi in groups.names.indices) {
            val header = TextView(ctx)
            header.text = groups.names[gi]
            header.setPadding(pad, pad / 2, pad, pad / 2)
            if (gi == 0 && args.containsKey("grp0_bg_colot")) header.setBackgroundColor(args.getInt("grp0_bg_colot"))
            list.addView(header)
            for (ii in groups.items[gi].indices) {
                val item = groups.items[gi][ii]
                val label = groups.labels[gi][ii]
                if (multi) {
                    val cb = CheckBox(ctx)
                    cb.text = label
                    list.addView(cb)
                    checks.add(cb to item)
                } else {
                    val tv = TextView(ctx)
                    tv.text = label
                    tv.setPadding(pad * 2, pad / 2, pad, pad / 2)
                    tv.setOnClickListener {
                        listener()?.onDialogResult(action, item, returnData)
                        dialog.dismiss()
                    }
                    list.addView(tv)
                }
            }
        }
        val scroll = ScrollView(ctx)
        scroll.addView(list)
        builder.setView(scroll)
        if (multi) {
            builder.setPositiveButton(posText) { _, _ ->
                val picked = checks.filter { it.first.isChecked }.map { it.second }.toTypedArray()
                listener()?.onMultiSelectDialogResult(action, picked, returnData)
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        dialog = builder.create()
        return dialog
    }

    /**
     * The target fragment comes first, then the parent fragment, then the activity; if none
     * implements the interface, the result is dropped.
     */
    private fun listener(): UnitPickerListener? {
        @Suppress("DEPRECATION")
        val tf = targetFragment
        return when {
            tf is UnitPickerListener -> tf
            parentFragment is UnitPickerListener -> parentFragment as UnitPickerListener
            activity is UnitPickerListener -> activity as UnitPickerListener
            else -> null
        }
    }
}
