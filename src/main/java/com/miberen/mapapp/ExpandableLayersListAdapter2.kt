/*
 * Builds the two-level data for an expandable list of map layers: `groups` holds the group titles
 * and `children` holds, at the same index, the list of items in that group. loadGroups fills both
 * lists once, from init, using CacheDownloader and the optional overlay source. The list view then
 * reads counts and items by position, and getChild casts each group's entry to ArrayList. Child
 * rows show a label picked by the item's type and a type icon only for layer infos that are not
 * built in. Rows and group headers are recycled through holder objects kept in each view's tag.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.routes.CacheDownloader
import theme.CommonStrings
import app.waypoints.MapOverlay

open class ExpandableLayersListAdapter2(
    ctx: Context,
    private val mapView: MapViewHolder,
    private val layerSource: OverlayManager?,
    private val inflater: LayoutInflater
) : BaseExpandableListAdapter() {

    /**
     * Only the application context is kept, used for strings and the downloader; the ctx passed in
     * is not stored.
     */
    private val context = ctx.applicationContext

    /**
     * The views of one child row, stored in the row's tag so a recycled row needs no findViewById
     * calls.
     */
    class ViewHolderChild {
        lateinit var layerLabelCTV: CheckedTextView
        lateinit var button: ImageButton
        lateinit var iconLayerTypeIV: ImageView
    }

    class ViewHolderGroup {
        lateinit var textView: TextView
    }

    /**
     * groups[i] titles the items in children[i]; loadGroups always adds to both lists together, so
     * their sizes stay equal.
     */
    private var groups = ArrayList<String>()
    /** The children, containing collections of the children for the given group. */
    private var children = ArrayList<Any>()

    init {
        // This runs from init, so a subclass override of loadGroups runs before that subclass's
        // own properties are initialised.
        loadGroups()
    }

    /**
     * A LayerInfo uses its toString, a MapOverlay asks the overlay source for its title, and any
     * other item gets the unnamed string.
     */
    private fun childLabel(groupPosition: Int, childPosition: Int): String {
        val child = getChild(groupPosition, childPosition)
        return if (child is CacheDownloader.LayerInfo) {
            child.toString()
        } else if (child is MapOverlay) {
            // Reached only for overlays, which loadGroups adds only when layerSource is non-null,
            // because otherwise visibleOverlays is null.
            layerSource!!.getTitle(context, child)
        } else {
            context.getString(CommonStrings.unnamed)
        }
    }

    /**
     * True only for a LayerInfo that is not built in; a MapOverlay or a built-in layer hides the
     * icon.
     */
    private fun showsIcon(groupPosition: Int, childPosition: Int): Boolean {
        val child = getChild(groupPosition, childPosition)
        return child is CacheDownloader.LayerInfo && !child.isBuiltIn()
    }

    fun getChildren(): ArrayList<Any> = children

    /**
     * Create the groups in this implementation.
     */
    protected open fun loadGroups() {
        val downloader = CacheDownloader.getInstance(context)

        // Both layer queries get the negation of showsAllLayers, so they are passed false when the
        // map shows all layers.
        val allBuiltInLayersWithVisibilityState = downloader.getLayerInfos(!mapView.showsAllLayers())
        val builtInLayersWithCache = downloader.getCachedLayerInfos()
        val visibleOverlays = layerSource?.getVisibleOverlays()

        // The layers group is always added, even when its list is empty, so it is always group 0.
        // The TMS, cached and overlay groups follow in that order, each only when it has items, so
        // their positions shift.
        groups.add(context.getString(StringIds2.layers))
        children.add(allBuiltInLayersWithVisibilityState)

        val tmsLayerInfos = downloader.getTmsLayerInfos(!mapView.showsAllLayers(), true)
        if (tmsLayerInfos.size > 0) {
            groups.add(context.getString(StringIds2.tms_layers))
            children.add(tmsLayerInfos)
        }

        // add those with downloaded tiles
        if (builtInLayersWithCache.size > 0) {
            groups.add(context.getString(StringIds2.cached_layers))
            children.add(builtInLayersWithCache)
        }

        if (!visibleOverlays.isNullOrEmpty()) {
            groups.add(context.getString(StringIds2.overlays))
            children.add(visibleOverlays)
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        // Every entry added to children must be an ArrayList, or this cast fails.
        return (children[groupPosition] as ArrayList<*>)[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view: View
        val viewHolder: ViewHolderChild
        if (convertView == null) {
            view = inflater.inflate(ResourceIds.layers_list_child, null)
            viewHolder = ViewHolderChild()
            viewHolder.layerLabelCTV = view!!.findViewById(android.R.id.text1)
            viewHolder.button = view.findViewById(AppResourceIds.btn_layer)
            viewHolder.iconLayerTypeIV = view.findViewById(AppResourceIds.iv_layer_type)
            view.tag = viewHolder
        } else {
            view = convertView
            // A recycled row got its tag when it was created, so the tag is a ViewHolderChild.
            viewHolder = convertView.tag as ViewHolderChild
        }

        viewHolder.layerLabelCTV.text = childLabel(groupPosition, childPosition)

        val showsIcon = showsIcon(groupPosition, childPosition)
        // Both states are set every time, because a recycled row keeps the visibility it had for
        // its previous item.
        viewHolder.iconLayerTypeIV.visibility = if (showsIcon) View.VISIBLE else View.GONE

        return view!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return (children[groupPosition] as ArrayList<*>).size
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

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {

        val view: View
        val viewHolder: ViewHolderGroup
        if (convertView == null) {
            // The parent is given so its layout params apply, while attachToRoot is false because
            // the list view adds the row itself.
            view = inflater.inflate(ResourceIds.layers_list_group, parent, false)
            viewHolder = ViewHolderGroup()
            viewHolder.textView = view!!.findViewById<TextView>(AppResourceIds.tv_group)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolderGroup
        }
        viewHolder.textView.text = getGroup(groupPosition).toString()
        return view!!
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
