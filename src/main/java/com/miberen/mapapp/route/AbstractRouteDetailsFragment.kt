package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.geo.UnitConverter
import app.route.RouteViewModel
import sensors.RouteResponse

/**
 * A details section of the route sheet: one line per kind (surface, road class, ...) with the
 * length of the selected route that has it and its share of the route. The route is the one
 * selected in the activity's [RouteViewModel]; [refresh] shows it again after a change.
 */
abstract class AbstractRouteDetailsFragment : Fragment() {

    private var rows: LinearLayout? = null

    /** Metres of [route] per kind, or null when the route service gave none. */
    protected abstract fun detailsOf(route: RouteResponse): Map<String, Double>?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        rows = view
        refresh()
        return view
    }

    override fun onDestroyView() {
        rows = null
        super.onDestroyView()
    }

    fun refresh() {
        val rows = rows ?: return
        val ctx = context ?: return
        rows.removeAllViews()
        val route = ViewModelProvider(requireActivity())[RouteViewModel::class.java].routeState.value ?: return
        val details = detailsOf(route) ?: return
        val total = details.values.sum()
        // Longest first.
        details.entries.sortedByDescending { it.value }.forEach { (kind, meters) ->
            val share = if (total > 0) Math.round(meters * 100.0 / total) else 0L
            rows.addView(TextView(ctx).apply {
                text = "$kind: ${UnitConverter.formatDistance(meters, null).format(ctx)} ($share%)"
            })
        }
    }
}
