/*
 * Shows a dialog that lists base layers and overlays in an ExpandableListView with multiple-choice
 * checkboxes, and hands each click to a callback taken from the target fragment or, failing that,
 * from the hosting activity. onCreateDialog builds the list through createListView, which resolves
 * the callback and adapter. It then restores the expanded groups and scroll position from the
 * activity's preferences and marks the active rows as checked; onPause writes the collapsed groups
 * and first visible row back. Rows are located by walking the adapter's children to compute flat
 * positions, in which collapsed groups count only their header. A layer or overlay change that
 * takes effect dismisses the dialog after a short delay.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import app.geo.PreferenceDefaults
import app.routes.CacheDownloader
import app.waypoints.MapOverlay

/**
 * Shows a dialog to toggle map layers and map overlays on/off.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class MapLayerToggleDialogFragment : DialogFragment() {

    /**
     * The expandable list view.
     */
    protected lateinit var listview: ExpandableListView
    /**
     * Stays null when no map view holder or overlay manager is available; the finders then return
     * -1, and onCreateDialog and onPause treat the group count as 0.
     */
    private var adapter: ExpandableLayersListAdapter2? = null
    /**
     * Set in createListView; syncCheckedState dereferences it with !!, so it must only run after
     * the list view is created.
     */
    private var callback: MapLayerToggleDialogCallback? = null
    /**
     * Read from the "mapview_id" argument (default 0) and passed to every callback call.
     */
    private var mapViewId = 0

    /**
     * Scratch array that the finders fill with the group index in [0] and the flat position in
     * [1]; callers read [0] right after each finder call.
     */
    private val checkedPosition = IntArray(2)

    /**
     * Whether the manage and clear buttons are shown.
     */
    private var showManageAndClearButton = true

    /**
     * Re-establishes 'checked' state of checkboxes based on current state (e.g after some changed from outside).
     */
    private fun syncCheckedState() {
        var pos = findLayerPosition(callback!!.getLayerId(mapViewId), checkedPosition)
        if (pos != -1 && listview.isGroupExpanded(checkedPosition[0])) {
            listview.setItemChecked(pos, true)
        }

        // handle tiled overlay ...
        val mapViewHolder = callback?.getMapViewHolder(mapViewId)
        var tiledOverlay: TiledMapLayer? = null
        if (mapViewHolder != null) {
            tiledOverlay = mapViewHolder.tiledOverlay
            if (tiledOverlay != null) {
                // The tiled overlay is looked up by its expirationMillis value, which the finder
                // compares against LayerInfo.layerId.
                pos = findLayerPosition(tiledOverlay.expirationMillis, checkedPosition)
                if (pos != -1 && listview.isGroupExpanded(checkedPosition[0])) {
                    listview.setItemChecked(pos, true)
                }
            }

            val overlayManager = callback?.getOverlayManager(mapViewId)
            if (overlayManager != null) {
                // handle visible overlays
                overlayManager.getVisibleOverlays().forEach { overlay ->
                    pos = findOverlayPosition(overlay, checkedPosition)
                    if (pos != -1 && listview.isGroupExpanded(checkedPosition[0])) {
                        // A visible overlay is checked only if it is enabled, so a visible but
                        // disabled overlay is shown unchecked.
                        listview.setItemChecked(pos, overlay.isEnabled)
                    }
                }
            }
        }
    }

    /**
     * Create the list view.
     */
    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        val v = inflater.inflate(LayoutIds.z_lst_exp_lst_view, null) as ExpandableListView

        v.itemsCanFocus = false
        // Multiple choice lets the base layer and any number of overlays be checked at the same
        // time.
        v.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        // The target fragment is preferred; otherwise the cast of the activity throws
        // ClassCastException if the activity does not implement the callback.
        callback = when {
            targetFragment is MapLayerToggleDialogCallback -> {
                targetFragment as MapLayerToggleDialogCallback
            }
            else -> {
                activity as MapLayerToggleDialogCallback
            }
        }
        val mapViewHolder = callback!!.getMapViewHolder(mapViewId)
        mapViewHolder?.let { mvm ->
            val overlayManager = callback!!.getOverlayManager(mapViewId)
            // The adapter and click listener are installed only when both the map view holder and
            // the overlay manager exist; otherwise the list stays empty.
            if (overlayManager != null) {
                adapter = createAdapter(requireContext(), mvm, overlayManager, inflater)
                v.setAdapter(adapter)
                v.setOnChildClickListener { parent, view, groupPosition, childPosition, id ->
                    handleChildClick(v, parent, view, groupPosition, childPosition, id)
                }
            }
        }

        return v
    }

    private fun handleChildClick(
        listview: ExpandableListView,
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // Returning false leaves the click unhandled when there is no adapter or no child.
        val child = adapter?.getChild(groupPosition, childPosition) ?: return false

        // see if we need to change the map or add/remove an overlay ...
        var done = false
        when (child) {
            is CacheDownloader.LayerInfo -> {
                if (!child.isOverlay) { // a base layer: make it the selected one
                    // make sure this is not already the active layer ...
                    if (child.layerId == callback!!.getLayerId(mapViewId))
                        // Clicking the base layer that is already active is not consumed and does
                        // not dismiss the dialog.
                        return false
                    callback?.setLayer(child, mapViewId)
                } else {
                    callback?.toggleLayer(child, mapViewId)
                }
                done = true
            }
            is MapOverlay -> {
                // The dialog counts as done only when the overlay manager reports that the change
                // was applied; the row's check then follows the overlay's enabled state.
                done = callback?.getOverlayManager(mapViewId)?.setOverlayEnabled(child, !child.isEnabled) == true
                listview.setItemChecked(findOverlayPosition(child, checkedPosition), child.isEnabled)
            }
        }
        if (done)
            scheduleDismiss()

        // Any LayerInfo or MapOverlay click other than the active base layer is consumed, even
        // when the overlay change was not applied.
        return true

    }

    /**
     * Unchecks every position currently marked true in the list's checked-item map.
     */
    private fun clearCheckedItems() {
        val checkedItemPositions = listview.checkedItemPositions
        val size = checkedItemPositions.size()
        for (i in 0 until size) {
            val keyAt = checkedItemPositions.keyAt(i)
            if (checkedItemPositions.get(keyAt)) {
                listview.setItemChecked(keyAt, false)
            }
        }
    }

    /**
     * Schedule the dismissal of this dialog.
     */
    private fun scheduleDismiss() {
        // The 300 ms delay lets the user see the changed checkbox before the dialog closes.
        listview.postDelayed({ dismissIfAttached() }, 300L)
    }

    private fun dismissIfAttached() {
        // isAdded keeps the delayed call from dismissing a fragment that is no longer attached.
        if (isAdded) {
            dismiss()
        }
    }

    /**
     * Find the flat position of the layer defined by id within the children of the adapter.
     *
     * @param layerId ID of the layer
     * @param reuse   optional array receiving the group index and the flat position.
     * @return Flat position within children of adapter, -1 if not found.
     */
    private fun findLayerPosition(layerId: Long, reuse: IntArray?): Int {
        // Flat positions count one row per group header and, for expanded groups only, one row per
        // child. Example: group 0 is expanded with 3 children, so its header is 0 and its children
        // are 1 to 3; group 1's header is 4 and its first child is 5.
        val children = adapter?.getChildren()
        children?.size?.let { groupSize ->
            var pos = 0
            for (groupPos in 0 until groupSize) {
                // Each group's child collection must be an ArrayList; any other type makes this
                // cast throw.
                val childrenSize = (children[groupPos] as ArrayList<*>).size
                pos++
                if (listview.isGroupExpanded(groupPos)) {
                    for (childPos in 0 until childrenSize) {
                        val o = (children[groupPos] as ArrayList<*>)[childPos]
                        // The first match wins, so a duplicate layerId later in the list is never
                        // found.
                        if (o is CacheDownloader.LayerInfo && o.layerId == layerId) {
                            if (reuse != null) {
                                reuse[0] = groupPos
                                reuse[1] = pos
                            }
                            return pos
                        }
                        pos++
                    }
                }
            }
        }
        return -1
    }

    /**
     * See [MapLayerToggleDialogFragment.findLayerPosition]
     *
     * @param overlay MapOverlay
     * @param reuse   optional array receiving the group index and the flat position.
     * @return Flat position in adapter's children, -1 if not found.
     */
    private fun findOverlayPosition(overlay: MapOverlay, reuse: IntArray?): Int {
        val children = adapter?.getChildren()
        children?.size?.let { groupSize ->
            var pos = 0
            for (groupPos in 0 until groupSize) {
                val childrenSize = (children[groupPos] as ArrayList<*>).size
                pos++
                if (listview.isGroupExpanded(groupPos)) {
                    for (childPos in 0 until childrenSize) {
                        val o = (children[groupPos] as ArrayList<*>)[childPos]
                        // Overlays are matched with equals, unlike layers, which are matched by
                        // id.
                        if (o is MapOverlay && overlay == o) {
                            if (reuse != null) {
                                reuse[0] = groupPos
                                reuse[1] = pos
                            }
                            return pos
                        }
                        pos++
                    }
                }
            }
        }
        return -1
    }

    /**
     * Get the Preferences object from the activity.
     */
    private val activityPreferences: SharedPreferences
        get() = requireActivity().getPreferences(Activity.MODE_PRIVATE)

    /**
     * Handle a click on the positive button.
     */
    private fun onPositiveButton(di: DialogInterface, i: Int) {
        // Passes -1 to the callback's setSelectedLayer before closing.
        callback?.setSelectedLayer(-1)
        dismiss()
    }

    /**
     * Handle a click on the neutral button.
     */
    private fun onNeutralButton(di: DialogInterface, i: Int) {
        callback?.setCheckedLayer(-1)
        dismiss()
    }

    private fun registerGroupListeners(expListView: ExpandableListView) {
        // Expanding or collapsing a group shifts the flat positions, so the checks are rebuilt on
        // every change.
        listview.setOnGroupCollapseListener { groupPosition -> onGroupCollapsed(groupPosition) }
        listview.setOnGroupExpandListener { groupPosition -> onGroupExpanded(groupPosition) }
    }

    private fun onGroupCollapsed(i: Int) {
        // Stale checks must be removed before syncing, because after the shift they point at other
        // rows.
        clearCheckedItems()
        syncCheckedState()
    }

    private fun onGroupExpanded(i: Int) {
        clearCheckedItems()
        syncCheckedState()
    }

    /**
     * Open so that subclasses can supply a different adapter.
     */
    protected open fun createAdapter(
        ctx: Context,
        mapViewHolder: MapViewHolder,
        overlayManager: OverlayManager,
        inflater: LayoutInflater
    ): ExpandableLayersListAdapter2 {
        return ExpandableLayersListAdapter2(ctx, mapViewHolder, overlayManager, inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, the defaults stay: map view 0 and the manage and clear buttons shown.
        arguments?.let { bundle ->
            mapViewId = bundle.getInt("mapview_id", 0)
            showManageAndClearButton = bundle.getBoolean("show.manage_and_clear.bt", true)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = run {
        val ctx = requireContext()
        val inflater = layoutInflater
        // Must run first, because it sets callback and adapter, which the rest of this method
        // uses.
        listview = createListView(inflater)

        val builder = AlertDialog.Builder(ctx)
        builder.setView(listview)
        if (showManageAndClearButton) {
            builder.setPositiveButton(StringIds2.manage) { di, `val` -> onPositiveButton(di, `val`) }
            builder.setNeutralButton(StringIds2.clear) { di, `val` -> onNeutralButton(di, `val`) }
        }
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(StringIds2.cancel, null)

        // Preferences
        val prefs = activityPreferences

        // read the closed(!) groups ...
        val closed = PreferenceDefaults.readIntSet(prefs, "mtd.col.groups")
        val groupCount = adapter?.groupCount ?: 0
        for (i in 0 until groupCount) {
            if (!closed.contains(i)) {
                listview.expandGroup(i)
            }
        }
        // Runs after the groups are expanded, because the finders skip children of collapsed
        // groups.
        syncCheckedState()

        val listPos = prefs.getInt("mtd.lst.pos", 0)
        listview.setSelectionFromTop(listPos, 0)
        // Registered only after the groups are restored, so the expandGroup calls above do not
        // trigger clear and sync.
        registerGroupListeners(listview)

        builder.create()
    }

    override fun onPause() {
        val prefsEditor = activityPreferences.edit()

        // save the closed groups
        val groupCount = adapter?.groupCount ?: 0
        val closed = HashSet<Int>()
        for (i in 0 until groupCount) {
            // Only collapsed groups are saved, matching how onCreateDialog reads the set.
            if (!listview.isGroupExpanded(i)) closed.add(i)
        }
        PreferenceDefaults.writeIntSet(prefsEditor, "mtd.col.groups", closed)

        val listPos = listview.firstVisiblePosition
        prefsEditor.putInt("mtd.lst.pos", listPos)

        // apply writes the preferences asynchronously, without blocking onPause.
        prefsEditor.apply()

        super.onPause()
    }

    companion object
}
