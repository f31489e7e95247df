package com.miberen.mapapp

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The right drawer of the map screen: the legend of what the map shows, i.e. the base layer with
 * its notes (attribution, load errors, WMS legends), the tiled overlay and the visible map
 * overlays. It follows the stores, so shown tracks, routes and waypoints stay current.
 */
class MapLegendFragment : Fragment(), TrackChangeListener {

    private var content: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val scroll = ScrollView(ctx)
        scroll.setBackgroundColor(resources.getColor(R.color.basemap_drawer_background, null))
        val ll = LinearLayout(ctx)
        ll.orientation = LinearLayout.VERTICAL
        val pad = (12 * resources.displayMetrics.density).toInt()
        ll.setPadding(pad, pad, pad, pad)
        scroll.addView(ll)
        content = ll
        updateLegend()
        return scroll
    }

    /**
     * Fills the legend from the map of the hosting activity.
     */
    fun updateLegend() {
        val ll = content ?: return
        // The stores tell their listeners on the thread that changed them; views change on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ll.post { updateLegend() }
            return
        }
        val activity = activity as? BaseMapActivity2 ?: return
        ll.removeAllViews()
        val ctx = ll.context
        val mapView = activity.mapView
        mapView.tiledMapLayer?.let { layer ->
            addHeading(ll, layer.getLabel(ctx))
            layer.getTileInfoList(ctx)?.forEach { item -> addItem(ll, item) }
        }
        mapView.tiledOverlay?.let { overlay ->
            addHeading(ll, overlay.getLabel(ctx))
            overlay.getTileInfoList(ctx)?.forEach { item -> addItem(ll, item) }
        }
        val overlays = activity.getOverlayManager(0)
        overlays?.getVisibleOverlays()?.forEach { o ->
            addText(ll, overlays.getTitle(ctx, o))
        }
    }

    private fun addItem(ll: LinearLayout, item: NavItem) {
        if (item is NavItem.ViewItem) {
            item.activity = activity
            ll.addView(item.createView(ll.context, LayoutInflater.from(ll.context), ll))
        } else {
            item.getLabel(ll.context)?.let { addText(ll, it) }
        }
    }

    private fun addHeading(ll: LinearLayout, text: String) {
        val tv = TextView(ll.context)
        tv.text = text
        tv.textSize = 18f
        ll.addView(tv)
    }

    private fun addText(ll: LinearLayout, text: String) {
        val tv = TextView(ll.context)
        tv.text = text
        ll.addView(tv)
    }

    override fun onTrackChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        updateLegend()
    }

    override fun onTracksChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        updateLegend()
    }

    override fun onRoutesChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        updateLegend()
    }

    override fun onDestroyView() {
        content = null
        super.onDestroyView()
    }
}
