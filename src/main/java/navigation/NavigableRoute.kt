/*
 * Holds a route as an ordered list of RoutePoints with cumulative distances and tracks progress
 * along it. The factory converts a RouteResponse by choosing its points and bounding box, then
 * summing leg lengths into each point's passedDistance and the total. At runtime the tracker moves
 * currentPoint forward through updateCurrentPoint, which also refreshes the segment and the
 * previous-to-current step pair. markPointsPassed flags the points already behind. Point lookups
 * go through indexOf, so they rely on RoutePoint's coordinate-based equality.
 */
package navigation

import app.geo.DistanceCalculator
import app.geo.SegmentCalculator
import sensors.BoundingBox
import sensors.GeoPoint3
import sensors.LocationPair
import sensors.RouteInfo
import sensors.RouteResponse
import sensors.RouteSegment

class NavigableRoute(
    val routeInfo: RouteInfo,
    val boundingBox: BoundingBox,
    val routePoints: List<RoutePoint>,
    val totalLength: Double,
    val routeExtras: List<Any>?
) {
    private val segmentCalculator: SegmentCalculator = SegmentCalculator()
    val firstPoint: RoutePoint
        get() = routePoints.first()

    val lastPoint: RoutePoint
        get() = routePoints.last()

    var currentPoint: RoutePoint = routePoints.first()
    /**
     * Keyed by RoutePoint's data-class equality, so points with the same latitude, longitude and
     * altitude share one entry.
     */
    private val segmentCache = HashMap<RoutePoint, RouteSegment>()
    var snappedPosition: GeoPoint3? = null
    var currentStepInfo: LocationPair? = null
    var currentSegment: RouteSegment? = null

    init {
        if (routePoints.isEmpty()) {
            throw IllegalArgumentException("The given route is empty !")
        }
    }

    /**
     * Returns the index of the last point flagged as passed, or -1 when none is; findNearestPoint
     * starts its scan right after it.
     */
    fun findLastReachedIndex(): Int {
        val lastPassed = routePoints.lastOrNull{ it.isPassed }
        return if (lastPassed != null) routePoints.indexOf(lastPassed)
        else -1
    }

    /**
     * Null for the first point; for any other point, the leg from its predecessor to it.
     */
    private fun computeStepInfo(routePoint: RoutePoint): LocationPair? {
        val previousPoint = getPreviousPoint(routePoint)
        return if (previousPoint == null) null
        else LocationPair(previousPoint.toGeoLocation(), routePoint.toGeoLocation())
    }

    /**
     * An unknown point and the last point both count as the route's end; any other point yields
     * its successor.
     */
    fun getPointAfter(currentPoint: RoutePoint): NextPointResult {
        // indexOf returns the first equal point, so with repeated coordinates the earliest
        // occurrence decides.
        val currentIndex = routePoints.indexOf(currentPoint)

        return if (currentIndex < 0 || currentIndex >= routePoints.size - 1) {
            NextPointResult(true)
        } else {
            NextPointResult().apply {
                nextPoint = routePoints[currentIndex + 1]
            }
        }
    }

    /**
     * Builds a segment from the point and its neighbours on first request and caches it. A null
     * result from the calculator is not cached, so it is recomputed on the next request.
     */
    fun getSegmentFor(routePoint: RoutePoint): RouteSegment?{
        if(segmentCache.containsKey(routePoint)) {
            return segmentCache[routePoint]
        }

        val currentIndex = routePoints.indexOf(routePoint)
        return if (currentIndex < 0 || currentIndex >= routePoints.size) {
            null
        } else {
            val previousPoint = if (currentIndex > 0) {
                routePoints[currentIndex - 1]
            } else {
                null
            }

            val nextPoint = if (currentIndex < routePoints.size - 1) {
                routePoints[currentIndex + 1]
            } else {
                null
            }

            segmentCalculator.calculateSegment(previousPoint, routePoint, nextPoint, 20.0)?.let {
                RouteSegment(it).apply {
                    segmentCache[routePoint] = this
                    // The first point has no predecessor, so its segment gets a passed distance
                    // computed toward the next point; every other segment is linked to its
                    // predecessor instead.
                    if(previousPoint == null){
                        setPassedDistance(segmentCalculator.calculatePassedDistance(nextPoint!!, routePoint, 20.0))
                    } else {
                        setPreviousPoint(previousPoint)
                    }
                }
            }
        }
    }

    fun getPreviousPoint(routePoint: RoutePoint): RoutePoint? {
        val currentIndex = routePoints.indexOf(routePoint)
        return if (currentIndex > 0) routePoints[currentIndex - 1] else null
    }

    fun markPointsPassed(point: RoutePoint) {
        val i = routePoints.indexOf(point)
        if(i != -1) {
            // Walks back from the preceding point until an already passed point is found
            var j = i - 1
            if (j >= 0) {
                // Example: with points 0 and 1 already passed, a call for point 4 marks 3 and 2
                // and stops at 1. The point passed in is never marked itself.
                do {
                    routePoints[j].isPassed = true
                    j--
                } while (j >= 0 && !routePoints[j].isPassed)
            }
        }
    }

    class NextPointResult(val routeEnded: Boolean = false) {
        var nextPoint: RoutePoint? = null
    }

    /**
     * Refreshes segment, step pair and current point together, so after the call all three
     * describe the same point.
     */
    fun updateCurrentPoint(routePoint: RoutePoint){
        currentSegment = getSegmentFor(routePoint)
        currentStepInfo = computeStepInfo(routePoint)
        currentPoint = routePoint
    }

    companion object Factory {
        fun create(route: RouteResponse): NavigableRoute {
            // Bounding box priority: the response's own box first, then one built from
            // routePoints, then one built from points.
            val boundingBox: BoundingBox = route.boundingBox ?: (route.routePoints?.let {
                BoundingBox.fromPoints(it)
            } ?: BoundingBox.fromPoints(route.points))

            val points: List<GeoPoint3> = route.routePoints ?: route.points
            val (routePoints, totalLength)  = accumulate(points, DistanceCalculator())

            return NavigableRoute(route.routeInfo, boundingBox, routePoints, totalLength, route.routeExtras)
        }

        /**
         * Each point's passedDistance is the sum of leg lengths up to it, and the final sum is the
         * total. For example, three points 100 apart get 0, 100 and 200, with a total of 200.
         */
        private fun accumulate(geoPoints: List<GeoPoint3>, distanceCalculator: DistanceCalculator):Pair<List<RoutePoint>, Double> {
            val list = ArrayList<RoutePoint>()
            var distance = 0.0
            var previousPoint: RoutePoint? = null
            for (geoPoint in geoPoints) {
                val point = RoutePoint(geoPoint)
                if (previousPoint != null) {
                    distance += distanceCalculator.distance(previousPoint, point)
                    point.passedDistance = distance
                }
                list.add(point)
                previousPoint = point
            }
            return list to distance
        }
    }
}
