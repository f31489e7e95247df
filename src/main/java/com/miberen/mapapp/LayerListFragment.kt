/*
 * Lists map layers as an expandable list and lets a child click switch the host's layer for this
 * fragment's map view. The Context overload of createAdapter builds the group list from the cache
 * downloader's tiled and overlay layers, then passes it to the open Activity overload. The host's
 * current layer is marked checked, both when the selection is restored and after each successful
 * switch.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.routes.CacheDownloader
import app.geo.ActivityState

open class LayerListFragment : ExpandableListFragment("mtd.col.groups.tab0", "mtd.lst.pos.tab0") {

    companion object

    /**
     * Creates the adapter listing the given layer groups.
     */
    open fun createAdapter(
        activity: Activity,
        inflater: LayoutInflater,
        groupsAndChildrenInfo: ExpandableListFragment.GroupsAndChildren
    ): ExpandableLayersListAdapter {
        // The adapter gets the licence state read from the application at creation time.
        return ExpandableLayersListAdapter(
            activity, inflater, groupsAndChildrenInfo,
            AppStorageHelper.isLicensed(activity.application)
        )
    }

    override fun restoreSelection() {
        // The row is checked only when the layer is found (position not -1) and the group in
        // groupAndIndex is expanded.
        val position = findFlatPosition(
            host?.getLayerId(mapViewId),
            groupAndIndex
        )

        if (position != -1) {
            if (listView.isGroupExpanded(groupAndIndex.group)) {
                listView.setItemChecked(position, true)
            }
        }
    }

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity
        // Returns null for an invalid activity; the activity!! below relies on this check.
        if (!ActivityState.isValid(activity)) return null
        val host = this.host
        val mapView = if (host != null) host.getMapViewHolder() else null
        // Experimental layers are listed only when a map view exists and it shows all layers.
        val showExperimentalLayers = mapView != null && mapView.showsAllLayers()

        val downloader = CacheDownloader.getInstance(ctx)
        val tiledLayers = downloader.getTiledLayers(showExperimentalLayers)
        val overlayLayers = downloader.getOverlayLayers(showExperimentalLayers, true)
        val l = buildGroupList(
            ctx.getString(StringIds2.layers),
            tiledLayers,
            overlayLayers
        )
        return createAdapter(activity!!, inflater, l)
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = getListAdapter()
        // Every child is taken to be a LayerInfo; the cast throws if the adapter is null.
        val child = adapter?.getChild(groupPosition, childPosition) as app.routes.CacheDownloader.LayerInfo

        // With no host the current id is -1L. Clicking the layer already in use returns false and
        // changes nothing.
        val currentLayerId = host?.getLayerId(mapViewId) ?: -1L
        if (child.layerId == currentLayerId) return false

        // The list changes only when setLayer returns true; a null host or a refusal returns
        // false. Switching from layer 3 to layer 7 checks 7's flat row and clears 3's.
        if (host?.setLayer(
                child,
                mapViewId
            ) == true
        ) {
            listView.setItemChecked(
                findFlatPosition(child.layerId, groupAndIndex), true
            )
            listView.setItemChecked(
                findFlatPosition(currentLayerId, groupAndIndex), false
            )
        } else {
            return false
        }
        notifySelectionChanged()
        return true
    }
}
