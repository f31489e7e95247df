package app.navigation.overlay

import app.geo.PointReducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.RoutePoint
import navigation.VectorOps
import sensors.BoundingBox
import kotlin.math.ceil

/**
 * Point and cluster cache for the navigable route.
 *
 * The collection to work on depends on the zoom level of the map.
 */
class RoutePointCache(private val detailEnabled: Boolean = false) {

    private val fullPoints = ArrayList<RoutePoint>()
    private val clusters10 = ArrayList<RoutePoint>()
    private val clusters100 = ArrayList<RoutePoint>()
    private val clusters1000 = ArrayList<RoutePoint>()
    private val clusters10000 = ArrayList<RoutePoint>()

    private var bounds: BoundingBox? = null

    private var startPoint: RoutePoint? = null
    private var endPoint: RoutePoint? = null

    private var loading = false

    private var ready = false

    /**
     * Build all clusters.
     */
    private fun buildClusters(routePoints: ArrayList<RoutePoint>) {
        bounds = BoundingBox.fromPoints(routePoints)

        // Each level reduces the level before it instead of the full list (10, then 100, 1000,
        // 10000), so later passes handle fewer points.
        val pm = PointReducer(VectorOps(), RoutePoint(0.0, 0.0, 0f))

        clusters10.clear()
        clusters10.addAll(pm.reduce(10f * 10f, routePoints))

        clusters100.clear()
        clusters100.addAll(pm.reduce(100f * 100f, clusters10))

        clusters1000.clear()
        clusters1000.addAll(pm.reduce(1000f * 1000f, clusters100))

        clusters10000.clear()
        clusters10000.addAll(pm.reduce(10000f * 10000f, clusters1000))

        // An empty route leaves start and end points from any earlier load.
        if (routePoints.size > 0) {
            startPoint = routePoints.first()
            endPoint = routePoints.last()
        }
    }

    /**
     * Returns the points or clustered points for the given [zoomLevel]
     * and [baseScale] of the map.
     *
     * @param zoomLevel Tile zoom level.
     * @param baseScale Base scale of the map (zoomLevel + baseScale gives full/fractional zoom level).
     *
     * @return The resolved points matching the given map zoom level.
     */
    fun getPointsForZoom(zoomLevel: Int, baseScale: Float): List<RoutePoint> {
        // The fractional part of baseScale rounds up; e.g. zoom 15 with baseScale 1.2 gives 15 + 2
        // = 17, while baseScale 0.0 gives 15.
        val effectiveZoom = zoomLevel + ceil(baseScale).toInt()

        return synchronized(this) {
            when {
                effectiveZoom < 6 -> clusters10000
                effectiveZoom < 9 -> clusters1000
                effectiveZoom < 12 -> clusters100
                // With detailEnabled the full list is never returned; the highest zooms use
                // clusters10.
                !detailEnabled && effectiveZoom >= 17 -> fullPoints
                else -> clusters10
            }.toList()
        }
    }

    /**
     * This cache is ready for use if all points were processed.
     */
    fun setReady(value: Boolean) {
        ready = value
    }

    /**
     * Load all points of the given route and build the clusters in the background.
     *
     * @param routePoints A list of points of the route.
     * @param cb A callback function.
     */
    fun loadPoints(routePoints: List<RoutePoint>, cb: (Boolean) -> Unit) {
        // A call during a running load is ignored and its callback never runs.
        if (loading) return

        loading = true

        CoroutineScope(Dispatchers.Default).launch {
            synchronized(this@RoutePointCache) {
                fullPoints.clear()
                fullPoints.addAll(routePoints)
                // Indices follow list order and are written into the given point objects; the route
                // overlay splits reached and remaining points by them.
                fullPoints.onEachIndexed { idx, it ->
                    it.index = idx
                }

                buildClusters(fullPoints)
            }

            loading = false

            setReady(true)

            // Invoked on the Default dispatcher thread, not the caller's.
            cb(true)
        }
    }
}
