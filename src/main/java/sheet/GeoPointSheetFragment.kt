package sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.BundleCompat
import app.waypoint.BaseResultFragment
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import sensors.GeoPoint

/**
 * The map's bottom sheet for a point on the map: its name (the point's "name" attribute) and its
 * coordinates. The point comes as argument "gp" or through [loadGeoPoint].
 */
class GeoPointSheetFragment : BaseResultFragment<GeoPoint>() {

    private var tvTitle: TextView? = null
    private var tvCoords: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_result, container, false)
        tvTitle = view.findViewById(R.id.sheet_title)
        tvCoords = view.findViewById(R.id.sheet_coords)
        view.findViewById<View>(R.id.sheet_desc).visibility = View.GONE
        view.findViewById<View>(R.id.sheet_close).setOnClickListener { closeSheet() }

        if (getResult() == null) {
            arguments?.let { setResult(BundleCompat.getParcelable(it, "gp", GeoPoint::class.java)) }
        }
        getResult()?.let { bind(view.context, it) }
        return view
    }

    /** Shows [gp] in this sheet, which may already be on screen. */
    fun loadGeoPoint(ctx: Context, gp: GeoPoint) {
        setResult(gp)
        if (tvTitle != null) bind(ctx, gp)
    }

    private fun bind(ctx: Context, gp: GeoPoint) {
        tvTitle?.text = gp.getStringAttribute("name") ?: ctx.getString(R.string.screens_point)
        // In the coordinate format chosen in the settings, as the other sheets show positions.
        tvCoords?.text = CoordFormatFactory.createFromDefaultPrefs(ctx).formatPlace(gp)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tvTitle = null
        tvCoords = null
    }
}
