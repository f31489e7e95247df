/*
 * Shows one recorded track's summary in a bottom-sheet panel and offers actions on that track.
 * onCreate registers the fragment with TrackDatabase and the default shared preferences, and
 * onDestroy undoes both. onCreateView binds the views, wires the buttons and starts loadTrack with
 * the id from the arguments. loadTrack reads the track info on the IO dispatcher and fills the
 * views on the main thread. It runs again whenever TrackDatabase reports a change to the displayed
 * track, while preference changes only restyle the legend line.
 */
package app.waypoint

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialog2.ExportDialogFragment
import app.dialog2.TrackOptionsFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.MeasureValue
import utils.TextViewUtils
import app.geo.UnitConverter
import app.routes.TrackDatabase
import com.miberen.mapapp.DefaultPrefs
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapEventHandler
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.BaseMapActivity2 as TileMapActivity
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackInfoFragment : BaseTrackFragment<Long>(), TrackChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object

    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView

    private lateinit var trackMan: TrackDatabase
    /**
     * -1 means no track is shown yet. loadTrack replaces it only after a successful load, so every
     * button acts on the last displayed track.
     */
    private var trackId: Long = -1
    private lateinit var dateUtils: DateFormatter
    private val distanceFormat = MeasureValue()

    override fun onTracksChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        // A null context means the fragment is detached, so change events are ignored.
        val ctx = context ?: return
        if (type == TrackChangeListener.ChangeType.TRACK) {
            // Only a TRACK change whose ids include the displayed track triggers a reload. For
            // example, ids [3, 7] reload when trackId is 7 and are ignored when it is 5.
            if (isAdded && ids.contains(trackId)) {
                loadTrack(ctx, trackId)
            }
        }
    }

    override fun onTracksRemoved(type: TrackChangeListener.ChangeType, ids: LongArray) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        trackMan = TrackDatabase.getInstance(ctx)
        // Both registrations in this method are undone in onDestroy, so they match the fragment's
        // create/destroy lifetime.
        trackMan.addListener(this)

        dateUtils = DateFormatter(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx)
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(LayoutIds.fragment_track_info, container, false)

        containerPeek = v.findViewById(ResourceIds.container_peek)
        // Posted so it runs after layout, when containerPeek has a measured height. The context
        // check skips it if the fragment detached in the meantime, and a null bottom-sheet
        // behavior leaves the peek height unchanged.
        containerPeek.post {
            context?.let {
                getBottomSheetBehavior()?.peekHeight = computePeekHeight(it)
            }
        }

        mapLegendView = v.findViewById(ResourceIds.map_legend_view)
        mapLegendView.type = MapLegendView.Type.LINE

        tvName = v.findViewById(ResourceIds.tv_name)
        tvDesc = v.findViewById(ResourceIds.tv_desc)
        tvActivity = v.findViewById(ResourceIds.tv_activity)
        tvDate = v.findViewById(ResourceIds.tv_date)
        tvDistance = v.findViewById(ResourceIds.tv_distance)
        tvDuration = v.findViewById(ResourceIds.tv_duration)

        v.findViewById<Button>(ResourceIds.bt_details).setOnClickListener {
            // Details open only once a track has loaded, while the other buttons pass trackId as
            // it is.
            if (trackId != -1L) {
                val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
                intent.putExtra("trackId", trackId)
                startActivity(intent)
            }
        }
        v.findViewById<Button>(ResourceIds.bt_track_options).setOnClickListener {
            val dlg = TrackOptionsFragment()
            val args = Bundle()
            args.putLong("track_id", trackId)
            dlg.arguments = args
            DialogHelper.show(activity, dlg)
        }
        v.findViewById<Button>(ResourceIds.bt_export).setOnClickListener {
            val dlg = ExportDialogFragment()
            val args = Bundle()
            args.putInt("dbItemType", 2)
            args.putLongArray("dbItemIDs", longArrayOf(trackId))
            dlg.arguments = args
            DialogHelper.show(activity, dlg)
        }
        v.findViewById<Button>(ResourceIds.bt_style).setOnClickListener {
            val i = Intent(activity, V11TrackStylePreferenceActivity::class.java)
            i.putExtra("trackId", trackId)
            startActivity(i)
        }
        v.findViewById<Button>(ResourceIds.bt_select_track).setOnClickListener {
            // The host activity must be a TileMapActivity, or this cast throws. The selection is
            // set to only this track before the map is redrawn and the panel closes.
            val activity = activity as TileMapActivity
            val overlayManager = MapEventHandler.getOverlayManager(activity)
            val trackOverlay = overlayManager?.getTrackOverlay()
            trackOverlay?.setSelectedIds(longArrayOf(trackId))
            activity.mapView.redraw()
            closePanel()
        }

        // Bundle.getLong returns 0 for a missing key, so -1 is used only when there are no
        // arguments at all.
        val id = arguments?.getLong("trackId") ?: -1L
        loadTrack(requireContext(), id)

        return v
    }

    fun loadTrack(ctx: Context, trackId: Long) {
        // Runs on the main dispatcher so the views are touched on the UI thread, and only the
        // database read moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            val ti = withContext(Dispatchers.IO) {
                trackMan.getTrackInfo(trackId)
            }
            // The fragment may have been removed while the query ran, so isAdded is checked before
            // any view is touched. A null result leaves the panel and trackId unchanged.
            if (ti != null && isAdded) {
                val baseActivity = activity as TileMapActivity
                val trackOverlay = MapEventHandler.getOverlayManager(baseActivity)?.getTrackOverlay()
                // Without a track overlay, the legend keeps its previous color.
                if (trackOverlay != null) {
                    mapLegendView.lineColor = trackOverlay.getTrackColor(trackId)
                    mapLegendView.invalidate()
                }

                tvName.text = ti.name
                TextViewUtils.setLabel(tvDesc, ti.description)
                TextViewUtils.setLabel(tvActivity, ti.activity)

                tvDate.text = dateUtils.formatDate(ti.timestamp)
                tvDistance.text = UnitConverter.formatDistanceAuto(ti.distance, distanceFormat)
                    .formatWithValue(ctx)
                // A zero or negative duration hides the row. Otherwise the value is multiplied by
                // 1000 before formatting, so 90 becomes 90000.
                if (ti.duration > 0) {
                    tvDuration.visibility = View.VISIBLE
                    tvDuration.text = UnitConverter.formatDuration(ti.duration * 1000L, distanceFormat)
                        .formatWithValue(ctx)
                } else {
                    tvDuration.visibility = View.GONE
                }


                // Qualified because the parameter shadows the field. It is set last so trackId
                // changes only together with a fully filled panel.
                this@TrackInfoFragment.trackId = trackId
                refreshPanel()
            }
        }
    }

    override fun onDestroy() {
        trackMan.removeListener(this)
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only the color and line-width keys restyle the legend, and any other key returns before
        // postInvalidate.
        if (prefs == null || key == null) return
        when {
            key == "pref_track_style_color" -> {
                // Falls back to the current color when the key holds no value.
                mapLegendView.lineColor = prefs.getInt(key, mapLegendView.lineColor)
            }

            key == "pref_track_style_line_width_int" -> {
                mapLegendView.lineWidth = DefaultPrefs.getTrackLineWidth(requireContext(), prefs)
            }

            else -> return
        }
        mapLegendView.postInvalidate()
    }

    override fun computePeekHeight(ctx: Context): Int {
        // Before the first layout the height is not yet measured, so a fixed default dimension
        // replaces the measured height plus margin.
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(DimenIds.peek_margin)
        } else {
            resources.getDimensionPixelSize(DimenIds.default_peek_height)
        }
    }
}
