/*
 * Shows the tiled map layers and overlays of one map view in an expandable list, letting the user
 * pick a layer or toggle an overlay. createAdapter builds up to three groups of LayerListItem and
 * MapViewOverlayListItem rows for OverlayListAdapter. refreshCheckedStates maps the current layer
 * and each visible overlay to flat list positions through the two find methods, checks those rows,
 * and then tells the parent dialog whether anything is checked.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.geo.ActivityState
import app.routes.CacheDownloader
import app.waypoints.MapOverlay

/**
 * Overlay list tab
 */
class MapTiledAndMapViewOverlaysListTabFragment : ExpandableListFragment("mtd.col.groups.tab2", "mtd.lst.pos.tab2") {

    /**
     * Set in createAdapter from the activity; it supplies visible overlays, overlay titles and the
     * enabled toggle. It stays null until an adapter has been built.
     */
    private var overlayProvider: OverlayManager? = null
    /**
     * When true, isLayerStored reports no layer as stored, so no base layer row shows the checked
     * icon.
     */
    private var isNightMode = false
    /**
     * Keys matched against LayerInfo.key. This is assigned in createAdapter before any base layer
     * row is built, because isLayerStored dereferences it with !!.
     */
    private var storedLayers: List<String>? = null

    /**
     * Flat position of the layer row last checked by refreshCheckedStates, or -1 before any row
     * has been checked. It is kept so that row can be unchecked when the layer moves.
     */
    private var checkedChildPosition = -1

    // Returns the flat list position of the layer's child row, counting group rows and expanded children
    private fun findLayerPosition(layerId: Long, reuse: GroupAndIndex): Int {
        // Example: groups 0 and 1 are expanded, and group 0 has two children. Group 0 is at
        // position 0, its children at 1 and 2, group 1 at 3 and its first child at 4. If group 0
        // were collapsed, that child would be at 2.
        val adapter = getListAdapter() ?: return -1
        val gc = adapter.groupCount
        var pos = 0
        for (i in 0..<gc) {
            ++pos
            if (listView.isGroupExpanded(i)) {
                val cc = adapter.getChildrenCount(i)
                for (j in 0..<cc) {
                    val o = adapter.getChild(i, j)
                    if (o is LayerListItem && (o.data as CacheDownloader.LayerInfo).id == layerId) {
                        // reuse is only written on a match, so after a -1 result it still holds
                        // the values from the previous lookup.
                        reuse.group = i
                        reuse.index = pos
                        return pos
                    }
                    ++pos
                }
            }
        }
        return -1
    }

    /**
     * Uses the same walk as findLayerPosition, but matches MapViewOverlayListItem rows whose
     * overlay equals the given one.
     */
    private fun findOverlayPosition(overlay: MapOverlay, reuse: GroupAndIndex): Int {
        val adapter = getListAdapter() ?: return -1
        val gc = adapter.groupCount
        var pos = 0
        for (i in 0..<gc) {
            ++pos
            if (listView.isGroupExpanded(i)) {
                val cc = adapter.getChildrenCount(i)
                for (j in 0..<cc) {
                    val o = adapter.getChild(i, j)
                    if (o is MapViewOverlayListItem && o.data == overlay) {
                        reuse.group = i
                        reuse.index = pos
                        return pos
                    }
                    ++pos
                }
            }
        }
        return -1
    }

    private fun isLayerStored(layerInfo: CacheDownloader.LayerInfo): Boolean {
        return if (isNightMode) false else storedLayers!!.contains(layerInfo.key)
    }

    private fun updateParentCheckedState() {
        val parent = parentFragment
        if (parent is MapLayerTabsDialogFragment) {
            val checked = listView.checkedItemCount > 0
            parent.setHasCheckedItems(checked)
        }
    }

    override fun onResumeFragment() {
        reloadAdapter()
    }

