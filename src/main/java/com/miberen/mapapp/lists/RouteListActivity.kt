/*
 * Shows the user's routes and route folders in a RecyclerView, backed by RouteListViewModel, and
 * lets the user open, rename, follow, copy and edit them. onCreate restores the saved sort order
 * and observes two LiveData streams: the item list, which rebuilds the adapter on each emission,
 * and a selection summary, which starts, retitles or ends the contextual action mode. The adapter
 * passes clicks and selection changes back to the view model, and RouteActionModeCallback acts on
 * the selected ids it reports. Dialog results come back through onDialogPositive and onConfirm.
 * onResume reloads the data and onPause saves the sort order.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.CheckBoxDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.MeasureValue
import utils.TextViewUtils
import app.geo.UnitConverter
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.ItemEditDialogs
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SelectableAdapter
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.StringResourceIds
import com.miberen.mapapp.ThumbnailLoader
import com.miberen.mapapp.TrackingPermissionHelper
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import sensors.RouteInfo

class RouteListActivity : BaseItemListActivity(),
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    CheckBoxDialogFragment.Callback {

    /**
     * Menu item ids for the contextual action mode. They must stay distinct from each other and
     * from the options-menu id 135 used below.
     */
    companion object {
        private const val ITEM_ACTION_CODE_BIND = 200
        private const val ITEM_ACTION_CODE_EDIT = 202
        private const val ITEM_ACTION_CODE_COPY = 204
    }

    /**
     * Activity-scoped view model from the viewModels delegate, so it survives configuration
     * changes such as rotation.
     */
    private val viewModel by viewModels<RouteListViewModel>()

    override fun getDbItemType(): Int = 3

    override fun getListViewModel(): RouteListViewModel = viewModel

    /**
     * Only action code 4 is handled, which is the code openItem passes to createEditDialog. The
     * dialog must return at least two texts; the first and second go to renameRoute for the item
     * id stored under "ret.itemId".
     */
    override fun onDialogPositive(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 4 && extra.containsKey("ret.itemId")) {
            viewModel.renameRoute(extra.getLong("ret.itemId"), values[0], values[1])
        }
    }

    /**
     * Called by the CheckBoxDialogFragment built in showDialogForRoute, whose passthrough bundle
     * carries "routeId". A null bundle does nothing, and a bundle without the key yields 0 from
     * getLong.
     */
    override fun onConfirm(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        passthroughBundle?.let { bundle ->
            val id = bundle.getLong("routeId")
            viewModel.setRouteChecked(id, checkBoxState)
        }
    }

    /**
     * An id the view model no longer holds is ignored, so no dialog opens.
     */
    override fun openItem(itemId: Long) {
        val item = viewModel.findItemById(itemId)
        if (item != null) {
            val fragment = ItemEditDialogs.createEditDialog(this, item, 4)
            DialogHelper.show(this, fragment)
        }
    }

    /**
     * Opens the view activity in single-top mode for every id in viewModel.descendantIds, not only
     * the selected rows.
     */
    override fun refreshItems() {
        val viewActivityIntent = Intent(this, ActivityRegistry.forContext(this).viewActivity()).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.view.route")
            putExtra("routeIds", viewModel.descendantIds.toLongArray())
        }
        startActivity(viewActivityIntent)
    }

    override fun onFolderSelected(folderId: Long) {
        viewModel.moveToFolder(folderId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the same key that onPause writes; with no stored value the view model keeps its
        // default order.
        loadOrderPreference("routeListSortOrder")?.let { sortOrder ->
            viewModel.sortOrder = sortOrder
        }

        // Each emission replaces the whole adapter and invalidates the options menu, so
        // onPrepareOptionsMenu re-checks item 133. A null list would throw at the !! operator.
        viewModel.itemsLiveData.observe(this) {
            invalidateOptionsMenu()
            bindRouteList(it!!)
        }

        // A non-null summary reuses the running action mode, or starts one, and shows the summary
        // as its title. A null summary finishes the mode and clears the field so the next
        // selection starts a new one.
        viewModel.selectionSummary.observe(this) { summary ->
            if (summary != null) {
                actionMode = actionMode ?: startSupportActionMode(RouteActionModeCallback())
                actionMode?.title = summary
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Adds the order-by-length entry with id 135 to the base class's orderByMenu;
        // onOptionsItemSelected handles that id.
        orderByMenu.add(0, 135, 0, StringIds2.orderByLength)

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 133 must exist in the menu built by the base class; it is shown only while the view
        // model reports a location.
        menu.findItem(133).isVisible = viewModel.hasLocation()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Setting sortOrder is expected to trigger the reload and the new itemsLiveData emission.
        // Any other id goes to the base class.
        return if (item.itemId == 135) {
            viewModel.sortOrder = ItemListViewModel.SortOrder.RouteLength
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so changes made in activities started from here show when the
        // user returns.
        viewModel.reload()
    }

    override fun onPause() {
        super.onPause()

        // Stores the enum ordinal, so reordering the SortOrder entries would change what stored
        // values mean. apply() writes in the background.
        getPreferences(Context.MODE_PRIVATE).edit()?.let { editor ->
            editor.putInt("routeListSortOrder", viewModel.sortOrder.ordinal)
            editor.apply()
        }
    }

    private fun bindRouteList(items: List<RouteInfo>) {
        val selectionChangeListener = object : SelectableAdapter.SelectionListener<RouteInfo> {
            // A folder becomes the view model's current folder, so the list moves into it. A route
            // opens the details screen with a one-element id array.
            override fun onItemClicked(id: Long) {
                viewModel.findItemById(id)?.let { routeItem ->
                    if (routeItem.isFolder) {
                        viewModel.currentFolder = routeItem
                    } else {
                        val intent = Intent(this@RouteListActivity, P2PRouteDetailsFragmentActivity::class.java).apply {
                            putExtra("routeIds", longArrayOf(routeItem.id))
                        }
                        startActivity(intent)
                    }
                }
            }

            override fun canSelect(item: RouteInfo): Boolean {
                return false
            }

            // The view model may emit a new selectionSummary from this call. Invalidating the
            // action mode makes onPrepareActionMode re-check the single-selection items.
            override fun onSelectionChanged(checkedIDs: Set<Long>, item: RouteInfo?) {
                viewModel.updateSelection(checkedIDs, item)
                actionMode?.invalidate()
            }
        }

        // A new adapter resets the scroll offset, so the position is saved before the swap and
        // restored after it.
        saveScrollPosition()
        // viewModel.checkedIds is passed as the preselection, so checked rows stay checked after
        // each rebuild.
        recyclerView.adapter = RouteListAdapter(
            this,
            items,
            selectionChangeListener,
            viewModel.checkedIds
        ).apply {
            // A long click switches the list into selection mode; with isMultiSelect, several rows
            // can then be checked.
            clickMode = SelectableAdapter.ClickMode.LongCLickToSwitchSelectionMode
            isMultiSelect = true
        }
        scrollToCurrentPosition()
    }

    /**
     * Looks up each row view once per holder. Selection toggles the selected state of the text
     * views; the divider keeps its state.
     */
    private class RouteViewHolder(itemView: View) : SelectableViewHolder(itemView) {

        val iconView = itemView.findViewById<SelectableImageView>(AppResourceIds.icon)
        val timeView = itemView.findViewById<TextView>(AppResourceIds.time)
        val nameView = itemView.findViewById<TextView>(AppResourceIds.name)
        val labelView = itemView.findViewById<TextView>(AppResourceIds.label)
        val dividerView = itemView.findViewById<View>(AppResourceIds.divider)
        val lengthView = itemView.findViewById<TextView>(AppResourceIds.length)
        val pointCountView = itemView.findViewById<TextView>(AppResourceIds.points)
        val distanceView = itemView.findViewById<TextView>(AppResourceIds.distance)

        override fun onSelectionChanged(selected: Boolean) {
            timeView.isSelected = selected
            nameView.isSelected = selected
            labelView.isSelected = selected
            distanceView.isSelected = selected
            lengthView.isSelected = selected
            pointCountView.isSelected = selected
        }
    }

    private class RouteListAdapter(
        ctx: Context,
        items: List<RouteInfo>,
        selectionChangeListener: SelectableAdapter.SelectionListener<RouteInfo>,
        preSelectedItemIDs: Set<Long>?
    ) : SelectableAdapter<RouteInfo, RecyclerView.ViewHolder>(ctx, items, selectionChangeListener, preSelectedItemIDs) {

        /**
         * One formatter shared by every row this adapter binds.
         */
        private val distanceFormatter = MeasureValue()

        /**
         * A thumbnail that changes after an asynchronous load refreshes its own row when the
         * loader gives a position, or the whole list when the position is -1.
         */
        private val thumbnailLoader = ThumbnailLoader(ctx) { changed, pos ->
            if (changed) {
                if (pos != -1) {
                    notifyItemChanged(pos)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Rows are recycled, so both branches set the visibility of every optional view; a route
         * row must not keep a folder row's hidden fields, or the reverse.
         */
        fun bindRouteHolder(holder: RouteViewHolder, position: Int) {
            val routeItem = items[position]
            holder.nameView.text = routeItem.name
            if (routeItem.isFolder) {
                holder.iconView.imageView.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.folder))
                holder.iconView.visibility = View.VISIBLE
                holder.timeView.visibility = View.GONE
                holder.labelView.setText(StringIds2.folder)
                holder.labelView.visibility = View.VISIBLE
                holder.dividerView.visibility = View.GONE
                holder.lengthView.visibility = View.GONE
                holder.pointCountView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
            } else {
                // The position is passed so the loader's callback can refresh this row later. A
                // null bitmap hides the icon for now.
                val thumbNail = thumbnailLoader.load(context, routeItem.id, holder.iconView.imageView, position)
                holder.iconView.visibility = if (thumbNail != null) {
                    holder.iconView.setImageBitmap(thumbNail)
                    View.VISIBLE
                } else {
                    View.GONE
                }
                holder.timeView.text = DateFormatter.formatDate(routeItem.time)
                holder.timeView.visibility = View.VISIBLE
                TextViewUtils.setLabel(holder.labelView, routeItem.label)
                holder.dividerView.visibility = View.VISIBLE
                holder.lengthView.visibility = View.VISIBLE
                holder.lengthView.text = context.getString(
                    StringIds2.lengthFormat, UnitConverter.formatDistance(
                        routeItem.distance,
                        distanceFormatter
                    ).formatText(context)
                )

                holder.pointCountView.visibility = if (routeItem.isFolder) {
                    View.GONE
                } else {
                    // count serves as both the plural quantity and the format argument; for
                    // example, count 1 picks the "one" form and count 5 the "other" form in
                    // English.
                    holder.pointCountView.text =
                        context.resources.getQuantityString(
                            StringResourceIds.pointCount,
                            routeItem.count,
                            routeItem.count
                        )
                    View.VISIBLE
                }
                // "dist" is an optional per-item value that must be a Double; rows without it hide
                // the distance field.
                if (routeItem.hasValue("dist")) {
                    holder.distanceView.text =
                        UnitConverter.formatDistance(routeItem.getValue("dist") as Double, distanceFormatter).formatText(context)
                    holder.distanceView.visibility = View.VISIBLE
                } else {
                    holder.distanceView.visibility =
                        View.GONE
                }
            }
            // Runs after the content is bound so the selection state, shown on the icon view, is
            // applied to the final row.
            bindSelection(holder, routeItem.id, position, holder.iconView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val view = inflater.inflate(ResourceIds.routeListItem, parent, false)
            return RouteViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder creates only RouteViewHolder, so this cast holds.
            bindRouteHolder(holder as RouteViewHolder, position)
        }
    }

    /**
     * Runs the contextual action mode while rows are selected, working on viewModel.descendantIds.
     */
    private inner class RouteActionModeCallback(title: String? = null) : ListActionModeCallback(this@RouteListActivity, recyclerView, title) {

        // extra actions by the menu item id they were added with
        private val extraActions = HashMap<Int, Any>()

        /**
         * Only Edit goes through the base class's menuEntries. Follow and Copy are added directly
         * in onCreateActionMode.
         */
        private val actionItems: List<ListActionModeCallback.MenuEntry> =
            listOf(ListActionModeCallback.MenuEntry(ITEM_ACTION_CODE_EDIT, StringIds2.edit))

        override val menuEntries: List<ListActionModeCallback.MenuEntry>
            get() = actionItems

        /**
         * After loadRouteInfo returns, builds the confirm dialog arguments: message, positive
         * button text, checkbox text, and a nested passthrough bundle holding routeId, which the
         * dialog returns to onConfirm. A null route shows an empty name.
         */
        private fun showDialogForRoute(routeId: Long) {
            viewModel.loadRouteInfo { routeInfo ->
                val pps = Bundle()
                pps.putString("msg", getString(StringIds2.copyRouteMessage, routeInfo?.name ?: ""))
                pps.putString("bt.pos.txt", getString(android.R.string.copy))
                pps.putString("cb.text", getString(StringIds2.copyRouteOption))
                val bundle = Bundle()
                bundle.putLong("routeId", routeId)
                pps.putBundle("com.miberen.mapapp.ptbundle", bundle)

                val frag = CheckBoxDialogFragment().apply {
                    arguments = pps
                }
                DialogHelper.show(this@RouteListActivity, frag)
            }
        }

        /**
         * Follow gets order 1 and Copy order 7 among the menu items. Each extra from the registry
         * is added with its toString() text and stored under the item id the menu assigns.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(mode, menu)

            val activity = this@RouteListActivity

            menu.add(0, ITEM_ACTION_CODE_BIND, 1, StringIds2.followRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, ITEM_ACTION_CODE_COPY, 7, StringIds2.copyRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            ActivityRegistry.forContext(activity).loadExtras(activity)?.forEach { extraAction ->
                val extraItem = menu.add(extraAction.toString())
                extraActions[extraItem.itemId] = extraAction
            }

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Follow and Copy are hidden, and Edit disabled, unless exactly one id is selected.
            val oneSelected = viewModel.descendantIds.size == 1

            menu.findItem(ITEM_ACTION_CODE_BIND)?.isVisible = oneSelected
            menu.findItem(ITEM_ACTION_CODE_EDIT)?.isEnabled = oneSelected
            menu.findItem(ITEM_ACTION_CODE_COPY)?.isVisible = oneSelected

            return super.onPrepareActionMode(mode, menu)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                ITEM_ACTION_CODE_BIND -> {
                    // Needs a location tracker with a bound service. Only when recording starts
                    // does it open the view activity and close this list. A missing tracker or
                    // service does nothing, but the click is still consumed.
                    viewModel.descendantIds.firstOrNull()?.let { routeId ->
                        locationTracker?.let { bl ->
                            bl.boundService?.let { ts ->
                                if (TrackingPermissionHelper.startTrackRecording(this@RouteListActivity, ts, routeId)) {
                                    refreshItems()
                                    finish()
                                }
                            }
                        }
                    }
                    true
                }

                ITEM_ACTION_CODE_COPY -> {
                    // The copy confirmation asks through its checkbox; the answer reaches
                    // setRouteChecked via onConfirm.
                    viewModel.descendantIds.firstOrNull()?.let { routeId ->
                        showDialogForRoute(routeId)
                    }
                    true
                }

                ITEM_ACTION_CODE_EDIT -> {
                    // Same single-top view intent as refreshItems, but with the edit-route value
                    // and only the first id.
                    viewModel.descendantIds.firstOrNull()?.let { routeId ->
                        this@RouteListActivity.let { activity ->
                            val viewActivityIntent = Intent(activity, ActivityRegistry.forContext(activity).viewActivity()).apply {
                                action = Intent.ACTION_VIEW
                                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                putExtra("com.miberen.view.what", "com.miberen.edit.route")
                                putExtra("routeIds", longArrayOf(routeId))
                            }
                            activity.startActivity(viewActivityIntent)
                        }
                    }
                    true
                }

                else -> {
                    // Ids recorded in onCreateActionMode are consumed here without further
                    // handling; unknown ids fall through to the base callback.
                    if (extraActions.containsKey(item.itemId)) {
                        return true
                    }

                    return super.onActionItemClicked(mode, item)
                }
            }
        }
    }
}
