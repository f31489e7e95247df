/*
 * Supplies an ExpandableListView with rows built from a list of group names and a parallel list
 * holding one list of layers per group, so `children[i]` belongs to `groups[i]`. Each child row
 * shows the layer's label, with its description when there is one, and an icon picked from two
 * inputs: a snapshot of enabled layer ids taken once at construction, and whether the layer works
 * offline. Row views are recycled by keeping a holder object in the view's tag. Group and child
 * ids are simply their positions.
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

open class ExpandableLayersListAdapter(ctx: Context, private val inflater: LayoutInflater, private val groups: List<String>,
                                  private val children: List<List<CacheDownloader.LayerInfo>>,
                                  private val filterDisabled: Boolean) : BaseExpandableListAdapter()  {

    /**
     * Read once at construction, so layers enabled or disabled later do not change the icons until
     * a new adapter is built.
     */
    private val enabledLayerIds = ActivityRegistry.get(ctx).getEnabledLayerIds()

    /**
     * Assigned only when the largeScreen boolean resource is true; on other screens it stays null.
     */
    private var layerStore: ActivityRegistry? = null
    private val isLargeScreen: Boolean = ctx.applicationContext.resources.getBoolean(IdResources.largeScreen)

    init {
        if (isLargeScreen) {
            layerStore = ActivityRegistry.get(ctx)
        }
    }

    /**
     * Alternate constructor using [ExpandableListFragment.GroupsAndChildren].
     */
    constructor(ctx: Context, inflater: LayoutInflater, groupsAndChildrenInfo: ExpandableListFragment.GroupsAndChildren,
                filterDisabled: Boolean) : this(ctx, inflater, groupsAndChildrenInfo.getGroups(),
            groupsAndChildrenInfo.getChildren() as List<List<CacheDownloader.LayerInfo>>, filterDisabled)

    class ViewHolderChild {
        lateinit var label: CheckedTextView
        lateinit var button: ImageButton
        lateinit var icon: ImageView
    }

    class ViewHolderGroup {
        lateinit var textView: TextView
    }

    /**
     * For example, label "Roads" with description "night" gives "Roads (night)". A null or blank
     * description gives just "Roads".
     */
    private fun getLayerLabel(layer: CacheDownloader.LayerInfo): String {
        val layerDescr = layer.description
        return if (layerDescr == null || layerDescr.isBlank()) {
            layer.label
        } else {
            "${layer.label} ($layerDescr)"
        }
    }

    /**
     * When filterDisabled is set, every layer counts as not enabled, so the enabled icon is never
     * chosen.
     */
    private fun isLayerEnabled(layer: CacheDownloader.LayerInfo): Boolean {
        return if (filterDisabled) false else enabledLayerIds.contains(layer.id)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): CacheDownloader.LayerInfo {
        return children[groupPosition][childPosition]
    }

    /**
     * The id is the child's position within its group, so it identifies a row only while that
     * group's list keeps its order.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int, isLastChild: Boolean, pConvertView: View?, parent: ViewGroup
    ): View {
        val holder: ViewHolderChild
        var convertView = pConvertView
        // A new row is inflated and its three views are looked up only once. A recycled row reuses
        // the holder stored in its tag, which assumes the row was created by this method.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutRes.layersListChild, parent, false)

            holder = ViewHolderChild()
            holder.label = convertView.findViewById<View>(android.R.id.text1) as CheckedTextView
            holder.button = convertView.findViewById<View>(IdRes.layerButton) as ImageButton
            holder.icon = convertView.findViewById<View>(IdRes.layerIcon) as ImageView

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolderChild
        }

        val item = getChild(groupPosition, childPosition)
        holder.label.text = getLayerLabel(item)

        val resId = getLayerIcon(item)
        // -1 means no icon. VISIBLE is set again here because a recycled row may have been hidden
        // for an earlier layer.
        holder.icon.visibility = if (resId == -1) View.GONE else View.VISIBLE
        if (resId != -1) {
            holder.icon.setImageResource(resId)
        }

        return convertView!!
    }

    /**
     * An enabled layer gets the enabled icon, even when it is online-only. A layer that is not
     * enabled but works offline gets the offline icon. An online-only layer that is not enabled
     * returns -1. Open so subclasses can choose their own icon.
     */
    open fun getLayerIcon(layerInfo: CacheDownloader.LayerInfo): Int {
        val hasOfflineLayer = !layerInfo.isOnlineOnly
        val layerEnabled = isLayerEnabled(layerInfo)
        return when {
            hasOfflineLayer || layerEnabled -> {
                if (layerEnabled) {
                    DrawableResources.iconLayerEnabled
                } else {
                    DrawableResources.iconLayerOffline
                }
            }
            else -> -1 // Hide icon
        }
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): String {
        return groups[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, pConvertView: View?, parent: ViewGroup): View {
        val holder: ViewHolderGroup
        var convertView = pConvertView
        if (convertView == null) {
            // Unlike child rows, group rows are inflated without the parent passed in.
            convertView = this.inflater.inflate(LayoutRes.layersListGroup, null)

            holder = ViewHolderGroup()
            holder.textView = convertView.findViewById<View>(IdRes.groupLabel) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolderGroup
        }

        holder.textView.text = getGroup(groupPosition)

        return convertView!!
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
