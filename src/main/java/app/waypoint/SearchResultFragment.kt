package app.waypoint

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.BundleCompat
import app.geo.GeoUtils
import app.geocode.SearchResult
import com.miberen.mapapp.R

/**
 * The map's bottom sheet for one search result: its name, description and coordinates.
 * The result comes as argument "searchResult" or through [showSearchResult].
 */
class SearchResultFragment : BaseResultFragment<SearchResult>() {

    private var tvTitle: TextView? = null
    private var tvDesc: TextView? = null
    private var tvCoords: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_result, container, false)
        tvTitle = view.findViewById(R.id.sheet_title)
        tvDesc = view.findViewById(R.id.sheet_desc)
        tvCoords = view.findViewById(R.id.sheet_coords)
        view.findViewById<View>(R.id.sheet_close).setOnClickListener { closeSheet() }

        if (getResult() == null) {
            arguments?.let { setResult(BundleCompat.getParcelable(it, "searchResult", SearchResult::class.java)) }
        }
        getResult()?.let { bind(it) }
        return view
    }

    /** Shows [result] in this sheet, which may already be on screen. */
    fun showSearchResult(ctx: Context, result: SearchResult) {
        setResult(result)
        if (tvTitle != null) bind(result)
    }

    private fun bind(result: SearchResult) {
        // The place's name, with its result label (the mark on the map, "1") beside it.
        val label = result.label
        tvTitle?.text = if (label == null || label == result.name) result.name else "$label  ${result.name}"
        // The description, else the details line, else nothing.
        val desc = result.description ?: result.details
        tvDesc?.text = desc ?: ""
        tvDesc?.visibility = if (desc.isNullOrEmpty()) View.GONE else View.VISIBLE
        tvCoords?.text = GeoUtils.CoordinateFormatter.format(result.lat) + ", " + GeoUtils.CoordinateFormatter.format(result.lon)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tvTitle = null
        tvDesc = null
        tvCoords = null
    }
}
