/*
 * Shows shapes from ShapesManager in a selectable list and runs actions on the selected rows.
 * searchShapes queries the manager on the IO dispatcher and, when a last location is known, stores
 * each single shape's distance from it. Back on the main thread it builds a new
 * ShapeInfoListAdapter for the result and attaches it to the list. The ShapeActionModeCallback
 * maps menu ids to these actions: open the search screen, open details, show the export dialog,
 * delete, or rename through a dialog whose answer returns as a fragment result. onCreate must set
 * shapesMan before any search or action runs, and shapeAdapter is replaced on every search.
 */
package app.shapes.list

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.ExportDialogFragment
import app.geo.ActivityState
import app.geo.DialogHelper
import app.geo.LocationUtil
import app.routes.ShapesManager
import com.miberen.mapapp.AbstractItemListFragment
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ShapeItem
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.StringResourceIds
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.ui.ShapeInfoListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.WaypointItem
import theme.CommonStrings

/**
 * Show a list of items.
 */
class ShapeListFragment : AbstractItemListFragment(CommonStrings.X) {

    /**
     * Assigned in onCreate, so any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var shapesMan: ShapesManager

    /**
     * Stays null until the first search completes while the activity is active, so lookups through
     * it return null or -1 until then.
     */
    private var shapeAdapter: ShapeInfoListAdapter? = null

