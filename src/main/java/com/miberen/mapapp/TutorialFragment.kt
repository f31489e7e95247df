package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * The first-run tutorial over the map (tag "frg_tut"): how to move, zoom and turn the map and
 * where the menus are. A tap closes it and records the tutorial version as seen.
 */
class TutorialFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tv = TextView(inflater.context)
        tv.setText(R.string.basemap_tutorial_text)
        tv.gravity = Gravity.CENTER
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundColor(0xCC000000.toInt())
        val pad = (24 * resources.displayMetrics.density).toInt()
        tv.setPadding(pad, pad, pad, pad)
        tv.isClickable = true
        tv.setOnClickListener { close() }
        return tv
    }

    private fun close() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putInt("pres.tut.version", TutorialVersion.current()).apply()
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
