package app.geo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sensors.BoundingBox
import sensors.GeoPoint
import kotlin.math.ceil

/**
 * A batch of recorded points prepared for drawing: with [append], the points of the [previous]
 * batch followed by the new ones; their bounds, and copies thinned out for the smaller scales
 * (10, 100, 1000 m tolerance), computed off the main thread.
 */
class TrackDataBatch(private val previous: TrackDataBatch?, private val append: Boolean) {

    constructor() : this(null, false)

    interface TrackDataListener {
        /** The batch [pdg] is ready to draw. */
        fun onSourceChanged(pdg: TrackDataBatch)
    }

    @Volatile private var ready = false
    @Volatile private var bounds: BoundingBox? = null
    @Volatile private var raw = ArrayList<GeoPoint>()
    @Volatile private var reduced10 = ArrayList<GeoPoint>()
    @Volatile private var reduced100 = ArrayList<GeoPoint>()
    @Volatile private var reduced1000 = ArrayList<GeoPoint>()

    fun isReady() = ready

    fun getBounds(): BoundingBox? = bounds

    /** Processes [points] (a copy is taken at once) in the background, then tells [listener]. */
    fun processAsync(points: List<GeoPoint>, listener: TrackDataListener) {
        val copy = ArrayList<GeoPoint>()
        if (append && previous != null) copy.addAll(previous.raw)
        synchronized(points) { copy.addAll(points) }
        CoroutineScope(Dispatchers.Default).launch {
            process(copy)
            listener.onSourceChanged(this@TrackDataBatch)
        }
    }

    /** Prepares [points] on the calling thread. */
    fun process(points: List<GeoPoint>) {
        var box: BoundingBox? = null
        for (p in points) box = (box ?: BoundingBox(p.latitude, p.longitude, p.latitude, p.longitude)).extend(p)
        val pr = PointReducer(PointReducer.Strategy.Default(), GeoPoint(0.0, 0.0))
        val r10 = ArrayList(pr.reduce(10f * 10f, points))
        val r100 = ArrayList(pr.reduce(100f * 100f, r10))
        val r1000 = ArrayList(pr.reduce(1000f * 1000f, r100))
        synchronized(this) {
            raw = ArrayList(points)
            reduced10 = r10
            reduced100 = r100
            reduced1000 = r1000
            bounds = box
            ready = true
        }
    }

    /** The points to draw at [zoom] and [scale] (all of them from zoom 15 on). */
    fun getPoints(zoom: Int, scale: Float): ArrayList<GeoPoint> {
        val z = zoom + ceil(scale).toInt()
        return when {
            z < 9 -> reduced1000
            z < 12 -> reduced100
            z < 15 -> reduced10
            else -> raw
        }
    }
}