    /**
     * The manager deletes on the IO dispatcher, and the list is then updated on the main
     * dispatcher; the ids are handed over as a LongArray.
     */
    private fun removeShapes(ids: List<Long>) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                shapesMan.deleteShapes(ids.toLongArray())
            }

            // The activity may be gone by the time the deletion ends, so the UI is touched only
            // when ActivityState reports it active; the deletion itself has already happened
            // either way.
            if (activity?.let { ActivityState.isActive(it) } == true) {
                // The selection is cleared before rows are removed, because positions shift after
                // removal and stale checked positions would point at other rows.
                listView.clearChoices()
                checkedPositions.clear()
                checkedIds.clear()
                // Each deleted id is looked up and removed from the adapter, then one notify
                // covers all removals before refreshList runs.
                shapeAdapter?.let { sia ->
                    for (id in ids) sia.remove(sia.getItemById(id))
                    sia.notifyDataSetChanged()
                }
                refreshList()
            }
        }
    }

    /** A click on a shape (or on the menu icon of a collection) opens its details. */
    fun editItem(item: ShapeItem) {
        // The details screen receives only the id, under the extra "shapeId".
        startActivity(Intent(context, ShapeDetailsActivity::class.java).putExtra("shapeId", item.id))
    }

    override fun getItemAt(position: Int): ShapeItem? {
        // Returns null while no adapter exists.
        return shapeAdapter?.getItem(position)
    }

    override fun findItemById(_id: Long): ArrayList<ShapeItem> {
        TODO("not implemented")
    }

    private fun showExportDialog(isExport: Boolean = false) {
        // The selection is read once here, and an empty selection opens no dialog.
        val ids = selectedItemIds
        if (ids.isEmpty()) return

        val edf = ExportDialogFragment()

        val args = Bundle()
        // The key is written only when true, so menu item 4 leaves it absent and item 5 sets it.
        if (isExport) args.putBoolean("export_only", true)
        args.putInt("dbItemType", 10)
        args.putLongArray("dbItemIDs", ids.toLongArray())
        edf.arguments = args
        DialogHelper.showInActivity(activity, edf)
    }

    override fun onItemAction(item: WaypointItem) {
        // Items reaching this callback must be ShapeItem; any other WaypointItem subtype throws
        // ClassCastException.
        editItem(item as ShapeItem)
    }

    override fun getPositionOf(item: WaypointItem): Int {
        return findItemPosition(item as ShapeItem)
    }

    override fun getItemCountText(quantity: Int): String {
        // quantity is passed twice, once to pick the plural form and once as the format argument,
        // so 3 selects the plural text and shows 3.
        return resources.getQuantityString(StringResourceIds.j, quantity, quantity)
    }

    override fun getShapesByIds(itemIDs: LongArray?): List<ShapeItem>? {
        // Null ids return null without querying the manager.
        return itemIDs?.let { shapesMan.getShapesByIds(it) }
    }

    override fun searchShapes(
        selection: String,
        selectionArgs: Array<String>,
        listener: OnLoadedListener?
    ) {
        CoroutineScope(Dispatchers.Main).launch {

            // The empty-view text is swapped while the query runs, and it is set back only if the
            // activity is still active at the end.
            emptyView.setText(CommonStrings.J)
            val list = withContext(Dispatchers.IO) {
                // The query and the distance loop both run on the IO dispatcher, off the UI
                // thread.
                val shapes = shapesMan.searchShapes(selection, selectionArgs)
                // store the distance from the last known location on each single shape
                lastLocation?.let { loc ->
                    for (shape in shapes) {
                        // Collections are skipped, and a single shape with no location gets no
                        // "length" attribute.
                        if (!shape.isCollection()) {
                            shape.location?.let { shapeLoc ->
                                shape.setAttribute("length", loc.distanceTo(shapeLoc))
                            }
                        }
                    }
                }
                shapes
            }

            // Copied to a local so the null check and the adapter constructor use the same
            // instance.
            val activity = activity
            if (activity?.let { ActivityState.isActive(it) } == true) {
                // The old selection is dropped because its positions belong to the previous
                // adapter's list.
                clearSelection()

                //set the adapter synchronously on the UI thread
                shapeAdapter = ShapeInfoListAdapter(activity, layoutInflater, ResourceIds.k2, list)
                lastLocation?.let {
                    shapeAdapter?.setLastLocation(it)
                }
                shapeAdapter?.setItemActionListener(this@ShapeListFragment)
                // setupAdapter runs only after the list view already holds the new adapter.
                listView.adapter = shapeAdapter
                shapeAdapter?.let {
                    setupAdapter(it, selectionMode)
                }
                // The listener is called only on this active-activity path, so it is never
                // notified if the activity has gone.
                listener?.onLoaded()
                emptyView.setText(CommonStrings.X)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireContext().also {
            // Both values are set here, before any search or action can use them.
            shapesMan = ShapesManager.getInstance(it)
            locationProvider = LocationUtil.getCurrentLocation(it)
        }
    }

    override fun createActionModeCallback(): ShapeActionModeCallback {
        return ShapeActionModeCallback()
    }

    fun findItemPosition(item: ShapeItem): Int {
        // Returns -1 when no adapter exists yet.
        return shapeAdapter?.getPositionOf(item.id) ?: -1
    }

    inner class ShapeActionModeCallback : ActionCallbackBase(SELECTABLE_ITEM_TYPES, listOf(1, 3, 4, 5, 201)) {

        /**
         * Six entries are added, and their ids are the keys that onActionItemClicked switches on.
         */
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            menu.add(
                Menu.NONE,
                1,
                Menu.NONE,
                StringIds2.t5
            )
            menu.add(
                Menu.NONE,
                3,
                Menu.NONE,
                CommonStrings.t0
            )

            menu.add(
                Menu.NONE,
                4,
                Menu.NONE,
                StringIds2.o5
            )
            menu.add(
                Menu.NONE,
                5,
                Menu.NONE,
                StringIds2.C1
            )
            menu.add(
                Menu.NONE,
                2,
                Menu.NONE,
                CommonStrings.m
            )
            menu.add(
                Menu.NONE,
                201,
                Menu.NONE,
                StringIds2.q1
            )

            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // Each handled id returns true, and any other id falls through to the base class.
            when (item.itemId) {

                1 -> {
                    // Only the first selected id is used, and with nothing selected the click is
                    // consumed without doing anything.
                    val firstID = selectedItemIds.firstOrNull() ?: return true
                    val intent = Intent(
                        activity,
                        ActivityRegistry.resolve(context).searchActivity()
                    )
                    intent.action = Intent.ACTION_VIEW
                    // These extras tell the resolved search activity what to display and which
                    // shape to show.
                    intent.putExtra("com.miberen.view.what", "com.miberen.view.vector_fts")
                    intent.putExtra("shapeId", firstID)
                    startActivity(intent)
                    return true
                }

                2 -> {
                    val ids = selectedItemIds
                    // The deletion runs asynchronously, so this returns before the rows disappear.
                    removeShapes(ids)
                    return true
                }

                3 -> {
                    val firstID = selectedItemIds.firstOrNull() ?: return true
                    val shapeDetailsIntent = Intent(context, ShapeDetailsActivity::class.java)
                    shapeDetailsIntent.putExtra(
                        "shapeId",
                        firstID
                    )
                    startActivity(shapeDetailsIntent)
                    return true
                }

                4 -> {
                    showExportDialog()
                    return true
                }

                5 -> {
                    showExportDialog(true)
                    return true
                }

                201 -> {
                    val firstID = selectedItemIds.firstOrNull() ?: return true
                    // Unlike search and delete, this lookup runs on the calling thread.
                    shapesMan.getShapesByIds(longArrayOf(firstID))
                        .firstOrNull()?.let { shape ->
                            EnterMultiTextDialogFragment().let { dlg ->
                                val args = Bundle()
                                val rk = "editName"
                                // The same key goes into the arguments and into the result
                                // listener, so the dialog's answer is routed back here.
                                args.putString("reqKey", rk)
                                args.putString(
                                    "title",
                                    getString(StringIds2.o1)
                                )
                                args.putStringArray(
                                    "text.hints",
                                    arrayOf(getString(
                                        CommonStrings.C0
                                    ),
                                        getString(
                                            CommonStrings.n
                                        )
                                    )
                                )
                                // Suggestions are pre-filled with the current name and
                                // description, in the same order as the hints.
                                args.putStringArray(
                                    "text.sugs",
                                    arrayOf(shape.name, shape.description)
                                )
                                dlg.arguments = args

                                // The listener is registered on the child fragment manager, with
                                // this fragment as lifecycle owner, before the dialog is shown.
                                childFragmentManager.let { cfm ->
                                    cfm.setFragmentResultListener(
                                        rk,
                                        this@ShapeListFragment,
                                    ) { requestKey, result -> onNameEdited(shape, requestKey, result) }
                                    DialogHelper.showInFragmentManager(cfm, dlg)
                                }
                            }
                        }
                    return true
                }
            }

            return super.onActionItemClicked(actionMode, item)
        }

        private fun onNameEdited(shapeInfo: ShapeItem, requestKey: String, result: Bundle) {
            when (requestKey) {
                "editName" -> {
                    // The entries are read as name and then description, matching the order of the
                    // hints and suggestions.
                    val values = result.getStringArray("names")
                    if (values != null) {
                        shapesMan.updateName(shapeInfo.id, values[0], values[1])
                        // The list reloads only after an update, so a result without "names"
                        // leaves it unchanged.
                        reloadAfterEdit()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Passed to the action-mode base class as its first argument.
         */
        private val SELECTABLE_ITEM_TYPES = listOf(1, 3, 4, 5)
    }
}
