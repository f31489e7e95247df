/*
 * Browses WaypointItem entries folder by folder and returns the chosen folder id. Items come from
 * a FolderSelectCallback, which is the host activity or otherwise the target fragment. When Select
 * is pressed, onFolderSelected receives the id of the folder currently shown. onCreateView wires
 * the views, reads the start folder, base path name and title from the arguments, then shows that
 * folder and resets the path. Tapping a folder row replaces the list with its contents and appends
 * its name to the path. Back always returns to folder -1, and non-folder rows are shown disabled
 * and ignore taps.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.ResourceIds
import sensors.WaypointItem

class FolderSelectDialog : DialogFragment() {

    companion object

    private lateinit var ivBack: ImageView
    private lateinit var iconView: View
    private lateinit var titleTV: TextView
    private lateinit var tvPath: TextView
    private lateinit var listview: ListView
    private lateinit var emptyTV: View

    private lateinit var adapter: FolderListAdapter

    private var callback: FolderSelectCallback? = null

    /**
     * -1 marks the top level: Back returns to it and iconView is hidden while it is shown.
     */
    private var folderId: Long = -1

    private var basePathName: String? = null

    /**
     * The activity is checked first, so the target fragment is used only when the activity does
     * not implement the callback.
     */
    private fun findCallback(): FolderSelectCallback? {
        return if (activity is FolderSelectCallback) {
            activity as FolderSelectCallback
        } else if (targetFragment is FolderSelectCallback) {
            targetFragment as FolderSelectCallback
        } else {
            null
        }
    }

    /**
     * Use the [FolderSelectCallback] to get the subfolders and content for the given [folderId].
     */
    private fun showFolder(folderId: Long) {
        this.folderId = folderId
        iconView.isVisible = (folderId != -1L)
        // Without a callback the items are null, so the list, the adapter and the empty view are
        // all left unchanged.
        val items = callback?.getFolderItems(folderId)
        if (items != null) {
            adapter = FolderListAdapter(
                requireContext(),
                requireActivity().layoutInflater,
                ResourceIds.folder_list_item,
                items
            )
            listview.adapter = adapter
            emptyTV.isVisible = items.isEmpty()
        }
    }

    /**
     * An item was selected from the list.
     */
    private fun onItemSelected(item: WaypointItem) {
        // Only folders can be opened; taps on other items are ignored.
        if (!item.isFolder()) return

        // The title shows the opened folder's name and replaces any "title" argument.
        titleTV.text = item.getName()
        updatePath(item.getName())
        showFolder(item.id)
    }

    /**
     * The "select" button was clicked.
     */
    private fun onSelectClicked(view: View?) {
        // At the top level this reports -1.
        callback?.onFolderSelected(folderId)
        dismiss()
    }

    /**
     * The "cancel" button was clicked.
     */
    private fun onCancelClicked(view: View?) {
        dismiss()
    }

    /**
     * The "back" button in the UI was clicked.
     */
    private fun onBackClicked(view: View?) {
        // Back jumps straight to the top level whatever the depth. For example, with base "Maps",
        // opening A and then B shows "Maps / B", and Back shows "Maps" with folder -1.
        showFolder(-1L)
        updatePath(null)
    }

    /**
     * One of the list items was clicked.
     */
    private fun onListItemClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The !! throws if the adapter has no item at the clicked position.
        val item = adapter.getItem(position)!!
        onItemSelected(item)
    }

    /**
     * Update the path text view.
     */
    private fun updatePath(subFolderName: String?) {
        // With base "Maps" and subfolder "Trips" the path is "Maps / Trips". With no base it is "
        // / Trips", and with neither it is empty.
        val sb = StringBuilder()
        if (basePathName != null) {
            sb.append(basePathName)
        }
        if (subFolderName != null) {
            sb.append(" / ").append(subFolderName)
        }
        tvPath.text = sb.toString()

        // The back arrow is shown only while a subfolder name is in the path.
        ivBack.isVisible = subFolderName != null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The callback must be resolved before showFolder runs, because showFolder reads its items
        // from it.
        callback = findCallback()

        val view = inflater.inflate(ResourceIds.dlg_folder_select, container, false)
        view.findViewById<Button>(AppResourceIds.bt_select).setOnClickListener(this::onSelectClicked)
        view.findViewById<Button>(AppResourceIds.bt_cancel).setOnClickListener(this::onCancelClicked)
        titleTV = view.findViewById(AppResourceIds.tv_title)
        tvPath = view.findViewById(AppResourceIds.tv_path)

        ivBack = view.findViewById(AppResourceIds.iv_back)
        ivBack.setOnClickListener(this::onBackClicked)
        iconView = view.findViewById(AppResourceIds.icon)
        // This uses the field's current value, since the arguments are read only later; showFolder
        // then sets the final visibility.
        iconView.isVisible = (folderId != -1L)

        listview = view.findViewById(android.R.id.list)
        emptyTV = view.findViewById(AppResourceIds.tv_empty)

        listview.setOnItemClickListener(this::onListItemClicked)

        // Arguments are read after the views are found because "title" is written directly into
        // titleTV.
        arguments?.let {
            if (it.containsKey("folderId")) {
                folderId = it.getLong("folderId")
            }
            if (it.containsKey("base_path_name")) {
                basePathName = it.getString("base_path_name")
            }
            if (it.containsKey("title")) {
                titleTV.text = it.getString("title")
            }
        }
        showFolder(folderId)

        // The path starts at the base name only, even when "folderId" opened a subfolder, because
        // that folder's name is not known here.
        updatePath(null)

        return view
    }

    /**
     * To get user feedback about the database items to show.
     */
    interface FolderSelectCallback {

        /**
         * Get all sub items of the give [folderId].
         */
        fun getFolderItems(folderId: Long): List<WaypointItem>

        /**
         * The user has selected a folder as target.
         */
        fun onFolderSelected(folderId: Long)
    }

    /**
     * It passes -1 as the layout to ArrayAdapter because getView always inflates layoutRes itself.
     */
    private class FolderListAdapter(
        ctx: Context, private val mInflater: LayoutInflater, private val layoutRes: Int,
        dbItems: List<WaypointItem>
    ) : ArrayAdapter<WaypointItem>(ctx, -1, dbItems) {

        private inner class ViewHolder {
            lateinit var name: TextView
            lateinit var icon: ImageView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            var holder: ViewHolder? = null

            // A new row is inflated and its views cached in a ViewHolder tag; a recycled row
            // reuses the cached views.
            if (view == null) {
                view = mInflater.inflate(layoutRes, parent, false)
                holder = ViewHolder()
                holder.icon = view.findViewById(AppResourceIds.icon)
                holder.name = view.findViewById(AppResourceIds.tv_name)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = getItem(position) as WaypointItem
            holder.name.text = item.getName()

            // Folder rows get the folder icon and an enabled name, while other rows hide the icon
            // and grey out the name.
            if (item.isFolder()) {
                holder.icon.setImageResource(DrawableIds.ic_folder)
                holder.icon.visibility = View.VISIBLE
                holder.name.isEnabled = true
            } else {
                holder.icon.visibility = View.GONE
                holder.name.isEnabled = false
            }

            return view!!
        }
    }
}
