/*
 * Builds a small panel in code, with no layout file. Its buttons act on the hosting
 * BaseMapActivity2 and then remove the panel from its fragment manager, and each button reads its
 * values from the arguments at the time of the click.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.routes.CacheDownloader
import sensors.BoundingBox

/**
 * Panel over the map shown when a regional layer does not cover the map centre. It moves the map
 * to the layer's area, or switches back to the layer shown before ("prevLayerId", offered while
 * "showSwitchBt" is set). Arguments: "bbox", "minz", "maxz", "prevLayerId", "showSwitchBt".
 */
class LayerOutOfBoundsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the fragment was added without arguments, so whoever creates
        // it must set them.
        val args = requireArguments()
        val ctx = inflater.context
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(resources.getColor(R.color.basemap_drawer_background, null))
        // 12 dp in pixels, truncated; at density 2.75 it is 33 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        root.setPadding(pad, pad, pad, pad)

        val msg = TextView(ctx)
        msg.setText(R.string.basemap_layer_out_of_bounds)
        root.addView(msg)

        val goTo = Button(ctx)
        goTo.setText(R.string.basemap_go_to_layer_area)
        goTo.setOnClickListener {
            val bbox = args.getParcelable<BoundingBox>("bbox")
            val activity = activity as? BaseMapActivity2
            // When the box is missing or the host is not a BaseMapActivity2, the map does not
            // move, but the panel still closes.
            if (bbox != null && activity != null) {
                activity.showBbox(bbox, args.getInt("minz"), args.getInt("maxz"))
            }
            close()
        }
        root.addView(goTo)

        val prevLayerId = args.getLong("prevLayerId", -1L)
        // A negative id, including the -1 default when none was passed, hides this button even
        // when showSwitchBt is true.
        if (args.getBoolean("showSwitchBt") && prevLayerId >= 0L) {
            val back = Button(ctx)
            back.setText(R.string.basemap_switch_back)
            back.setOnClickListener {
                val activity = activity as? BaseMapActivity2
                if (activity != null) {
                    // If no layer has that id, the map keeps its current layer and the panel just
                    // closes.
                    CacheDownloader.getInstance(activity).getTiledMapLayerById(activity, prevLayerId)?.let { layer ->
                        activity.switchTiledMapLayer(layer, false)
                    }
                }
                close()
            }
            root.addView(back)
        }

        val cancel = Button(ctx)
        cancel.setText(android.R.string.cancel)
        cancel.setOnClickListener { close() }
        root.addView(cancel)
        return root
    }

    private fun close() {
        // commitAllowingStateLoss lets a click that arrives after the activity saved its state
        // still remove the panel instead of throwing.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
