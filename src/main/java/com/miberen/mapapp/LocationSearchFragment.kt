/*
 * Builds a search box over a scrolling list in code. A search queries the providers on the IO
 * dispatcher inside the view's lifecycle scope, then fills the list with one clickable row per
 * result. Picking a row posts the result and removes the fragment.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.geo.LocationUtil
import app.geo.Logger
import app.geocode.SearchResult
import app.routes.SearchManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.BoundingBox
import sensors.GeoPoint

/**
 * Searches a location by name (all search providers, over the shown map area) to be used as a
 * route's start. A picked result goes to the fragment manager as the result [RESULT_KEY] with
 * the point, named after the result, under [KEY_LOCATION]; then the fragment closes.
 */
class LocationSearchFragment : Fragment() {

    companion object {
        const val RESULT_KEY = "frag_spec_loc_by_name"
        const val KEY_LOCATION = "location"
    }

    /**
     * Cleared in onDestroyView, so showResults drops any results that arrive after the view is
     * gone.
     */
    private var rows: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val input = EditText(ctx).apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { v, actionId, event ->
                val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    search(v.text.toString())
                    true
                } else false
            }
        }
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        rows = list
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(ScrollView(ctx).apply { addView(list) })
        }
    }

    override fun onDestroyView() {
        rows = null
        super.onDestroyView()
    }

    private fun search(term: String) {
        if (term.isBlank()) return
        // The application context is taken before launching, because requireContext would throw if
        // the fragment were detached by the time the IO block runs.
        val ctx = requireContext().applicationContext
        // If the host has no map view with that id, the search covers the whole world.
        val bounds = activity?.findViewById<ScreenTileMapView2>(R.id.mapview)?.getBoundingBox() ?: BoundingBox.world()
        viewLifecycleOwner.lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) {
                try {
                    // The result lists of all providers are joined into one list, in the order the
                    // providers returned them.
                    SearchManager.getInstance(ctx).search(ctx, term, bounds, LocationUtil.getCurrentLocation(ctx)).flatMap { it.results }
                } catch (e: Exception) {
                    Logger.report(e)
                    // Any failure is reported and yields an empty list, which still clears the
                    // rows shown before.
                    emptyList()
                }
            }
            showResults(results)
        }
    }

    private fun showResults(results: List<SearchResult>) {
        val rows = rows ?: return
        val ctx = context ?: return
        rows.removeAllViews()
        results.forEach { result ->
            rows.addView(TextView(ctx).apply {
                text = result.name
                setOnClickListener { pick(result) }
            })
        }
    }

    private fun pick(result: SearchResult) {
        val point = GeoPoint(result.lat, result.lon).apply { setAttribute("name", result.name) }
        // The result is set before the fragment removes itself, so a listener registered for
        // RESULT_KEY receives it; the point carries the result's name as its name attribute.
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle().apply { putParcelable(KEY_LOCATION, point) })
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
