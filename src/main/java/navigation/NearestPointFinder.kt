/*
 * Picks a route point to start from for a given location. findNearestPoint scans only the points
 * after the last passed one and returns the closest by straight-line distance. findMatchingPoint
 * accepts that point, or failing that the point after it, only when the segment's passed distance
 * equals the location's projected distance; otherwise it returns null.
 */
package navigation

import app.geo.SegmentMath
import sensors.RouteSegment

class NearestPointFinder {
    private val distanceCalculator: SegmentMath.DistanceCalculator = SegmentMath.DistanceCalculator()

    fun findMatchingPoint(
        navigableRoute: NavigableRoute,
        currentLatitude: Double,
        currentLongitude: Double
    ): RoutePoint? {
        val nearestPoint: RoutePoint? = findNearestPoint(
            navigableRoute,
            currentLatitude,
            currentLongitude
        )
        // Null here means every point is already passed, so the scan range was empty.
        if (nearestPoint == null) return null

        val segment: RouteSegment? = navigableRoute.getSegmentFor(nearestPoint)
        // Acceptance rests on exact floating-point equality between the segment's passed distance
        // and the projected distance of the location.
        if (segment != null && segment.passedDistance == segment.projectedDistance(
                currentLatitude,
                currentLongitude
            )
        ) {

            return nearestPoint
        }

        val nearestPointIndex = navigableRoute.routePoints.indexOf(nearestPoint)
        // Only tried when at least two points follow the nearest one, so no fallback happens when
        // the nearest point is the last or second-to-last point.
        if (nearestPointIndex != -1 && nearestPointIndex < navigableRoute.routePoints.size - 2) {
            val nextPoint =
                navigableRoute.routePoints[nearestPointIndex + 1]
            val nextPointSegment: RouteSegment? = navigableRoute.getSegmentFor(nextPoint)
            if (nextPointSegment != null && nextPointSegment.passedDistance == nextPointSegment.projectedDistance(
                    currentLatitude,
                    currentLongitude
                )
            ) {
                return nextPoint
            }
        }

        return null
    }

    fun findNearestPoint(
        navigableRoute: NavigableRoute,
        currentLatitude: Double,
        currentLongitude: Double
    ): RoutePoint? {
        val routePoints = navigableRoute.routePoints
        // With points 0 to 3 passed in a 10-point route, the scan covers indices 4 to 9; with none
        // passed, it starts at 0.
        val startIndex = kotlin.math.max(0, navigableRoute.findLastReachedIndex() + 1)
        val endIndex = routePoints.size

        var nearestPoint: RoutePoint? = null
        var minDistance = Double.MAX_VALUE

        for (i in startIndex until endIndex) {
            val point = routePoints[i]
            val distance = distanceCalculator.distanceTo(
                currentLatitude,
                currentLongitude,
                point.latitude,
                point.longitude
            )

            // The strict comparison keeps the earliest point among equal distances.
            if (distance < minDistance) {
                minDistance = distance
                nearestPoint = point
            }
        }

        return nearestPoint
    }
}