    override fun refreshCheckedStates() {
        // With no view holder, the checked rows are left untouched, but the parent is still
        // updated at the end.
        val vh = host?.getMapViewHolder(mapViewId)
        if (vh != null) {
            vh.tiledOverlay?.also {
                // The tiled overlay's expirationMillis is the id looked up. A miss leaves the
                // checked rows as they are.
                val pos = findLayerPosition(it.expirationMillis, groupAndIndex)
                if (pos != -1) {
                    if (listView.isGroupExpanded(groupAndIndex.group)) {
                        // Unchecks the old layer row first, so only one layer row stays checked.
                        if (checkedChildPosition != -1 && pos != checkedChildPosition) {
                            listView.setItemChecked(checkedChildPosition, false)
                        }
                        checkedChildPosition = pos
                        listView.setItemChecked(checkedChildPosition, true)
                    }
                }
            } ?: run {
                // checkedChildPosition keeps its value here.
                if (checkedChildPosition != -1) listView.setItemChecked(checkedChildPosition, false)
            }

            overlayProvider?.getVisibleOverlays()?.also {
                if (it.isNotEmpty()) {
                    for (o in it) {
                        val pos = findOverlayPosition(o, groupAndIndex)
                        if (pos != -1) {
                            if (listView.isGroupExpanded(groupAndIndex.group)) {
                                // Each overlay row mirrors its overlay's isEnabled flag, so
                                // several overlay rows can be checked at once.
                                listView.setItemChecked(pos, o.isEnabled)
                            }
                        }
                    }
                }
            }
        }
        updateParentCheckedState()
    }

