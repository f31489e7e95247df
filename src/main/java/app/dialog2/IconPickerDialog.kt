/*
 * Shows a five-column grid of map icons from one category and returns the tapped icon's id to a
 * ChoiceDialogFragment.ItemSelectListener. onCreateDialog reads the request action and the
 * category from the arguments, builds the icon list, and registers the dialog as the adapter's
 * selection callback. onIconSelected reports the choice and dismisses.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2

class IconPickerDialog: DialogFragment(), MapIconAdapter.OnIconSelectedListener {

    /**
     * Falls back to targetRequestCode only when arguments exist but lack "action"; with no
     * arguments at all it stays 0.
     */
    private var action = 0

    override fun onIconSelected(iconId: Int) {
        val act = activity
        // The activity is asked first and the target fragment only if the activity does not
        // listen; if neither listens, the dialog stays open.
        if (act is ChoiceDialogFragment.ItemSelectListener) {
            act.onActionSelected(action, iconId, null)
            dialog?.dismiss()
        } else (targetFragment as? ChoiceDialogFragment.ItemSelectListener)?.let {
            it.onActionSelected(action, iconId, null)
            dialog?.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var category: MapIconProvider.IconCategory = MapIconProvider.IconCategory.Waypoint
        arguments?.let { b ->
            action = if (b.containsKey("action")) b.getInt("action") else targetRequestCode
            if (b.containsKey("mapicons_cat")) {
                // A category id for which fromId yields null keeps the Waypoint default.
                MapIconProvider.IconCategory.fromId(b.getInt("mapicons_cat"))?.let { category = it }
            }
        }

        return requireContext().let {
            AlertDialog.Builder(it).apply {

                setTitle(StringIds2.h5)

                val contentView = layoutInflater.inflate(ResourceIds.s1, null)
                val rv = contentView.findViewById<RecyclerView>(AppResourceIds.Q4)
                rv.layoutManager = GridLayoutManager(it, 5)

                with(MapIconProvider(it)) {
                    val iconList = mutableListOf<MapIconProvider.MapIcon>()
                    for (catEntry in MapIconProvider.IconCategoryLookup.entriesFor(category)) {
                        // The !! throws if the provider has no icon for a category entry.
                        iconList.add(this.getIcon(catEntry)!!)
                    }
                    rv.adapter = MapIconAdapter(it, iconList, this@IconPickerDialog)
                }

                setView(contentView)

                setNegativeButton(android.R.string.cancel, null)
            }
        }.create()
    }
}
