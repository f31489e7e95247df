package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.dialog2.ConfirmDialog
import app.dialog2.FolderSelectDialog
import app.geo.DialogHelper
import app.geo.LocationUtil
import com.miberen.mapapp.ui.BaseRouteAdapter
import sensors.RouteInfo
import sensors.Waypoint
import sensors.WaypointItem

/**
 * Base of the lists of stored items (waypoints, routes, shapes): a list with a status line and an
 * empty text ([emptyTextRes]), folders opened by a click, rows selected by a long click into an
 * action mode, sorting by name, date or distance, and the delete / move-to-folder dialogs.
 */
abstract class AbstractItemListFragment(emptyTextRes: Int) :
    AbstractSelectableListFragment(R.layout.item_list_fragment, emptyTextRes), ConfirmDialog.ConfirmListener,
    BaseRouteAdapter.ItemActionListener {

    /** Told when a (filtered) load of the list is shown. */
    interface OnLoadedListener {
        fun onLoaded()
    }

    lateinit var contentView: View
        private set

    val emptyView: TextView
        get() = tvEmpty

    /** Rows checked in the list, and the ids of their items, in list order. */
    val checkedPositions = ArrayList<Int>()
    val checkedIds = ArrayList<Long>()

    /** The checked rows split by kind: waypoints, waypoint folders, routes (with route folders). */
    val selectedWaypoints = ArrayList<Waypoint>()
    val selectedFolders = ArrayList<Waypoint>()
    private val selectedRoutes = ArrayList<RouteInfo>()

    val selectedItemIds: List<Long>
        get() = ArrayList(checkedIds)

    val checkedItems: List<Long>
        get() = ArrayList(checkedIds)

    /** The choice mode subclasses give their adapters. */
    var selectionMode = ListView.CHOICE_MODE_MULTIPLE

    /** The location distances are measured from; read from the device when not set. */
    var locationProvider: Location? = null

    val lastLocation: Location?
        get() = currentLocation()

    /** 0: name, 1: date (newest first), 2: distance. */
    private var sortMode = 1

    /** The folder shown; -1 is the top level. */
    private var folderId = -1L

    /** The folders left by opening a subfolder, so back returns to them. */
    private val openedFolders = ArrayList<Long>()

    private var loadedOnce = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return attachView(super.onCreateView(inflater, container, savedInstanceState))
    }

    /** Keeps [view] as the content of this fragment and lets a long click start the selection. */
    fun attachView(view: View?): View? {
        if (view != null) {
            contentView = view
            listView.setOnItemLongClickListener { _, _, position, _ ->
                listView.setItemChecked(position, !listView.isItemChecked(position))
                updateActionMode()
                true
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        if (!loadedOnce) {
            loadedOnce = true
            refreshList()
        }
    }

    fun listView(): ListView = listView

    fun rootView(): View = contentView

    fun statusText(): TextView = contentView.findViewById(R.id.item_list_status)

    open fun statusString(): String = getItemCountText(listView.count)

    open fun getItemCountText(quantity: Int): String = getNameOfCount(quantity)

    open fun getNameOfCount(quantity: Int): String = quantity.toString()

    fun defaultEmptyText(): String = getString(initialEmptyTextRes)

    fun updateEmptyState() {
        tvEmpty.text = defaultEmptyText()
        listView.emptyView = tvEmpty
    }

    /** Lists shown inside another screen (a pane or a dialog) rather than as a screen of their own. */
    fun isEmbedded(): Boolean = parentFragment != null

    fun isTwoPane(): Boolean = isEmbedded()

    fun parentId(): Long = folderId

    fun currentLocation(): Location? = locationProvider ?: context?.let { LocationUtil.getCurrentLocation(it) }

    fun currentSortMode(): Int = sortMode

    fun sortOrder(): Int = sortMode

    /** Sorts the rows of [adapter] by [mode] (0: name, 1: date, 2: distance kept as "length") and keeps the mode. */
    fun sortAdapter(adapter: BaseRouteAdapter<*>?, mode: Int) {
        sortMode = mode
        val comparator: Comparator<WaypointItem> = when (mode) {
            0 -> NameComparator()
            2 -> FieldComparator("length")
            else -> DateComparator()
        }
        adapter?.sortItems(comparator)
    }

    fun setupAdapter(adapter: ListAdapter, mode: Int) {
        listView.adapter = adapter
        listView.choiceMode = mode
        updateEmptyState()
    }

    // ---- loading -------------------------------------------------------------------------------

    /** Loads the shown folder again (lists without folders: all their items). */
    open fun refreshList() {
        if (this is FolderSelectDialog.FolderSelectCallback) {
            reloadWithFilter("parentId=?", arrayOf(folderId.toString()), null)
        } else {
            reloadWithFilter("1=1", emptyArray(), null)
        }
    }

    fun reloadAfterEdit() {
        clearSelection()
        refreshList()
    }

    /** Each list loads through one of these three forms; each passes on to the next. */
    open fun reloadWithFilter(selection: String, selectionArgs: Array<String>, callback: OnLoadedListener?) =
        loadItems(selection, selectionArgs, callback)

    open fun loadItems(selection: String, selectionArgs: Array<String>, listener: OnLoadedListener?) =
        searchShapes(selection, selectionArgs, listener)

    /** The end of the chain: a list that overrides none of the three has no store and shows nothing new. */
    open fun searchShapes(selection: String, selectionArgs: Array<String>, listener: OnLoadedListener?) {
    }

    open fun getRoutesByIds(itemIDs: LongArray?): List<RouteInfo>? =
        itemIDs?.let { ids -> selectedRoutesIn(ids) }

    open fun getShapesByIds(itemIDs: LongArray?): List<ShapeItem>? =
        itemIDs?.let { ids -> rows().filterIsInstance<ShapeItem>().filter { it.id in ids } }

    open fun loadWaypointsByIds(itemIDs: LongArray): ArrayList<Waypoint> =
        ArrayList(rows().filterIsInstance<Waypoint>().filter { it.id in itemIDs })

    private fun selectedRoutesIn(ids: LongArray): List<RouteInfo> = rows().filterIsInstance<RouteInfo>().filter { it.id in ids }

    private fun rows(): List<Any> = (0 until (listView.adapter?.count ?: 0)).mapNotNull { listView.adapter.getItem(it) }

    // ---- items and positions -------------------------------------------------------------------

    open fun getItemAt(position: Int): Any? = listView.adapter?.getItem(position)

    open fun getWaypointAt(position: Int): Waypoint? = getItemAt(position) as? Waypoint

    open fun getItemPosition(item: RouteInfo): Int = getPositionOf(item)

    open fun getPositionOf(item: WaypointItem): Int = indexOfWaypoint(item)

    /** The row of the item with the id of [item], -1 if it is not shown. */
    open fun indexOfWaypoint(item: WaypointItem): Int {
        val count = listView.adapter?.count ?: 0
        for (i in 0 until count) {
            if ((getItemAt(i) as? WaypointItem)?.id == item.id) return i
        }
        return -1
    }

    open fun findItemById(_id: Long): List<Any> =
        rows().filter { (it as? WaypointItem)?.id == _id || (it as? ShapeItem)?.id == _id }

    // ---- folders -------------------------------------------------------------------------------

    open fun loadChildren(folderId: Long): ArrayList<RouteInfo> =
        ArrayList(rows().filterIsInstance<RouteInfo>().filter { it.parentId == folderId })

    open fun loadFolderWaypoints(folderId: Long): ArrayList<Waypoint> =
        ArrayList(rows().filterIsInstance<Waypoint>().filter { it.parentId == folderId })

    open fun getItemsInFolder(folderId: Long): List<Waypoint?> = loadFolderWaypoints(folderId)

    open fun getChildItems(parentId: Long): List<WaypointItem> = getItemsInFolder(parentId).filterNotNull()

    /** The items of a folder for the folder dialog (see [FolderSelectDialog.FolderSelectCallback]). */
    fun getFolderItems(folderId: Long): List<WaypointItem> = getChildItems(folderId)

    fun onFolderSelected(folderId: Long) = moveSelectedToFolder(folderId)

    /** Lists with folders move their selected items into [folderId]; shapes have no folders. */
    open fun moveSelectedToFolder(folderId: Long) {
    }

    fun showMoveToFolderDialog(items: List<WaypointItem>, title: String) {
        if (items.isEmpty()) return
        val dlg = FolderSelectDialog()
        dlg.arguments = Bundle().apply { putString("title", title) }
        dlg.setTargetFragment(this, 0)
        DialogHelper.show(this, dlg)
    }

    fun showMoveDialog(items: List<WaypointItem>, title: String) = showMoveToFolderDialog(items, title)

    // ---- clicks --------------------------------------------------------------------------------

    /**
     * While items are selected a click checks or unchecks the row. Otherwise it opens a folder or
     * hands the item on ([onItemClick] for a route, [onItemAction] for other items).
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (actionMode != null) {
            updateActionMode()
            return
        }
        // Without a selection the click does not check the row.
        listView.setItemChecked(position, false)
        val item = getItemAt(position)
        when {
            item is WaypointItem && item.isFolder -> {
                openedFolders.add(folderId)
                folderId = item.id
                clearSelection()
                refreshList()
            }
            item is RouteInfo -> onItemClick(item)
            item is WaypointItem -> onItemAction(item)
        }
    }

    /** Back leaves an opened folder for the one it was opened from; false at the top level. */
    fun handleBackPress(): Boolean {
        if (openedFolders.isEmpty()) return false
        folderId = openedFolders.removeAt(openedFolders.size - 1)
        clearSelection()
        refreshList()
        return true
    }

    open fun onItemClick(item: RouteInfo) = onItemAction(item)

    override fun onItemAction(item: WaypointItem) = onItemEdit(item)

    /** Without an editor of its own a list selects the item. */
    open fun onItemEdit(itemId: WaypointItem) {
        val pos = getPositionOf(itemId)
        if (pos >= 0) {
            listView.setItemChecked(pos, true)
            updateActionMode()
        }
    }

    // ---- selection -----------------------------------------------------------------------------

    fun selectedPositions(): List<Int> = checkedPositions

    fun selectedIds(): LongArray = checkedIds.toLongArray()

    fun selectedItems(): List<RouteInfo> = selectedRoutes

    /** Reads the checked rows of the list into the selection lists. */
    private fun readSelection() {
        checkedPositions.clear()
        checkedIds.clear()
        selectedWaypoints.clear()
        selectedFolders.clear()
        selectedRoutes.clear()
        val checked = listView.checkedItemPositions ?: return
        for (i in 0 until checked.size()) {
            if (!checked.valueAt(i)) continue
            val pos = checked.keyAt(i)
            val item = getItemAt(pos) ?: continue
            checkedPositions.add(pos)
            when (item) {
                is Waypoint -> if (item.isFolder) selectedFolders.add(item) else selectedWaypoints.add(item)
                is RouteInfo -> selectedRoutes.add(item)
            }
            checkedIds.add(
                when (item) {
                    is WaypointItem -> item.id
                    is ShapeItem -> item.id
                    else -> listView.getItemIdAtPosition(pos)
                }
            )
        }
    }

    /** Starts, retitles or (with nothing checked) ends the action mode. */
    override fun updateActionMode() {
        readSelection()
        if (checkedPositions.isEmpty()) {
            finishActionMode()
            return
        }
        if (actionMode == null) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(createActionModeCallback())
        }
        actionMode?.let {
            it.title = getItemCountText(checkedPositions.size)
            it.invalidate()
        }
    }

    fun updateSelectionUi() = updateActionMode()

    fun clearSelection() {
        listView.clearChoices()
        listView.invalidateViews()
        readSelection()
        finishActionMode()
    }

    fun finishSelection() = clearSelection()

    // ---- action mode ---------------------------------------------------------------------------

    /**
     * Action mode of the selected items: [itemActions] need at least one item that is no folder,
     * [singleItemActions] exactly one checked row. Handles delete (200) with a confirmation.
     */
    abstract inner class ActionCallbackBase(
        private val itemActions: List<Int>,
        private val singleItemActions: List<Int>
    ) : CheckedActionModeCallback(singleItemActions) {

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val count = checkedPositions.size
            val hasItems = checkedPositions.any { (getItemAt(it) as? WaypointItem)?.isFolder != true }
            for (id in itemActions) setItemEnabled(menu, id, hasItems)
            for (id in singleItemActions) setItemEnabled(menu, id, count == 1 && (id !in itemActions || hasItems))
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == 200) {
                confirmDelete()
                return true
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            readSelection()
        }

        fun setItemEnabled(menu: Menu, id: Int, enabled: Boolean) {
            menu.findItem(id)?.isEnabled = enabled
        }
    }

    /** Asks before deleting; the answer comes back as result [REQUEST_DELETE] with the ids as "sel.items". */
    private fun confirmDelete() {
        val ids = selectedIds()
        if (ids.isEmpty()) return
        val dlg = ConfirmDialog()
        dlg.arguments = Bundle().apply {
            putString("msg", getString(R.string.delete_selected_items))
            putInt("action", REQUEST_DELETE)
            putParcelable("returnData", Intent().putExtra("sel.items", ids))
        }
        dlg.setTargetFragment(this, REQUEST_DELETE)
        DialogHelper.show(this, dlg)
    }

    /** Texts entered in a dialog of this list (EnterMultiTextDialogFragment) go to [onEditResult]. */
    override fun onDialogPositive(actionCode: Int, values: Array<String>, extra: Bundle) =
        onEditResult(actionCode, values, extra)

    /** Lists whose items have editable texts apply them here. */
    open fun onEditResult(actionCode: Int, values: Array<String>, extra: Bundle) {
    }

    override fun onDeleteResult(actionCode: Int, returnData: Intent?) {
        onActivityResult(actionCode, android.app.Activity.RESULT_OK, returnData)
    }

    /** Orders items by the number kept as their extra [field] (such as the distance "dist"); items without it last. */
    class FieldComparator(private val field: String) : Comparator<WaypointItem> {
        override fun compare(a: WaypointItem, b: WaypointItem): Int {
            val va = (a.getExtra(field) as? Number)?.toDouble() ?: Double.MAX_VALUE
            val vb = (b.getExtra(field) as? Number)?.toDouble() ?: Double.MAX_VALUE
            return va.compareTo(vb)
        }
    }

    /** Orders items by their distance kept as the extra [key] ("dist", "distMapCenter"), nearest first. */
    class DistanceComparator(key: String) : Comparator<WaypointItem> by FieldComparator(key)

    /** Orders items by name, ignoring case. */
    class NameComparator : Comparator<WaypointItem> {
        override fun compare(a: WaypointItem, b: WaypointItem): Int = (a.name ?: "").compareTo(b.name ?: "", ignoreCase = true)
    }

    /** Orders items newest first; folders, which have no time, last. */
    class DateComparator : Comparator<WaypointItem> {
        private fun timeOf(item: WaypointItem): Long = when (item) {
            is Waypoint -> item.time
            is RouteInfo -> item.time
            else -> Long.MIN_VALUE
        }

        override fun compare(a: WaypointItem, b: WaypointItem): Int = timeOf(b).compareTo(timeOf(a))
    }

    companion object {
        const val REQUEST_DELETE = 16711715
    }
}
