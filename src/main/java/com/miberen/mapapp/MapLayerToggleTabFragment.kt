/*
 * Lists base layers and overlays from CacheDownloader in an ExpandableListFragment that stores its
 * collapsed groups and scroll position under the tab-specific keys passed to the superclass. The
 * list includes all layers only when the map view holder says it shows them. Clicking a child
 * toggles that layer through host, re-checks the row of the tiled overlay and unchecks the
 * previously checked layer's row. Each sync asks a parent MapLayerTabsDialogFragment to refresh
 * its layers.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.geo.ActivityState
import app.routes.CacheDownloader

/**
 * Shows the map layers to toggle.
 *
 * Changes of the checked state are forwarded to the parent [MapLayerTabsDialogFragment]
 * (see [MapLayerTabsDialogFragment.refreshLayers]).
 */
open class MapLayerToggleTabFragment : ExpandableListFragment("mtd.col.groups.tab1", "mtd.lst.pos.tab1") {

    /**
     * The flat position this fragment last checked, or -1; it is used to clear that row when the
     * tiled overlay goes away.
     */
    private var lastCheckedPosition = -1

    /**
     * Create the adapter - if the activity is not available or not active, null is returned.
     */
    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity
        // Returning null leaves the list without an adapter while the activity is missing or
        // inactive.
        if (activity == null || !ActivityState.isActive(activity)) return null

        val mapViewHolder = host?.getMapViewHolder()
        val showAllLayers =
            mapViewHolder != null && mapViewHolder.showsAllLayers()
        val downloader = CacheDownloader.getInstance(ctx)
        val layers = downloader.getLayerList(showAllLayers)
        // Null when there is no holder or no tiled layer; the value goes to the second
        // getLayerList call, which builds the overlay list.
        val tiledLayerId = mapViewHolder?.tiledMapLayer?.expirationMillis
        val overlays =
            downloader.getLayerList(showAllLayers, true, tiledLayerId)

        val contentGroupLbl = ctx.getString(StringIds2.catgory_base_layers_and_overlays)
        val data = buildGroupList(contentGroupLbl, layers, overlays)
        val isLicensed = AppStorageHelper.isLicensed(activity.application)
        return ExpandableLayersListAdapter(ctx, inflater, data, isLicensed)
    }

    override fun onChildClick(
        parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long
    ): Boolean {
        val adapter = getListAdapter() ?: return false
        // A null child returns false; a child of any other type makes this cast throw.
        val li = adapter.getChild(groupPosition, childPosition) as CacheDownloader.LayerInfo?
            ?: return false

        // Read before toggling so that the previous layer's row can be unchecked afterwards; -1
        // when there is no host or nothing is checked.
        val lastId = host?.getCheckedLayerId(mapViewId) ?: -1L
        host?.toggleLayer(li, mapViewId)

        onCheckedStateSync()

        if (lastId != -1L) {
            // findFlatPosition also fills groupAndIndex, overwriting what onCheckedStateSync
            // stored there.
            listView.setItemChecked(findFlatPosition(lastId, groupAndIndex), false)
        }

        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ret = super.onCreateView(inflater, container, savedInstanceState)
        // Set after super.onCreateView, which creates tvEmpty.
        tvEmpty.setText(StringIds2.no_layers_found)

        return ret
    }

    override fun onReloadRequest() {
        reloadAdapter()
    }

    override fun onCheckedStateSync() {
        var tiledOverlay: TiledMapLayer? = null
        var flatPos: Int

        // make sure the tiled overlay is set, if available ...
        val mapViewHolder = host?.getMapViewHolder(mapViewId)
        if (mapViewHolder != null) {
            tiledOverlay = mapViewHolder.tiledOverlay

            if (tiledOverlay != null) {
                // A row is checked only if its group is expanded, because a collapsed group has no
                // child rows in the list.
                flatPos = findFlatPosition(tiledOverlay.expirationMillis, groupAndIndex)
                if (flatPos != -1) {
                    if (listView.isGroupExpanded(groupAndIndex.group)) {
                        lastCheckedPosition = flatPos
                        listView.setItemChecked(lastCheckedPosition, true)
                    }
                }
            } else if (lastCheckedPosition != -1) {
                // With no tiled overlay, the last row checked here is unchecked.
                listView.setItemChecked(lastCheckedPosition, false)
            }
        }

        // let the parent tabs dialog refresh its layers
        val parent = parentFragment
        if (parent is MapLayerTabsDialogFragment) {
            parent.refreshLayers()
        }
    }

    companion object
}
