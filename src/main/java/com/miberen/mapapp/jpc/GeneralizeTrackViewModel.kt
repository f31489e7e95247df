package com.miberen.mapapp.jpc

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.geo.CoordinateFormats
import app.geo.PointReducer
import app.geo.TrackDistance
import app.routes.TrackDatabase
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import overlay.TrackOverlay
import sensors.GeoPoint
import sensors.Track
import sensors.TrackPoint

/**
 * A stored track and its generalization by the Douglas-Peucker rule at the tolerance of the
 * [DpMode] chosen: the generalized track is drawn on the overlay and its point count and length
 * are in [metricsState].
 */
class GeneralizeTrackViewModel(app: Application) : AndroidViewModel(app) {

    /** No generalization, or Douglas-Peucker with a tolerance (m) growing from DP1 to DP3. */
    enum class DpMode(val tolerance: Float, private val labelId: Int) {
        None(0f, R.string.dp_mode_none),
        DP1(5f, R.string.dp_mode_dp1),
        DP2(20f, R.string.dp_mode_dp2),
        DP3(50f, R.string.dp_mode_dp3);

        fun label(ctx: Context): String = ctx.getString(labelId)
    }

    /** Point count and length (m) of the track as shown. */
    data class Metrics(val count: Int, val distance: Double)

    val dpMode = mutableStateOf(DpMode.None)

    /** The stored track; null until loaded. */
    val routeState = mutableStateOf<Track?>(null)

    /** Centre of the track and the zoom level that shows all of it; null until loaded. */
    val infoState = mutableStateOf<Pair<GeoPoint, Double>?>(null)

    val metricsState = mutableStateOf<Metrics?>(null)

    private var overlay: TrackOverlay? = null

    /** Reads the track [trackId]; the states stay null if there is none. */
    fun load(ctx: Context, trackId: Long) {
        val appContext = ctx.applicationContext
        viewModelScope.launch {
            val track = withContext(Dispatchers.IO) { TrackDatabase.getOrCreate(appContext).getTrack(trackId) }
            val bbox = track?.boundingBox ?: return@launch
            routeState.value = track
            val screen = appContext.resources.displayMetrics
            val zoom = CoordinateFormats.zoomLevelForBBox(bbox, screen.widthPixels, screen.heightPixels)
            infoState.value = Pair(bbox.centerPoint(), zoom.toDouble())
        }
    }

    fun setOverlay(trackOverlay: TrackOverlay) {
        overlay = trackOverlay
    }

    /** Generalizes the track by the current mode and shows the result on the overlay. */
    fun reset() {
        val track = routeState.value ?: return
        val mode = dpMode.value
        val shown = if (mode == DpMode.None) track else Track(track.info).also { out ->
            val reducer = PointReducer(PointReducer.Mode.Default(), TrackPoint(0.0, 0.0))
            for (segment in track.segments) {
                out.addSegment(Track.Segment().apply { points = segment.points?.let { ArrayList(reducer.reduce(mode.tolerance * mode.tolerance, it)) } })
            }
        }
        overlay?.let {
            it.clearTracks()
            it.addTrack(shown, it.getTrackColor(track.info.id))
        }
        metricsState.value = Metrics(shown.pointCount, TrackDistance.totalDistance(shown))
    }
}
