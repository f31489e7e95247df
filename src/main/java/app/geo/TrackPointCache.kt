/*
 * Keeps a track's points plus four progressively thinned copies and returns the copy suited to the
 * current zoom. A load call copies the points into the raw list on a background coroutine, then
 * builds the thinned tiers, bounds and end points, prepends the parent cache's lists, sets ready
 * and finally invokes the callback. The loading flag drops overlapping load calls.
 */
package app.geo

import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.TrackPoint

class TrackPointCache(private val parent: TrackPointCache? = null, private val isBase: Boolean = false) {

    interface Callback {
        fun onLoaded(cache: TrackPointCache)
    }

    var startPoint: GeoPoint? = null
        private set

    var endPoint: GeoPoint? = null
        private set

    private var loading: Boolean = false

    private val rawPoints = ArrayList<GeoPoint>()

    private val reduced10 = ArrayList<GeoPoint>()
    private val reduced100 = ArrayList<GeoPoint>()
    private val reduced1000 = ArrayList<GeoPoint>()
    private val reduced10000 = ArrayList<GeoPoint>()

    var bounds: BoundingBox? = null
        private set

    var ready: Boolean = false

    /**
     * Rounded-up scale is added to zoom; e.g. zoom 10 with scale 1.2 gives z 12, which skips the
     * 100 tier and returns reduced10, while z of 17 or more returns the raw points unless this is
     * a base cache.
     */
    fun pointsFor(zoom: Int, scale: Float): List<GeoPoint> {
        val z = zoom + ceil(scale).toInt()
        return when {
            z < 6 -> reduced10000
            z < 9 -> reduced1000
            z < 12 -> reduced100
            (!isBase) && (z >= 17) -> rawPoints
            else -> reduced10
        }
    }

    fun loadPoints(gPoints: List<GeoPoint>, callback: Callback) {
        // A load requested while another runs returns at once and its callback is never called.
        if (loading) return
        loading = true
        CoroutineScope(Dispatchers.Default).launch {
            rawPoints.clear()
            rawPoints.addAll(gPoints)
            reduce(rawPoints)
            loading = false
            ready = true
            callback.onLoaded(this@TrackPointCache)
        }
    }

    fun loadTrackPoints(trackPoints: ArrayList<TrackPoint>, callback: Callback) {
        if (loading) return
        loading = true
        CoroutineScope(Dispatchers.Default).launch {
            rawPoints.clear()
            for (tp in trackPoints) {
                rawPoints.add(tp.toGeoPoint())
            }
            reduce(rawPoints)
            loading = false
            ready = true
            callback.onLoaded(this@TrackPointCache)
        }
    }

    private fun reduce(list: List<GeoPoint>) {
        bounds = BoundingBox.fromPoints(list)
        // Each tier is reduced from the previous tier's output rather than from the raw list.
        val pr = PointReducer(PointReducer.Strategy.Default(), GeoPoint(0.0, 0.0))
        reduced10.clear()
        reduced10.addAll(pr.reduce(10f, list))
        reduced100.clear()
        reduced100.addAll(pr.reduce(100f, reduced10))
        reduced1000.clear()
        reduced1000.addAll(pr.reduce(1000f, reduced100))
        reduced10000.clear()
        reduced10000.addAll(pr.reduce(10000f, reduced1000))

        // An empty list leaves any earlier start and end points unchanged.
        if (list.isNotEmpty()) {
            startPoint = list.first()
            endPoint = list.last()
        }

        // Parent points go in front only after this cache's start, end and bounds are taken from
        // its own points, so startPoint is not the first point of the merged lists.
        parent?.let {
            rawPoints.addAll(0, it.rawPoints)
            reduced10.addAll(0, it.reduced10)
            reduced100.addAll(0, it.reduced100)
            reduced1000.addAll(0, it.reduced1000)
            reduced10000.addAll(0, it.reduced10000)
            bounds?.extend(it.bounds)
        }
    }
}
