/*
 * Lists stored waypoints and folders, and lets the user act on a selection of them through a
 * contextual action mode and an options menu. The host activity's intent sets requestMode in
 * onCreate. That mode decides the list's choice mode, which action-mode callback is built, and
 * whether a selection is shown on the map or handed back to WaypointListFragmentActivity.
 * reloadWithFilter queries WaypointDatabase on the IO dispatcher and tags each waypoint with its
 * distance from the current location. It then rebuilds listAdapter on the main thread, and later
 * sorting, lookups and removals all go through that adapter. Navigation needs the
 * TrackingServiceConnector, which is created in onResume and unbound in onPause, so action-mode
 * menus that read it depend on the fragment having resumed.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.dialog2.ConfirmDialog
import app.dialog2.ExportDialogFragment
import app.dialog2.FolderSelectDialog
import app.dialog2.NameInputDialogFragment
import app.geo.ActivityState
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.openInMaps
import app.geo.openNavigation
import app.geo.toGeoPoint
import app.routes.RouteStore
import app.routes.WaypointDatabase
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.ui.WaypointListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import sensors.RouteInfo
import sensors.Waypoint
import sensors.WaypointItem
import theme.CommonStrings
import app.sync.SyncClient
import tasks.DeleteWaypointTask
import java.util.ArrayList

/**
 * Besides the list behaviour it inherits, the fragment receives results from the name-input dialog
 * and the folder picker, and filter completion counts from the adapter's Filter.
 */
