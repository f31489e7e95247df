/*
 * Lists the available tile layers in two groups, built-in layers and user layers, for one slot of
 * the map comparison screen, and hands a tapped layer to the hosting CompareMapsActivity. The mode
 * argument picks the slot: 0 sets the base tiled layer, and 1 sets the overlay and only offers
 * layers whose projection matches the current base layer. Each onResume runs loadLayers. That
 * builds the adapter through buildAdapter on the IO dispatcher, then, on the main thread, expands
 * every group and checks the layer now in this slot by mapping its id to a flat list position with
 * flatPositionOfLayer.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.routes.CacheDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.ActivityState
import app.geo.ConnectivityHelper

class CompareLayersFragment : Fragment() {

    /**
     * Read from the "mode" argument in onCreate; a missing argument gives 0, and on click any
     * value other than 0 or 1 changes no layer.
     */
    private var mode = 0

    private lateinit var listView: ExpandableListView
    private lateinit var progressView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = arguments?.getInt("mode", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceIds.layer_list, container, false)
        listView = view.findViewById<ExpandableListView>(android.R.id.list).apply {
            // Single choice lets setItemChecked keep exactly one layer row marked as the one in
            // use.
            choiceMode = ListView.CHOICE_MODE_SINGLE
            emptyView = view.findViewById(android.R.id.empty)
        }
        progressView = view.findViewById(AppResourceIds.progress)

        return view
    }

    private fun buildAdapter(
        ctx: Context,
        inflater: LayoutInflater,
        hiddenLayerId: Long
    ): ExpandableLayersListAdapter {
        val cacheDownloader = CacheDownloader.get(ctx)
        with(cacheDownloader) {
            val online = ConnectivityHelper.isOnline(ctx)
            val activity = activity as CompareMapsActivity
            val mapView = activity.mapView
            val tiledLayer = mapView.tiledMapLayer
            // Without a tiled layer, the fallback 3857 is what each layer's projectionId is
            // compared against in mode 1.
            val projId = tiledLayer?.projectionId ?: 3857 // get the current projection and filter for those if mode 1

            val groups = ArrayList<String>()
            val children = ArrayList<List<CacheDownloader.LayerInfo>>()

            var defaultLayers: List<CacheDownloader.LayerInfo> = getLayers(online).filter { it.isBuiltIn() }
            if (mode == 1) {
                defaultLayers = defaultLayers.filter {
                    it.projectionId == projId
                }
            }

            // The group is added whenever any layer matched before the hidden layer is removed, so
            // a group whose only layer is the hidden one shows with no children.
            if (defaultLayers.isNotEmpty()) {
                groups.add(getString(StringIds2.default_layers))
                children.add(defaultLayers.filter { it.layerId != hiddenLayerId })
            }

            var customLayers: List<CacheDownloader.LayerInfo> = getLayers(online).filter { it.isUserLayer() }
            if (mode == 1) {
                customLayers = customLayers.filter {
                    it.projectionId == projId
                }
            }
            if (customLayers.isNotEmpty()) {
                groups.add(getString(StringIds2.custom_layers))
                children.add(customLayers.filter { it.layerId != hiddenLayerId })
            }

            // groups and children are filled in step, so the title at index i of groups heads the
            // list at index i of children.
            val data = ExpandableListFragment.GroupsAndChildren(groups, children)

            return ExpandableLayersListAdapter(ctx, inflater, data, true)
        }
    }

    /**
     * Convert the positions of group/children of the expandable list adapter data into a flat list position.
     *
     * @param adapter The adapter with the expandable list data.
     * @param layerId The id of the layer to get the position for.
     * @return The position or -1 if not found.
     */
    private fun flatPositionOfLayer(adapter: ExpandableLayersListAdapter, layerId: Long?): Int {
        // Each group header takes one position and the children of an expanded group follow it,
        // while a collapsed group adds only its header. With two expanded groups of two children
        // each, the children sit at 1, 2, 4 and 5.
        var pos = 0
        layerId ?: return -1

        for (gPos in 0 until adapter.groupCount) {
            pos++
            if (listView.isGroupExpanded(gPos)) {
                for (cPos in 0 until adapter.getChildrenCount(gPos)) {
                    if (adapter.getChild(gPos, cPos).layerId == layerId) return pos
                    pos++
                }
            }
        }

        return -1
    }

    override fun onResume() {
        super.onResume()
        loadLayers()
    }

    /** Builds the list anew, leaving out the layer shown in the other slot. */
    fun loadLayers() {
        CoroutineScope(Dispatchers.Main).launch {
            val activity = activity as CompareMapsActivity
            val mapView = activity.mapView
            // the layer shown in the other slot is left out of the list
            val hiddenLayerId: Long =
                (if (mode == 0) mapView.tiledOverlay?.expirationMillis else mapView.tiledMapLayer?.expirationMillis) ?: -1L

            val adapter = withContext(Dispatchers.IO) {
                var adpt: ExpandableLayersListAdapter? = null
                val ctx = requireContext()
                val inflater = LayoutInflater.from(ctx)

                // The activity is checked again on the IO thread because the coroutine can run
                // after it has closed; if it is not alive, the block yields null.
                if (ActivityState.isAlive(this@CompareLayersFragment.activity)) {
                    adpt = buildAdapter(ctx, inflater, hiddenLayerId)
                }
                adpt
            }

            val currentActivity = this@CompareLayersFragment.activity
            // The activity can be gone after the IO step. An empty adapter is still set, so the
            // empty view is shown.
            if (currentActivity == null || adapter == null || !ActivityState.isAlive(currentActivity)) return@launch

            progressView.visibility = View.GONE

            listView.setAdapter(adapter)
            // Groups are expanded before the selection is looked up, since flatPositionOfLayer
            // counts only the children of expanded groups.
            for (groupPosition in 0 until adapter.groupCount) {
                listView.expandGroup(groupPosition)
            }

            val selectedLayerId =
                (if (mode == 0) mapView.tiledMapLayer?.expirationMillis else mapView.tiledOverlay?.expirationMillis) ?: -1L


            if (selectedLayerId != -1L) {
                flatPositionOfLayer(adapter, selectedLayerId).let {
                    if (it != -1) {
                        listView.setItemChecked(it, true)
                    }
                }
            }

            listView.setOnChildClickListener { parent, view, groupPosition, childPosition, id ->
                val layerInfo = adapter.getChild(groupPosition, childPosition)
                when (mode) {
                    0 -> (this@CompareLayersFragment.activity as CompareMapsActivity).setTiledLayer(layerInfo)
                    1 -> (this@CompareLayersFragment.activity as CompareMapsActivity).setTiledOverlay(layerInfo)
                }
                // The position is worked out again from the layer id so that the tapped row is the
                // one left checked.
                listView.setItemChecked(flatPositionOfLayer(adapter, layerInfo.layerId), true)

                // Returning true marks the click as handled by this listener.
                true
            }
        }
    }

}
