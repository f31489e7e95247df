/*
 * Builds the zoom panel in code as a label over a seek bar and connects the bar to the shared
 * preferences. The bar's whole-number progress maps in a straight line onto the scale. The label
 * follows every move of the bar, but only a drag by the user writes the preference.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.views.dp
import androidx.preference.PreferenceManager

/**
 * The zoom scale panel (tag "zscl"): scales the map's tiles from 1x to 4x in steps of 0.1. The
 * value is the preference "map.scale", which the map follows.
 */
class ZoomFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(resources.getColor(R.color.basemap_drawer_background, null))
        // Across the top of the map, between the north-up and info buttons, not over the toolbar.
        val side = dp(ctx, 48f)
        root.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { addRule(RelativeLayout.ALIGN_TOP, R.id.mapContainer); setMargins(side, 0, side, 0) }
        val label = TextView(ctx)
        val seekBar = SeekBar(ctx)
        seekBar.max = STEPS
        // A stored value outside 1..4 is clamped first, so the progress set below stays within
        // 0..STEPS; e.g. a stored 2.5 gives (2.5 - 1) / 0.1 = 15.
        val scale = prefs.getFloat("map.scale", 1f).coerceIn(MIN_SCALE, MAX_SCALE)
        // The progress is set before the listener is attached, so this does not reach
        // onProgressChanged; that is why the label is filled in by hand on the next line.
        seekBar.progress = Math.round((scale - MIN_SCALE) / STEP)
        label.text = getString(R.string.basemap_zoom_scale, scale)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                val s = MIN_SCALE + progress * STEP
                label.text = getString(R.string.basemap_zoom_scale, s)
                // Changes made in code report fromUser false and leave the preference alone; only
                // a drag writes it, and apply() saves it in the background.
                if (fromUser) {
                    prefs.edit().putFloat("map.scale", s).apply()
                }
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        root.addView(label)
        root.addView(seekBar)
        return root
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 4f
        private const val STEP = 0.1f
        /**
         * Number of bar steps: (4 - 1) / 0.1 rounds to 30, so progress 0..30 maps to 1.0..4.0; the
         * rounding absorbs the float error of the division.
         */
        private val STEPS = Math.round((MAX_SCALE - MIN_SCALE) / STEP)
    }
}
