package app.geo

import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sensors.GeoPoint
import sensors.GeoPoint3

/**
 * Prepares the points of a route for drawing: the segments joined, and thinned out for the
 * smaller scales (10, 100, 1000, 10000 m tolerance), computed off the main thread.
 */
class PointDataGenerator {

    interface Callback {
        fun onGenerated(pdg: PointDataGenerator)
    }

    @Volatile private var raw: List<GeoPoint3> = emptyList()
    @Volatile private var reduced10: List<GeoPoint3> = emptyList()
    @Volatile private var reduced100: List<GeoPoint3> = emptyList()
    @Volatile private var reduced1000: List<GeoPoint3> = emptyList()
    @Volatile private var reduced10000: List<GeoPoint3> = emptyList()

    /** Joins and thins the segments on a background thread, then tells the callback there. */
    fun generate(segments: List<List<GeoPoint3>>, callback: Callback) {
        CoroutineScope(Dispatchers.Default).launch {
            val all = segments.flatten()
            val pr = PointReducer(PointReducer.Strategy.Default(), GeoPoint(0.0, 0.0) as GeoPoint3)
            reduced10 = pr.reduce(10f * 10f, all)
            reduced100 = pr.reduce(100f * 100f, reduced10)
            reduced1000 = pr.reduce(1000f * 1000f, reduced100)
            reduced10000 = pr.reduce(10000f * 10000f, reduced1000)
            raw = all
            callback.onGenerated(this@PointDataGenerator)
        }
    }

    /** The points to draw at a zoom level, with the same steps as the track caches. */
    fun pointsForZoom(zoom: Int, scale: Float): List<GeoPoint3> {
        val z = zoom + ceil(scale).toInt()
        return when {
            z < 6 -> reduced10000
            z < 9 -> reduced1000
            z < 12 -> reduced100
            z >= 17 -> raw
            else -> reduced10
        }
    }
}
