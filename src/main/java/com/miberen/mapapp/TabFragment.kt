package com.miberen.mapapp

import android.widget.ExpandableListAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A tab of the layers dialog ([MapLayerToggleTabsDialogFragment]): it reaches the map through its
 * activity ([IMapEventHandler]) and the map view named by the dialog's "mapview_id" argument.
 */
abstract class TabFragment : Fragment() {

    private var hostActivity: FragmentActivity? = null

    private var listAdapter: ExpandableListAdapter? = null

    /** The map screen this tab acts on, or null when its activity is no map screen. */
    protected val host: IMapEventHandler?
        get() = activity as? IMapEventHandler

    /** Index of the map view the tabs act on, as passed to the dialog. */
    protected val mapViewId: Int
        get() = (parentFragment?.arguments ?: arguments)?.getInt("mapview_id", 0) ?: 0

    fun setHostActivity(activity: FragmentActivity) {
        hostActivity = activity
    }

    fun getHostActivity(): FragmentActivity = hostActivity!!

    fun getListAdapter(): ExpandableListAdapter? = listAdapter

    fun setListAdapter(adapter: ExpandableListAdapter?) {
        listAdapter = adapter
    }

    /** The dialog changed the map's layers (cleared them): show the new state. */
    open fun onResumeFragment() {
        onReloadRequest()
    }

    /** The list has its adapter: check the rows of what the map shows. */
    open fun onAdapterReady() {
        restoreSelection()
        onCheckedStateSync()
        refreshCheckedStates()
    }

    open fun onReloadRequest() {}

    open fun restoreSelection() {}

    open fun onCheckedStateSync() {}

    open fun refreshCheckedStates() {}

    /** The map's layer changed from this tab: the dialog updates its buttons. */
    protected fun notifySelectionChanged() {
        (parentFragment as? MapLayerToggleTabsDialogFragment)?.refreshLayers()
    }
}