open class WaypointListFragment : AbstractItemListFragment(StringIds.waypoints),
    NameInputDialogFragment.NameResultListener,
    FolderSelectDialog.FolderSelectCallback,
    Filter.FilterListener {

    /**
     * Read from the host intent's "req_code" extra in onCreate, defaulting to 0. A value of 0 uses
     * MultiSelectCallback and shows selections on the map. A value of 1 makes the list
     * single-choice and returns a tapped waypoint at once. Any other nonzero value keeps multiple
     * choice but uses SelectionOpenCallback.
     */
    private var requestMode = 0
    /**
     * Replaced with a new adapter on every reload and null until the first load finishes, which is
     * why every use goes through a safe call.
     */
    private var listAdapter: WaypointListAdapter? = null
    /**
     * Assigned in onCreate, so any access before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wpMan: WaypointDatabase
    /**
     * Kept from onCreateView because reloadWithFilter builds the adapter later, inside a coroutine
     * that has no inflater of its own.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * A new connector is made on each onResume and unbound on onPause. It is null until the first
     * resume.
     */
    private var trackingConnection: TrackingServiceConnector? = null

    /**
     * Implemented by the host activity when the fragment is embedded. Of these two methods, only
     * onViewWaypoints is called in this class.
     */
    interface WaypointSelectionListener {
        fun onWaypointsSelected(waypoints: List<Waypoint>)

        fun onViewWaypoints(waypoints: ArrayList<Waypoint>?)
    }

    /**
     * Full action-mode menu used when requestMode is 0. It passes two fixed id lists to
     * ActionCallbackBase, whose handling of them lives in that base class.
     */
    inner class MultiSelectCallback : ActionCallbackBase(
        selectionActionIds,
        listOf(1, 6, 7, 10)
    ) {

        /**
         * Runs only for items the base callback did not consume. An empty selection makes every
         * item a no-op returning false. Single-target actions (navigate, open in maps, edit
         * coordinates, details, sync, delete) use selectedWaypoints.first(), so they depend on the
         * order in which items were selected.
         */
        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedWaypoints.isEmpty()) return false
            when (item.itemId) {
                0 -> {
                    // The same item either opens the map (requestMode 0) or returns the selection
                    // to a WaypointListFragmentActivity host. With any other host activity,
                    // nothing happens.
                    if (requestMode == 0) viewSelectedWaypoints(selectedWaypoints)
                    else if (activity is WaypointListFragmentActivity) {
                        (activity as WaypointListFragmentActivity).returnWaypoints(selectedWaypoints)
                    }
                    return true
                }

                1 -> {
                    navigateToWaypoint(selectedWaypoints.first())
                    return true
                }

                4 -> {
                    showExportDialog()
                    return true
                }

                5 -> {
                    showSelectionDbDialog()
                    return true
                }

                6 -> {
                    openInNativeMap(selectedWaypoints.first())
                    return true
                }

                7 -> {
                    startExternalNavigation(selectedWaypoints.first())
                    return true
                }

                14 -> {
                    // Deletes only the first selected waypoint. The !! operator requires the
                    // fragment to still be attached to an activity.
                    DeleteWaypointTask(activity!!).execute(selectedWaypoints.first().id)
                    return true
                }

                15 -> {
                    // The context is captured before the coroutine starts, so the IO block does
                    // not call requireContext after the fragment may have detached.
                    val ctx = requireContext()
                    CoroutineScope(Dispatchers.Main).launch {
                        val success = withContext(Dispatchers.IO) {
                            val waypoints = selectedWaypoints
                            val routeStore = RouteStore.getOrCreate(ctx)
                            // The route is named after the first and last selected waypoints, e.g.
                            // "Home - Lake", and its points keep the selection order as given to
                            // RouteOrderer.
                            val routeInfo = RouteInfo(waypoints.first().name + " - " + waypoints.last().name)
                            val route = RouteOrderer().orderRoute(ArrayList(waypoints.map { it.geoPoint }))
                            // A null result from orderRoute inserts nothing and leaves success
                            // false, so the route list is not opened.
                            if (route != null) {
                                routeStore.insertRoute(routeInfo, route)
                                true
                            } else false
                        }

                        // isAdded is checked again after the IO work because the fragment may have
                        // been removed while the route was being built.
                        if (success && isAdded) {
                            startActivity(
                                Intent(
                                    activity,
                                    RouteListActivity::class.java
                                )
                            )
                        }
                    }
                    return false
                }

                202 -> {
                    // Opens the folder picker for the selection. The chosen folder comes back
                    // through moveSelectedToFolder.
                    showMoveDialog(selectedWaypoints, getString(StringIds.select_folder))
                    return true
                }

                9 -> {
                    startActivity(
                        Intent(
                            activity,
                            AddWaypointFromCoordinatesActivity::class.java
                        ).also {
                            // Both the coordinate editor and the details screen receive the
                            // waypoint id under the key "wp.id".
                            it.putExtra("wp.id", selectedWaypoints.first().id)
                        }
                    )
                    return true
                }

                10 -> {
                    startActivity(
                        Intent(
                            activity,
                            WaypointDetailsActivity::class.java
                        ).also {
                            it.putExtra("wp.id", selectedWaypoints.first().id)
                        }
                    )

                    return true
                }

                11 -> {
                    startRouteCalculation(selectedWaypoints)
                    return true
                }

                12 -> {
                    // With two selected waypoints, the route runs from the first to the second.
                    // With one, it runs from the current location, labelled with the "my location"
                    // string, to that waypoint, and nothing opens if no location is known. Other
                    // counts do nothing. onPrepareActionMode enables the item only for these
                    // cases.
                    val act = activity ?: return true
                    when {
                        selectedWaypoints.size == 2 -> {
                            AppStorageHelper.openRouteCalculation(
                                act, selectedWaypoints[0], selectedWaypoints[1]
                            )
                        }

                        selectedWaypoints.size == 1 -> {
                            currentLocation()?.also { loc ->
                                AppStorageHelper.openRouteCalculation(
                                    act,
                                    loc.toGeoPoint(getString(CommonStrings.my_location)),
                                    selectedWaypoints[0]
                                )
                            }
                        }
                    }
                    return true
                }

                21 -> {
                    try {
                        // Sends the first waypoint's JSON to the sync server. When the server
                        // answers with a remote id, it is written to the waypoint's "global_id"
                        // column and shown in an indefinite snackbar. A JSONException is only
                        // logged, and the item still counts as handled.
                        val itemId = selectedWaypoints.first().id
                        val jo = wpMan.getWaypointJson(itemId)
                        SyncClient(requireContext()).sendItem(
                            requireActivity(),
                            AppResourceIds.waypoint_sync,
                            jo,
                            object : SyncClient.ResultCallback() {
                                override fun onGlobalId(remoteId: Long) {
                                    val cv = ContentValues().also {
                                        it.put("global_id", remoteId)
                                    }
                                    wpMan.updateWaypointValues(itemId, cv)
                                    Snackbar.make(contentView, "Item created with global id $remoteId", Snackbar.LENGTH_INDEFINITE).show()
                                }
                            })
                    } catch (e: JSONException) {
                        Logger.report(e)
                    }
                    return true
                }

                22 -> {
                    // All selected ids go into one JSON value, which is shown as plain text in a
                    // confirmation dialog titled "Waypoint Sync JSON".
                    val json = wpMan.getWaypointJson(*selectedWaypoints.map { wp -> wp.id }.toLongArray())
                    val confirm = ConfirmDialog().also { cd ->
                        cd.arguments = Bundle().also { b ->
                            b.putString("title", "Waypoint Sync JSON")
                            b.putString("msg", json.toString())
                        }
                    }

                    DialogHelper.show(activity, confirm)

                    return true
                }

                23 -> {
                    // Builds the same arguments as showSelectionDbDialog, but from checkedItems
                    // and without the empty check.
                    val exportDlg = ExportDialogFragment().also {
                        it.arguments = Bundle().also { args ->
                            args.putInt("dbItemType", 0)
                            args.putLongArray("dbItemIDs", checkedItems.toLongArray())
                        }
                    }
                    DialogHelper.show(activity, exportDlg)
                    return true
                }

                24 -> {
                    // Differs from item 23 only by the "export_only" flag. This matches
                    // showExportDialog, again without its empty check.
                    val exportDlg = ExportDialogFragment().also {
                        it.arguments = Bundle().also { args ->
                            args.putBoolean("export_only", true)
                            args.putInt("dbItemType", 0)
                            args.putLongArray("dbItemIDs", checkedItems.toLongArray())
                        }
                    }
                    DialogHelper.show(activity, exportDlg)
                    return true
                }

                else -> return false
            }
        }

        override fun onActionItemClicked(
            actionMode: ActionMode,
            item: MenuItem
        ): Boolean {
            // The base callback gets the first chance at every item. When it returns true,
            // handleActionItem is skipped entirely.
            return super.onActionItemClicked(actionMode, item) || handleActionItem(
                actionMode,
                item
            )
        }

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Item 0 is labelled "show on map" in browse mode and "select" otherwise, matching the
            // branch in handleActionItem.
            menu.add(0, 0, 0, if (requestMode == 0) {
                StringIds.show_on_map
            } else {
                CommonStrings.select
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The details item exists only when the hasAddMenuOption resource is true, so in other
            // builds item 10 is never shown.
            if (resources.getBoolean(R.bool.hasAddMenuOption)) {
                menu.add(0, 10, 0, CommonStrings.details)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            // The navigate item appears only when tracking can start on the bound service. Because
            // trackingConnection is dereferenced with !!, the action mode has to be created after
            // onResume.
            if (TrackingPermissionHelper.canStartTracking(trackingConnection!!.boundService)) {
                menu.add(0, 1, 0, StringIds.navigate_to)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            // The Move label is the localized word followed by a single ellipsis character, built
            // from the string at runtime.
            menu.add(0, 202, 0, "${getString(StringIds.move)}\u2026")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 200, 0, CommonStrings.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Item 8 opens a submenu holding the name edit (201) and the coordinate edit (9).
            menu.addSubMenu(0, 8, 0, "${getString(StringIds.edit)}\u2026").also {
                it.add(0, 201, 0, StringIds.edit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                it.add(0, 9, 0, StringIds.edit_coordinates)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(0, 4, 0, StringIds.export)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, StringIds.share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, StringIds.open_in_maps)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 7, 0, StringIds.external_navigation)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // These last items have no setShowAsAction call, so they stay in the overflow menu.
            menu.add(0, 21, 0, R.string.menu_send_to_sync_server)
            menu.add(0, 22, 0, R.string.menu_sync_json)
            menu.add(0, 11, 0, R.string.menu_calculate_route)
            menu.add(0, 12, 0, R.string.menu_calculate_route_on_map)
            menu.add(0, 15, 0, R.string.menu_route_through_waypoints)
            menu.add(0, 14, 0, R.string.menu_delete_first_waypoint)
            return true
        }

        override fun onPrepareActionMode(
            actionMode: ActionMode,
            menu: Menu
        ): Boolean {
            // The base class prepares its own items first. The enable states below are then
            // reapplied on each invalidation, e.g. with three selected, items 0, 4, 5 and 15 are
            // enabled while 9, 10, 11 and 12 are disabled.
            super.onPrepareActionMode(actionMode, menu)

            val nSelected = selectedWaypoints.size

            setItemEnabled(menu, 0, nSelected > 0)
            setItemEnabled(menu, 5, nSelected > 0)
            setItemEnabled(menu, 4, nSelected > 0)
            setItemEnabled(menu, 9, nSelected == 1)
            setItemEnabled(menu, 15, nSelected > 1)
            setItemEnabled(menu, 11, nSelected == 2)
            // The on-map route item is enabled for exactly two waypoints, or for one waypoint
            // when a current location is known.
            setItemEnabled(
                menu,
                12,
                nSelected == 2 || (nSelected == 1 && currentLocation() != null)
            )
            setItemEnabled(menu, 10, nSelected == 1)
            return true
        }
    }

    /**
     * Opens the export dialog without "export_only" for the checked ids. It returns without a
     * dialog when nothing is checked.
     */
    private fun showSelectionDbDialog() {
        val itemIds = checkedItems
        if (itemIds.isEmpty()) return

        val exportDlg = ExportDialogFragment().also {
            it.arguments = Bundle().also { args ->
                args.putInt("dbItemType", 0)
                args.putLongArray("dbItemIDs", itemIds.toLongArray())
            }
        }

        DialogHelper.show(activity, exportDlg)
    }


    /**
     * When embedded, it delegates to a host that implements WaypointSelectionListener, passing the
     * list even if null or empty. Otherwise it opens the map activity with only the ids, and only
     * for a non-empty list.
     */
    private fun viewSelectedWaypoints(wps: ArrayList<Waypoint>?) {
        val act = activity

        if (isEmbedded()) {
            if (act is WaypointSelectionListener) {
                act.onViewWaypoints(wps)
            }
        } else {
            if (wps != null && wps.size > 0) {
                val i = Intent(act, ActivityRegistry.from(context).mapActivityClass)
                i.action = Intent.ACTION_VIEW
                i.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                i.putExtra("wps_ids", WaypointItem.idsOf(wps))
                startActivity(i)
            }
        }
    }

    private fun startExternalNavigation(wp: Waypoint) {
        wp.openNavigation(requireActivity())
    }

    /**
     * Returns silently while the service is not yet bound. After navigation starts, the list
     * closes: the fragment removes itself when embedded, or the whole activity finishes otherwise.
     */
    private fun navigateToWaypoint(wp: Waypoint) {
        val ts = trackingConnection ?: return
        val trackingService = ts.boundService ?: return

        if (TrackingPermissionHelper.startWaypointNavigation(activity, trackingService, wp)) {
            if (isEmbedded()) {
                activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
            } else {
                activity?.finish()
            }
        }
    }

    private fun openInNativeMap(wp: Waypoint) {
        wp.openInMaps(requireActivity())
    }

    /**
     * Accepts exactly two waypoints and otherwise does nothing. The first becomes "start.gp" and
     * the second "end.gp".
     */
    protected fun startRouteCalculation(selected: ArrayList<Waypoint>?) {
        if (selected == null || selected.size != 2) {
            return
        }

        startActivity(Intent(activity, CalcRouteFragmentActivity::class.java).also {
            it.putExtra("start.gp", selected[0].geoPoint)
            it.putExtra("end.gp", selected[1].geoPoint)
        })
    }

    /**
     * Same export dialog as showSelectionDbDialog, but with "export_only" set. An empty selection
     * shows nothing.
     */
    private fun showExportDialog() {
        val itemIds = checkedItems
        if (itemIds.isEmpty()) return

        val exportDlg = ExportDialogFragment().also {
            it.arguments = Bundle().also { args ->
                args.putBoolean("export_only", true)
                args.putInt("dbItemType", 0)
                args.putLongArray("dbItemIDs", itemIds.toLongArray())
            }
        }
        DialogHelper.show(activity, exportDlg)
    }

    /**
     * Cancelled or failed results are ignored for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return

        // Deletes the waypoints selected in the called activity
        if (requestCode == 16711715) {
            try {
                // Any exception while reading the extra or deleting is logged, not thrown. An
                // empty or missing id array causes no deletion.
                val selIds = data?.getLongArrayExtra("sel.items")
                if (selIds?.isNotEmpty() == true) {
                    removeWaypointsById(selIds)
                }
            } catch (e: Exception) {
                Logger.report(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestMode comes from the host activity's intent and falls back to 0 when the extra is
        // absent.
        activity?.intent?.also {
            requestMode = it.getIntExtra("req_code", 0)
        }
        // The application context keeps the database instance from holding a reference to this
        // activity.
        wpMan = WaypointDatabase.getOrCreate(requireContext().applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Every entry uses group 100. When embedded, only "add waypoint" stays always visible and
        // the rest move to the overflow.
        menu.add(100, 104, 0, StringIds.add_waypoint)
            .setIcon(DrawableIds.ic_add).setShowAsAction(if (isEmbedded()) MenuItem.SHOW_AS_ACTION_ALWAYS
        else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 105, 0, StringIds.add_from_coordinates)
            .setIcon(DrawableIds.ic_coordinates).setShowAsAction(if (isEmbedded()) MenuItem.SHOW_AS_ACTION_NEVER
        else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            100,
            120,
            0,
            StringIds.create_new
        ).setIcon(DrawableIds.ic_create_new).setShowAsAction(if (isEmbedded()) MenuItem.SHOW_AS_ACTION_NEVER
        else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Sort ids 131, 132 and 133 map to sortAdapter orders 0, 1 and 2 in onOptionsItemSelected.
        menu.addSubMenu(100, 130, 0, StringIds.sort_by).also {
            it.add(Menu.NONE, 131, 0, StringIds.name)
            it.add(Menu.NONE, 132, 0, CommonStrings.distance)
            it.add(Menu.NONE, 133, 0, StringIds.date)
            it.item.setIcon(DrawableIds.ic_sort)
            it.item.setShowAsAction(if (isEmbedded()) MenuItem.SHOW_AS_ACTION_NEVER
            else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        menu.add(100, 108, 0, StringIds.select_all)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base view has to be attached before listView or contentView is touched below.
        attachView(super.onCreateView(inflater, container, savedInstanceState))
        this.inflater = inflater

        listView.also {
            // Only requestMode 1 gives single choice. Every other mode allows multiple checked
            // rows.
            it.choiceMode = if (requestMode == 1) ListView.CHOICE_MODE_SINGLE
            else ListView.CHOICE_MODE_MULTIPLE
        }

        return contentView
    }

    /**
     * Only a zero count changes the empty text. reloadWithFilter restores the default text after
     * the next load.
     */
    override fun onFilterComplete(count: Int) {
        if (count == 0) {
            emptyView.text = getString(StringIds.no_matches)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // In single-selection mode, tapping a waypoint returns it immediately. Folder taps, and
        // all taps in other modes, fall through to the base class.
        val wp = listAdapter?.getItem(position) as Waypoint?
        if (wp != null && !wp.isFolder && requestMode == 1) {
            if (activity is WaypointListFragmentActivity) {
                (activity as WaypointListFragmentActivity).returnSingleWaypoint(wp)
            }
        } else
            super.onItemClick(parent, view, position, id)
    }

    override fun onItemEdit(itemId: WaypointItem) {
        openWaypointEditor(itemId as Waypoint)
    }

    open fun openWaypointEditor(item: Waypoint) {
        startActivity(Intent(activity, EditWaypointActivity::class.java).also {
            it.putExtra("wpId", item.id)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Select all walks every row, sorts folders and waypoints into separate selection
            // lists, checks each row, and then refreshes the action mode. Each row is cast to
            // Waypoint.
            108 -> {
                val count = listView.count
                for (i in 0 until count) {
                    val wp = listView.getItemAtPosition(i) as Waypoint
                    if (wp.isFolder) {
                        selectedFolders.add(wp)
                    } else {
                        selectedWaypoints.add(wp)
                    }
                    listView.setItemChecked(i, true)
                }
                updateActionMode()
                return true
            }

            104 -> {
                WizardLauncher.start(requireActivity())
                return true
            }

            105 -> {
                val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                // Starts the coordinate entry screen with a scene-transition animation, and only
                // while an activity is attached.
                activity?.also { act ->
                    act.startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                }
                return true
            }

            131 -> {
                sortAdapter(listAdapter, 0)
                return true
            }

            132 -> {
                sortAdapter(listAdapter, 1)
                return true
            }

            133 -> {
                sortAdapter(listAdapter, 2)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onPause() {
        super.onPause()
        // Unbinding here pairs with the new connector created in onResume, so a paused fragment
        // holds no service binding.
        trackingConnection?.unbind()
    }

    override fun onResume() {
        super.onResume()
        trackingConnection = TrackingServiceConnector(requireContext())
        // pendingReload lives in the companion, so a flag set through updatePendingReload affects
        // whichever instance resumes next. It is cleared after one use.
        if (pendingReload) {
            finishActionMode()
            pendingReload = false
        }
    }

    override fun onNameResult(
        actionCode: Int,
        name: String,
        itemIds: LongArray?,
        extraData: Bundle?
    ) {
        // Code 201 renames a waypoint and is ignored unless exactly one id is given. Code 120
        // creates and saves a new waypoint with the entered name. Any other code returns before
        // refreshList.
        when (actionCode) {
            201 -> {
                if (itemIds == null || itemIds.size != 1) return
                wpMan.getWaypoint(itemIds[0])?.apply {
                    this.name = name
                    wpMan.updateWaypoint(this)
                }
            }

            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                requireActivity().also {
                    wpMan.saveWaypoint(WaypointDatabase.createWaypoint(it, name))
                }
            }

            else -> return
        }
        refreshList()
    }

    override fun getNameOfCount(quantity: Int): String {
        // The quantity is passed twice: once to pick the plural form, and once as the format
        // argument.
        return resources.getQuantityString(StringResourceIds.waypoint_count, quantity, quantity)
    }

    override fun refreshList() {
        // The sort is reapplied after the base reload, using the current sortOrder().
        super.refreshList()
        sortAdapter(listAdapter, sortOrder())
    }

    override fun getWaypointAt(position: Int): Waypoint? {
        return listAdapter?.getItem(position) as Waypoint?
    }

    override fun indexOfWaypoint(item: WaypointItem): Int {
        return indexOfItem(item as Waypoint)
    }

    open fun indexOfItem(item: Waypoint): Int {
        // Returns -1 while no adapter has been built yet.
        return listAdapter?.getPositionOf(item.id) ?: -1
    }

    override fun loadWaypointsByIds(itemIDs: LongArray): ArrayList<Waypoint> {
        return wpMan.getWaypoints(*itemIDs)
    }

    override fun loadFolderWaypoints(folderId: Long): ArrayList<Waypoint> {
        // Children of the folder come back ordered by itemType descending, then by name.
        return wpMan.queryWaypoints(
            "parentId =?",
            arrayOf(folderId.toString()),
            "itemType DESC, name"
        )
    }

    override fun reloadWithFilter(
        selection: String,
        selectionArgs: Array<String>,
        callback: OnLoadedListener?
    ) {
        // Shows loading text, queries on IO, then rebuilds the adapter on the main thread. A
        // non-folder gets a "length" extra only when a current location is known. In that case the
        // distance comes from loc.distanceTo.
        CoroutineScope(Dispatchers.Main).launch {
            emptyView.setText(CommonStrings.loading)

            val mutWps = withContext(Dispatchers.IO) {
                wpMan.queryWaypoints(selection, selectionArgs).also { wps ->
                    currentLocation()?.also { loc ->
                        if (wps.isNotEmpty()) {
                            wps.forEach { if (!it.isFolder) it.putExtra("length", loc.distanceTo(it.location)) }
                        }
                    }
                }
            }

            // If the activity is gone or inactive once the query finishes, the results are
            // dropped: no adapter is built and the callback is not called.
            activity?.also { act ->
                if (ActivityState.isActive(act)) {
                    // The selection is cleared because a fresh adapter makes the old checked
                    // positions meaningless.
                    clearSelection()
                    listAdapter = WaypointListAdapter(act, inflater, mutWps).also {
                        it.setCurrentLocation(currentLocation())
                        it.setItemActionListener(this@WaypointListFragment)
                    }

                    listView.adapter = listAdapter
                    // Sorting happens after the adapter is set, so the list shows the stored sort
                    // order and not the query order.
                    sortAdapter(listAdapter, sortOrder())

                    // The callback runs only after the new adapter is in place and sorted.
                    callback?.onLoaded()

                    emptyView.text = defaultEmptyText()
                }
            }
        }
    }

    /**
     * Only waypoints in selectedWaypoints are moved. They are saved in one update, then the list
     * reloads and the action mode ends.
     */
    override fun moveSelectedToFolder(folderId: Long) {
        if (selectedWaypoints.isEmpty()) {
            return
        }

        selectedWaypoints.forEach {
            it.setFolderId(folderId)
        }

        wpMan.updateWaypoints(selectedWaypoints)
        refreshList()
        finishActionMode()
    }

    override fun createActionModeCallback(): ActionMode.Callback {
        // requestMode 0 gets the full menu. Every other mode gets the single Select action.
        return if (requestMode == 0) MultiSelectCallback() else SelectionOpenCallback()
    }

    /**
     * Returns the same folder query as loadFolderWaypoints.
     */
    override fun getItemsInFolder(folderId: Long): List<Waypoint?> {
        return loadFolderWaypoints(folderId)
    }

    /**
     * The deletion runs on the IO dispatcher, and the deleted ids are appended to
     * WaypointRegistry.deletedWaypointIds, which is created on first use. The list is then updated in place by
     * id, without a reload, and only while the activity is active.
     */
    private fun removeWaypointsById(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                wpMan.deleteWaypoints(ids)
                if (WaypointRegistry.deletedWaypointIds == null) WaypointRegistry.deletedWaypointIds = ArrayList()
                for (id in ids) {
                    WaypointRegistry.deletedWaypointIds?.add(id)
                }
            }

            activity?.also { act ->
                if (ActivityState.isActive(act)) {
                    // Checked positions and both selection lists are cleared before rows are
                    // removed, so no stale position stays checked once rows shift.
                    listView.clearChoices()
                    selectedFolders.clear()
                    selectedWaypoints.clear()
                    for (id in ids) {
                        listAdapter?.remove(listAdapter?.getItemById(id) as Waypoint?)
                    }
                    // One notify after all the removals, then the action mode is refreshed for the
                    // now-empty selection.
                    listAdapter?.notifyDataSetChanged()
                    updateActionMode()
                }
            }
        }
    }

    /**
     * Used when the list is opened to pick waypoints. Its only action, id 20, returns the current
     * selection to a WaypointListFragmentActivity host, and does nothing when the selection is
     * empty.
     */
    inner class SelectionOpenCallback : CheckedActionModeCallback() {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedWaypoints.isEmpty()) return false

            if (item.itemId == 20) {
                if (activity is WaypointListFragmentActivity) {
                    (activity as WaypointListFragmentActivity).returnWaypoints(selectedWaypoints)
                }
                return true
            }

            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 20, 0, CommonStrings.select)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }
    }

    companion object {
        private val selectionActionIds = arrayListOf(1, 6, 7, 202)

        // When set, the action mode is finished on the next resume
        private var pendingReload = false

        /**
         * Sets the companion-wide flag that onResume reads.
         */
        fun updatePendingReload(value: Boolean) {
            pendingReload = value
        }
    }
}