    /**
     * Returns null when there is no activity or the activity is not active. Groups are added only
     * when their filtered list is non-empty, so a group index does not always name the same kind
     * of group.
     */
    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        activity?.also { a ->
            if (ActivityState.isActive(a)) {
                isNightMode = AppStorageHelper.isLicensed(a.application)
                // This must come before the first group is built, because base layer rows call
                // isLayerStored.
                storedLayers = CacheDownloader.get(ctx).getLayers()

                overlayProvider = (activity as IMapEventHandler).getOverlayManager()

                val vh = host?.getMapViewHolder()

                val showAllLayers = vh != null && vh.showsAllLayers()
                val downloader = CacheDownloader.getInstance(ctx)
                // Only layers in the current tiled layer's projection are listed. 3857 is used
                // when the activity is not a MapEventHandler, there is no view holder, or the
                // holder has no tiled layer.
                val curProjection = if (activity is MapEventHandler && vh != null) {
                    vh.tiledMapLayer?.projectionId ?: 3857
                } else {
                    3857
                }

                val titles = ArrayList<String>()
                val children = ArrayList<ArrayList<OverlayListItem<*>>>()

                downloader.getLayers(showAllLayers).filter { it.projectionId == curProjection }.also { layers ->
                    if (layers.isNotEmpty()) {
                        titles.add(ctx.getString(StringIds.titleLayers))
                        children.add(ArrayList<OverlayListItem<*>>().also { childList ->
                            layers.forEach { childList.add(LayerListItem(it, isLayerStored(it))) }
                        })
                    }

                }
                // Calling getLayers with true lists the overlay layers, and their rows are never
                // marked checked.
                downloader.getLayers(showAllLayers, true).filter { it.projectionId == curProjection }.also { layers ->
                    if (layers.isNotEmpty()) {
                        titles.add(ctx.getString(StringIds.titleOverlayLayers))
                        children.add(ArrayList<OverlayListItem<*>>().also { childList ->
                            layers.forEach {
                                childList.add(LayerListItem(it, false))
                            }
                        })
                    }
                }
                overlayProvider?.getVisibleOverlays()?.also { overlays ->
                    if (overlays.isNotEmpty()) {
                        titles.add(ctx.getString(StringIds.titleMapOverlays))
                        children.add(ArrayList<OverlayListItem<*>>().also { childList ->
                            overlays.forEach {
                                childList.add(MapViewOverlayListItem(it))
                            }
                        })
                    }
                }
                // titles and children are filled in step, so index i of each describes the same
                // group.
                return OverlayListAdapter(ctx, inflater, titles, children)
            }
        }
        return null
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        (getListAdapter())?.also { a ->
            val o = a.getChild(groupPosition, childPosition) as OverlayListItem<*>
            when (o.data) {
                is CacheDownloader.LayerInfo -> {
                    // refreshCheckedStates then moves the check mark to the newly selected layer's
                    // row.
                    host?.onLayerSelected(o.data, mapViewId)
                    refreshCheckedStates()
                }

                is MapOverlay -> {
                    val overlay = o.data
                    // Flips the enabled state through the manager, then reads isEnabled back to
                    // set the clicked row's check.
                    overlayProvider?.also { b ->
                        b.setOverlayEnabled(overlay, !overlay.isEnabled)
                    }
                    // Called only to fill groupAndIndex.index with the clicked row's flat
                    // position.
                    findOverlayPosition(overlay, groupAndIndex)
                    listView.setItemChecked(groupAndIndex.index, overlay.isEnabled)
                }
            }
            return true
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState).apply {
            tvEmpty.setText(StringIds.emptyText)
        }
    }

    /* List helper classes */

    class OverlayListAdapter(
            private val ctx: Context,
            private val inflater: LayoutInflater,
            private val groups: ArrayList<String>,
            private val children: ArrayList<ArrayList<OverlayListItem<*>>>
    ) : BaseExpandableListAdapter() {

        /**
         * Drawable resource ids read once from the theme. The single-choice mark is used for
         * selectable items and the multiple-choice mark for all others.
         */
        private var checkedIndicatorRes: Int = -1
        private var uncheckedIndicatorRes: Int = -1

        init {
            val res = TypedValue()
            // Both lookups reuse one TypedValue, so each resourceId is copied out before the next
            // call overwrites it.
            ctx.theme.resolveAttribute(android.R.attr.listChoiceIndicatorSingle, res, true)
            checkedIndicatorRes = res.resourceId

            ctx.theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, res, true)
            uncheckedIndicatorRes = res.resourceId
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return children[groupPosition][childPosition]
        }

        /**
         * Child ids equal the child position, so the same id repeats across groups.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ExpandableLayersListAdapter.ViewHolderChild = if (view == null) {
                view = inflater.inflate(ResourceIds.overlayChildItem, null)
                ExpandableLayersListAdapter.ViewHolderChild().apply {
                    label = view!!.findViewById(android.R.id.text1)
                    button = view.findViewById(AppResourceIds.itemButton)
                    icon = view.findViewById(AppResourceIds.itemIcon)
                    view.tag = this
                }
            } else {
                view.tag as ExpandableLayersListAdapter.ViewHolderChild
            }

            (getChild(groupPosition, childPosition) as OverlayListItem<*>).also {
                holder.label.text = it.getLabel(ctx)
                holder.label.setCheckMarkDrawable(if (it.isSelectable) checkedIndicatorRes else uncheckedIndicatorRes)
                val b = it.isCheckable
                val checked = it.isChecked
                // The icon shows for checkable or checked items, and checked decides which
                // drawable is used. Items that are neither get GONE, so the icon takes no space.
                val isIconVisible = b || checked
                holder.icon.visibility = if (isIconVisible) View.VISIBLE else View.GONE
                if (isIconVisible) {
                    holder.icon.setImageResource(if (checked) DrawableIds.iconChecked else DrawableIds.iconCheckable)
                }
            }
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return children[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ExpandableLayersListAdapter.ViewHolderGroup = if (view == null) {
                view = inflater.inflate(ResourceIds.overlayGroupItem, null)
                ExpandableLayersListAdapter.ViewHolderGroup().apply {
                    textView = view!!.findViewById(AppResourceIds.groupTitle)
                    view.tag = this
                }
            } else {
                view.tag as ExpandableLayersListAdapter.ViewHolderGroup
            }

            holder.textView.text = getGroup(groupPosition).toString()

            return view
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Row model: data is the layer or overlay that the row stands for, and the flags drive the
     * check mark and icon in getChildView.
     */
    abstract class OverlayListItem<T>(val data: T) {
        private val selectable = true
        abstract fun getLabel(ctx: Context): String

        open val isSelectable: Boolean
            get() = selectable
        abstract val isCheckable: Boolean
        abstract val isChecked: Boolean
    }

    private class LayerListItem(overlay: CacheDownloader.LayerInfo, private val checked: Boolean) : OverlayListItem<CacheDownloader.LayerInfo>(overlay) {
        /**
         * isCheckable is the inverse of the layer's isWritable.
         */
        private val readOnly: Boolean = !overlay.isWritable

        override fun getLabel(ctx: Context): String {
            return (data as CacheDownloader.LayerInfo).label
        }

        override val isCheckable: Boolean
            get() = readOnly

        override val isChecked: Boolean
            get() = checked
    }

    /**
     * An inner class so the label can come from overlayProvider. All three flags stay false, so
     * these rows get the multiple-choice mark and no icon.
     */
    private inner class MapViewOverlayListItem(overlay: MapOverlay) : OverlayListItem<MapOverlay>(overlay) {
        private var checkable: Boolean = false
        private var selectable2: Boolean = false
        private var checked: Boolean = false

        override fun getLabel(ctx: Context): String {
            return overlayProvider?.getTitle(ctx, data as MapOverlay) ?: ""
        }

        override val isSelectable: Boolean
            get() = selectable2

        override val isCheckable: Boolean
            get() = checkable

        override val isChecked: Boolean
            get() = checked
    }

    companion object
}
