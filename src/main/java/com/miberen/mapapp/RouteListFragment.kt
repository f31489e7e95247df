/*
 * Shows the stored routes as a list that can be sorted, limited to one parent folder and acted on
 * in a multi-select action mode. Loads go through the loader manager: reloadItems or loadItems put
 * the where clause, its arguments and the sort order into a bundle under "wc", "wa" and "ob" and
 * restart loader 0, and onLoadFinished fills the adapter and adds each route's distance from the
 * current location. Menu and action-mode ids are sent to helpers that start activities, open
 * dialogs or write to the RouteStore, with writes on the IO dispatcher and list updates back on
 * the main thread. Dialog answers return through onActivityResult, onNameResult and onEditResult,
 * so each request or action code sent out must match the branch that handles it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.miberen.mapapp.ui.P2PRouteListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import com.google.android.material.snackbar.Snackbar
import app.dialog2.CheckBoxDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.FolderSelectDialog
import app.dialog2.NameInputDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.TrackingHelper
import app.routes.RouteStore
import sensors.RouteInfo
import sensors.WaypointItem
import app.sync.SyncClient
import theme.CommonStrings
import java.io.File
import java.io.FileWriter

/**
 * List of available routes.
 *
 */
class RouteListFragment : AbstractItemListFragment(StringIds2.routes),
    LoaderManager.LoaderCallbacks<ArrayList<RouteInfo>>, FolderSelectDialog.FolderSelectCallback,
    NameInputDialogFragment.NameResultListener, EnterMultiTextDialogFragment.EnterMultiTextDialogListener {

    /**
     * Shared by every read and write in this fragment. It is set in onCreate, so any use before
     * that throws because the field is lateinit.
     */
    private lateinit var routeMan: RouteStore
    /**
     * Holds the loaded routes and does the sorting. It is set in onActivityCreated.
     */
    private lateinit var adapter: P2PRouteListAdapter
    /**
     * Rebuilt in each onResume and unbound in onPause. It stays null until the first resume.
     */
    private var trackingSession: TrackingServiceConnector? = null
    /**
     * Stored by loadItems and called at the end of onLoadFinished. reloadItems leaves it as it is,
     * so later reloads call the same listener again.
     */
    private var loadListener: AbstractItemListFragment.OnLoadedListener? = null
    /**
     * Set in onActivityCreated. Every load restarts loader id 0 through it.
     */
    private lateinit var loaderMan: LoaderManager
    /**
     * Sent under "ob" in every load bundle, so the loader returns the newest ids first.
     * sortAdapter then reorders the list by the chosen mode.
     */
    private val sortOrder = "_id DESC"

    /**
     * Reads the route only to put its name in the question. The copy itself runs later in
     * onActivityResult, which passes the checkbox state to copyRoute as withPoints.
     */
    private fun showCopyConfirm(routeId: Long) {
        val route = routeMan.getRoute(routeId)

        // This asks whether to copy the route. The id travels in the
        // nested bundle so onActivityResult can read it back under request code 2. A missing route
        // shows an empty name.
        CheckBoxDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("action", 2)
                putString("msg", this@RouteListFragment.getString(StringIds2.copyRouteQuestion, route?.name ?: ""))
                putString("bt.pos.txt", this@RouteListFragment.getString(android.R.string.copy))
                putString("cb.text", this@RouteListFragment.getString(StringIds2.copyRouteOption))
                putBundle("com.miberen.mapapp.ptbundle", Bundle().apply {
                    putLong("routeId", routeId)
                })
            }

            // Request code 2 must match the branch in onActivityResult that does the copy. If one
            // changes without the other, the answer is ignored.
            setTargetFragment(this@RouteListFragment, 2)
            DialogHelper.show(this@RouteListFragment, this)
        }
    }

    /**
     * Opens the main activity in route-edit mode for one route, passing the id as a one-element
     * array under "routeIds". SINGLE_TOP lets an instance already on top take the intent in
     * onNewIntent instead of a new instance starting.
     */
    private fun openRouteEditor(routeId: Long) {

        val intent = Intent(activity, ActivityRegistry.getInstance(context).mainActivityClass).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.edit.route")
            putExtra("routeIds", longArrayOf(routeId))
        }
        startActivity(intent)
    }

    /**
     * The point list takes a single id under "route_id", not the "routeIds" array that the main
     * and details activities read.
     */
    private fun openRoutePoints(routeId: Long) {
        startActivity(Intent(activity, P2PRoutePointListActivity::class.java).apply { putExtra("route_id", routeId) })
    }

    /**
     * Spreads the array into the vararg helper so that all selected routes are exported in one
     * call. exportRoute below serves the single-route menu entry.
     */
    private fun exportRoutes(routeIDs: LongArray) {
        RouteDialogHelper.exportRoutes(requireActivity(), *routeIDs)
    }

    private fun exportRoute(routeId: Long) {
        RouteDialogHelper.exportRoute(requireActivity(), routeId)
    }

    private fun openRouteDetails(routeId: Long) {
        startActivity(Intent(activity, P2PRouteDetailsFragmentActivity::class.java).apply {
            putExtra("routeIds", longArrayOf(routeId))
        })
    }

    /**
     * Shows every given route on the main activity's map, with the mode chosen by the
     * "com.miberen.view.what" extra. startRouteNavigation reuses it to show the route being
     * followed.
     */
    private fun viewRoutes(routeIDs: LongArray) {
        if (isTwoPane()) {
            activity
        }

        val intent = Intent(activity, ActivityRegistry.getInstance(context).mainActivityClass).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.view.route")
            putExtra("routeIds", routeIDs)
        }
        startActivity(intent)
    }

    /**
     * Does nothing while no tracking service is bound. Once recording starts, the route is shown
     * on the map and this list goes away: in two-pane layout the fragment is dismissed as a
     * dialog, otherwise the host activity is finished.
     */
    private fun startRouteNavigation(routeId: Long) {
        trackingSession?.boundService?.let { service ->
            if (TrackingPermissionHelper.startTrackRecording(requireActivity(), service, routeId)) {
                viewRoutes(longArrayOf(routeId))
                if (isTwoPane()) {
                    DialogHelper.dismiss(this)
                } else {
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Inside a folder only its direct children are loaded. A parentId() of -1 means top level, so
     * no where clause is set. For example, folder 42 gives wc "parentId=?" and wa ["42"].
     * Restarting loader 0 makes onCreateLoader build a new loader from this bundle.
     */
    private fun reloadItems() {
        val args = Bundle()
        args.putString("ob", sortOrder)

        if (parentId() != -1L) {
            args.putString("wc", "parentId=?")
            args.putStringArray("wa", arrayOf(parentId().toString()))
        }

        loaderMan.restartLoader(0, args, this)
    }

    /**
     * Opens TileDownloadDialog with the route id under "trackOrRouteId" and type 1. It is reached
     * after tracking starts, both directly and through request code 16.
     */
    private fun showRouteInfo(routeId: Long) {
        TileDownloadDialog().apply {
            arguments = Bundle().apply {
                putInt("type", 1)
                putLong("trackOrRouteId", routeId)
            }
            DialogHelper.show(this@RouteListFragment, this)
        }
    }

    /**
     * Clears the checked rows before reloading so that old positions do not stay checked against
     * the new list. The selection UI is then updated to match.
     */
    private fun resetSelection() {
        listView().clearChoices()
        reloadItems()
        updateSelectionUi()
    }

    /**
     * Deletes on the IO dispatcher, then returns to the main thread to reset the list and show the
     * toast. The ids are also appended to WaypointRegistry.deletedRouteIds, which is created on
     * first use. Nothing here clears that list, so ids pile up across calls and duplicates are
     * kept.
     */
    private fun deleteRoutesAsync(ids: LongArray) = CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            routeMan.deleteRoutes(ids)

            if (WaypointRegistry.deletedRouteIds == null) {
                WaypointRegistry.deletedRouteIds = ArrayList()
            }
            for (id in ids) {
                WaypointRegistry.deletedRouteIds!!.add(id)
            }
        }
        resetSelection()
        Toast.makeText(activity, StringIds2.routesDeleted, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true only when the app is licensed and the launcher reports success. An unlicensed
     * app shows the info dialog instead, and a detached fragment returns false. Request code 16 is
     * the one onActivityResult answers by opening the route info dialog.
     */
    private fun startTracking(trackId: Long): Boolean {
        return activity?.let { act ->
            val app = act.application
            val success: Boolean
            val isLicensed = AppStorageHelper.isLicensed(app)

            if (!isLicensed) {
                success = false
                AppStorageHelper.showDefaultInfoDialog(act)
            } else {
                success = TrackingHelper.TrackingLauncher.launch(act, trackId, 16)
            }

            success
        } ?: false
    }

    override fun onItemClick(item: RouteInfo) {
        RouteDialogHelper.showRouteDialog(this, item, 1)
    }

    /**
     * Action code 120 creates a route with the entered name and also shows the name in a toast.
     * Code 201 renames the single item passed in. Any other code, and a 201 result without exactly
     * one id, returns before refreshList, so the list refreshes only after a write.
     */
    override fun onNameResult(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        when (actionCode) {
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                routeMan.createRoute(requireContext(), name)
            }
            201 -> {
                if (itemIds == null || itemIds.size != 1) {
                    return
                }
                val values = ContentValues()
                values.put("name", name)
                routeMan.updateRouteValues(itemIds[0], values)
            }
            else -> return
        }
        refreshList()
    }

    /**
     * Casts the adapter item. Anything other than a RouteInfo at that position throws
     * ClassCastException.
     */
    override fun getItemAt(position: Int): RouteInfo {
        return adapter.getItem(position) as RouteInfo
    }

    /**
     * Matches by route id, not by object, so a freshly loaded copy of the same route still finds
     * its row.
     */
    override fun getItemPosition(item: RouteInfo): Int {
        return adapter.getPositionOf(item.id)
    }

    /**
     * Lists a folder's direct children, with folders first because itemType sorts descending, then
     * by name. The store is queried on the calling thread, not through the loader.
     */
    override fun loadChildren(folderId: Long): ArrayList<RouteInfo> {
        return routeMan.queryRoutes(
            "parentId =?",
            arrayOf(folderId.toString()),
            "itemType DESC, name",
            null
        )
    }

    /**
     * The quantity is passed twice: once to pick the plural form and once as the format argument.
     * For example, 3 picks the plural form and prints 3.
     */
    override fun getItemCountText(quantity: Int): String {
        return resources.getQuantityString(StringResourceIds.routeCount, quantity, quantity)

    }

    /**
     * The distance step runs only when a current location exists. For each non-folder route that
     * has a first point, the straight-line distance in meters to that point is stored as the
     * "length" extra, so 1500.0f becomes 1500.0. Routes without points get no extra. Sorting then
     * uses the current mode, so a distance sort sees the values just set. After that the status
     * line is updated and the load listener is called.
     */
    override fun onLoadFinished(loader: Loader<ArrayList<RouteInfo>>, data: ArrayList<RouteInfo>?) {
        currentLocation()?.let {
            data?.let {
                for (route in data) {
                    if (!route.isFolder) {
                        val routePoint = routeMan.getFirstPoint(route.id)
                        if (routePoint != null) {
                            val target = Location("")
                            target.latitude = routePoint.latitude
                            target.longitude = routePoint.longitude
                            val dist = currentLocation()!!.distanceTo(target)
                            route.putExtra("length", dist.toDouble())
                        }
                    }
                }
                adapter.setLocation(currentLocation()!!)
            }
        }

        updateEmptyState()
        adapter.setItems(data)
        sortAdapter(adapter, currentSortMode())
        statusText().text = statusString()
        loadListener?.onLoaded()
    }

    /**
     * A null or empty id array returns null rather than an empty list.
     */
    override fun getRoutesByIds(itemIDs: LongArray?): List<RouteInfo>? {
        return if (itemIDs == null || itemIDs.isEmpty()) null else routeMan.queryRoutesByIds(itemIDs.toList())
    }

    /**
     * Uses the same bundle keys as reloadItems but with the caller's selection. The listener is
     * kept and called from onLoadFinished.
     */
    override fun loadItems(selection: String, selectionArgs: Array<String>, listener: AbstractItemListFragment.OnLoadedListener?) {
        loadListener = listener
        val args = Bundle()
        args.putString("wc", selection)
        args.putStringArray("wa", selectionArgs)
        args.putString("ob", sortOrder)
        loaderMan.restartLoader(0, args, this)
    }

    /**
     * Sorts again after the base refresh so that the list keeps the chosen sort mode.
     */
    override fun refreshList() {
        super.refreshList()
        sortAdapter(adapter, currentSortMode())
    }

    /**
     * Sets the new parent on each selected item in memory, writes them all in one setParentIds
     * call, then refreshes the list and ends the selection. An empty selection returns before any
     * write.
     */
    override fun moveSelectedToFolder(folderId: Long) {
        if (selectedItems().isEmpty()) return

        for (item in selectedItems()) {
            item.parentId = folderId
        }

        routeMan.setParentIds(selectedItems())
        refreshList()
        finishSelection()
    }

    override fun createActionModeCallback(): ActionMode.Callback {
        return RouteActionCallback()
    }

    /**
     * Handles only action code 1. values[0] is the new name, values[1] the description, and the
     * route id comes from "ret.itemId". The update runs on IO. Only a true result resets the
     * selection, hides the keyboard and shows the toast, so a failed update leaves the screen
     * unchanged.
     */
    override fun onEditResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode != 1 || values.isEmpty())
            return

        val id = extra.getLong("ret.itemId")

        CoroutineScope(Dispatchers.Main).launch {
            val updateSucceed = withContext(Dispatchers.IO) {
                val updValues = ContentValues()
                updValues.put("name", values[0])
                updValues.put("desc", values[1])

                routeMan.updateRouteValues(id, updValues)
            }

            if (updateSucceed) {
                listView().clearChoices()
                reloadItems()
                updateSelectionUi()
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                Toast.makeText(activity, StringIds2.routeUpdated, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getChildItems(parentId: Long): List<RouteInfo> {
        return loadChildren(parentId)
    }

    /**
     * Builds the adapter and the loader manager once an activity exists. If activity is null, both
     * lateinit fields stay unset and later loads throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.also { act ->
            adapter = P2PRouteListAdapter(act, act.layoutInflater)
            listView().adapter = adapter
            adapter.setItemActionListener(this)

            loaderMan = LoaderManager.getInstance(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled, so a cancelled dialog changes nothing.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // A confirmed delete removes every currently selected id. Exceptions raised while
            // starting the delete are logged rather than thrown.
            16711715 -> {
                try {
                    deleteRoutesAsync(selectedIds())
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }

            16 -> {
                // The tracking launcher returns the route id as "_id". The default -1 means none,
                // so no dialog opens.
                val routeId = data!!.getLongExtra("_id", -1L)
                if (routeId != -1L) {
                    showRouteInfo(routeId)
                }
            }

            // Result of the copy dialog opened with request code 2. The checkbox state decides
            // whether the copy is reversed, and the route id comes back in the same bundle that was
            // sent out.
            2 -> {
                data?.let {
                    // The checkbox defaults to false when the extra is missing.
                    val withPoints = it.getBooleanExtra("res.cb.state", false)
                    if (it.hasExtra("com.miberen.mapapp.ptbundle")) {
                        val bundle = it.getBundleExtra("com.miberen.mapapp.ptbundle")
                        // This is null only when the nested bundle is missing. A bundle without
                        // "routeId" yields 0.
                        val routeId = bundle?.getLong("routeId")
                        routeId?.let { nonNullId ->
                            CoroutineScope(Dispatchers.Main).launch {
                                withContext(Dispatchers.IO) {
                                    routeMan.copyRoute(nonNullId, withPoints)
                                }
                                resetSelection()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setHasOptionsMenu makes onCreateOptionsMenu run. The store is fetched here, before
        // onActivityCreated, so that the loads that follow can use it.
        setHasOptionsMenu(true)
        routeMan = RouteStore.getOrCreate(requireContext())
    }

    /**
     * Every restartLoader call builds a new RouteLoader from the wc, wa and ob keys in the bundle.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<RouteInfo>> {
        return RouteLoader(requireContext(), args)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // All top-level entries share group 101. In two-pane layout, item 120 and the sort submenu
        // stay in the overflow. Otherwise they show as icons when there is room.
        menu.add(101, 300, 0, StringIds2.newRoute).setIcon(DrawableIds.newRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(101, 120, 0, StringIds2.createNew).setIcon(DrawableIds.createNew)
            .setShowAsAction(if (isTwoPane()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val submenu = menu.addSubMenu(101, 130, 0, StringIds2.sortBy)
        submenu.add(Menu.NONE, 131, 0, StringIds2.sortByName)
        submenu.add(Menu.NONE, 132, 0, CommonStrings.date)
        submenu.add(Menu.NONE, 133, 0, StringIds2.sortByDistance)

        val subItem = submenu.item
        subItem.setIcon(DrawableIds.sort)
        subItem.setShowAsAction(if (isTwoPane()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onLoaderReset(loader: Loader<ArrayList<RouteInfo>>) {
        // Empties the adapter so it no longer shows rows from the reset loader's data.
        adapter.setItems(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            300 -> {
                WizardLauncher.start(requireActivity())
                true
            }

            301 -> {
                startActivity(Intent(activity, CalcRouteFragmentActivity::class.java))
                true
            }

            // Sort ids 131, 132 and 133 select modes 0, 1 and 2, in the same order as the name,
            // date and distance submenu entries. Other ids go to the base class.
            131 -> {
                sortAdapter(adapter, 0)
                true
            }

            132 -> {
                sortAdapter(adapter, 1)
                true
            }

            133 -> {
                sortAdapter(adapter, 2)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Bound in onResume and released here, so the service stays bound only while the fragment
        // is resumed.
        trackingSession?.unbind()
    }

    override fun onResume() {
        super.onResume()
        statusText().setText(CommonStrings.listStatus)
        trackingSession = TrackingServiceConnector(requireContext())

        // A pending reload, set through the companion's setReloadPending, ends any selection on
        // the next resume and is then cleared.
        if (reloadPending) {
            finishSelection()
            reloadPending = false
        }
    }

    /**
     * The base callback gets supportedActions and a second id list. It gets the first chance at
     * each click, and handleActionItem runs only when it returns false.
     */
    inner class RouteActionCallback : ActionCallbackBase(supportedActions, listOf(2, 3, 201, 4, 5, 7, 12, 14)) {
        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            return super.onActionItemClicked(actionMode, item) || handleActionItem(actionMode, item)
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 1, 0, StringIds2.show).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // trackingSession is dereferenced with !!, so the action mode must start after
            // onResume. The navigate entry is added only when the tracking helper allows it for
            // the bound service.
            if (TrackingPermissionHelper.canPauseTracking(trackingSession!!.boundService)) {
                menu.add(Menu.NONE, 2, 0, StringIds2.navigateRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            menu.add(Menu.NONE, 14, Menu.NONE, CommonStrings.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 202, 0, "${getString(StringIds2.moveToFolder)}\u2026").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            val submenu = menu.addSubMenu(Menu.NONE, 3, Menu.NONE, StringHelper.getStringWithSuffix(activity, StringIds2.edit, "\u2026"))
            submenu.add(Menu.NONE, 201, Menu.NONE, StringIds2.rename)
            submenu.add(Menu.NONE, 5, Menu.NONE, StringIds2.editPoints)
            submenu.add(Menu.NONE, 4, Menu.NONE, StringIds2.editRoute)

            submenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 7, Menu.NONE, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 200, Menu.NONE, CommonStrings.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 11, Menu.NONE, StringHelper.getStringWithSuffix(activity, StringIds2.exportRoutes, "\u2026")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 12, Menu.NONE, StringHelper.getStringWithSuffix(activity, StringIds2.exportRoute, "\u2026")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.menu_turn_instructions)
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.menu_send_to_sync_server)
            menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_download_along_route)
            menu.add(Menu.NONE, 19, Menu.NONE, R.string.menu_route_id)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            // The edit submenu needs exactly one selected id or position. Edit points (5) and edit
            // route (4) also need that single item to be writable, so two selected routes disable
            // all three.
            menu.findItem(3)?.isEnabled = selectedIds().size == 1 || selectedPositions().size == 1
            val enabled = selectedIds().size == 1 && selectedItems().size == 1 && !selectedItems()[0].isReadOnly
            menu.findItem(5)?.isEnabled = enabled
            menu.findItem(4)?.isEnabled = enabled

            return true
        }

        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            // An empty selection or an empty id list returns false, so the click falls through.
            // Show (1) and export (11) take every id and move (202) takes every selected item. The
            // other actions use the first id.
            if (selectedItems().isEmpty()) {
                return false
            }

            val routeIds = WaypointItem.toIds(selectedItems())

            if (routeIds.isEmpty()) {
                return false
            }

            val firstRouteId = routeIds.first()

            return when (item.itemId) {
                1 -> {
                    viewRoutes(routeIds)
                    true
                }
                2 -> {
                    startRouteNavigation(firstRouteId)
                    true
                }
                5 -> {
                    openRoutePoints(firstRouteId)
                    true
                }
                7 -> {
                    showCopyConfirm(firstRouteId)
                    true
                }
                14 -> {
                    openRouteDetails(firstRouteId)
                    true
                }
                21 -> {
                    routeMan.getContour(selectedItems().first().id)
                    true
                }
                4 -> {
                    openRouteEditor(firstRouteId)
                    true
                }
                11 -> {
                    exportRoutes(routeIds)
                    true
                }
                12 -> {
                    exportRoute(firstRouteId)
                    true
                }
                // Starts tracking with request code 16 and opens the route info dialog at once,
                // but only when the start succeeds.
                16 -> {
                    if (startTracking(firstRouteId)) {
                        showRouteInfo(firstRouteId)
                    }
                    true
                }
                17 -> {
                    Intent(activity, RouteInstructionsListFragmentActivity::class.java).apply {
                        putExtra("route_id", selectedItems()[0].id)
                        startActivity(this)
                    }

                    true
                }
                20 -> {
                    // refresh application
                    ActivityRegistry.getInstance(requireContext()).refresh()
                    true
                }
                19 -> {
                    // The long toast shows the first selected id.
                    Toast.makeText(context, "Route Id: $firstRouteId", Toast.LENGTH_LONG).show()
                    true
                }
                202 -> {
                    showMoveToFolderDialog(selectedItems(), getString(StringIds2.selectFolder))
                    true
                }
                // Exports the first route as JSON, shows it as text and writes it to route.json
                // under the storage root, replacing any earlier file. It then sends the JSON to
                // the sync server. When the server returns a global id, that id is saved in the
                // route's global_id column and shown in a snackbar that stays until dismissed. Any
                // exception is logged, and the action still counts as handled.
                18 -> {
                    try {
                        val ctx = requireContext()
                        val jsonObject = routeMan.exportJson(firstRouteId)
                        val act = requireActivity()
                        DialogHelper.showText(act, jsonObject.toString())
                        val file = File(AppStorageHelper.getStorageRoot(ctx), "route.json")
                        FileWriter(file).use { fw ->
                            fw.write(jsonObject.toString())
                        }

                        val client = SyncClient(ctx)
                        client.sendItem(act, AppResourceIds.syncRoute, jsonObject, object : SyncClient.ResultCallback() {
                            override fun onGlobalId(globalId: Long) {
                                // update local
                                val contentValues = ContentValues()
                                contentValues.put("global_id", globalId)
                                routeMan.updateRouteValues(firstRouteId, contentValues)

                                // show result
                                Snackbar.make(rootView(), "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
                            }
                        })
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                    true
                }
                else -> false
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so one call to setReloadPending affects whichever instance
         * resumes next.
         */
        private var reloadPending = false

        fun setReloadPending(flag: Boolean) {
            reloadPending = flag
        }

        /**
         * Passed to the base action callback by RouteActionCallback.
         */
        private val supportedActions = listOf(2, 14, 3, 7, 11, 12, 202, 16, 17)
    }
}
