/*
 * Turns each incoming device location into a NavigationState for one NavigableRoute. The first
 * call picks a start point and makes it current. Later calls advance the route's current point
 * when the fix lies on the current segment or near the current point, until the last point ends
 * the route. Each call then snaps the fix onto the leg between the current point and its
 * predecessor, and smooths an on/off-route signal through a low-pass filter. It also derives
 * remaining and traveled distance. All progress lives in this object and in the shared route, so
 * each call builds on the state left by the one before.
 */
package navigation

import android.content.Context
import android.location.Location
import app.geo.DistanceCalculator
import app.geo.LowPassFilter
import app.geo.PathInterpolator
import app.geo.PointOnPathProvider
import app.geo.SegmentFilter
import app.geo.SegmentMath
import app.geo.toGeoPoint
import sensors.GeoPoint
import sensors.RouteSegment
import kotlin.math.pow
import kotlin.math.sqrt

class LocationTracker(val navigableRoute: NavigableRoute) {
    /**
     * Once set, the advance branch is skipped on every later call and remaining distance is
     * reported as zero.
     */
    private var routeEnded = false
    private val navConfig = NavInstructionsConfig()
    private val guidance = GuidanceController(navConfig)
    private val distanceHelper = DistanceCalculator()
    private var started = false
    /**
     * The last fix seen while the filtered confidence was above 0.7.
     */
    private var lastLocation: Location? = null
    /**
     * Carried across calls. While confidence sits between 0.3 and 0.7 the previous status is kept,
     * which gives the on/off decision some hysteresis.
     */
    private var state = NavigationStatus.NotStarted
    /**
     * Counts updates judged off route since the last on-route verdict, which resets it to zero.
     */
    private var offRouteCount = 0
    private val segmentCalculator = SegmentFilter()
    /**
     * Largest gap between the raw fix and its snapped point, in the units distanceBetween returns,
     * for which a sample still counts as on route.
     */
    private val offRouteThreshold = 50.0
    private val recalculateIntervalMs = 15000L
    private val filter = LowPassFilter()
    private val pointFinder = NearestPointFinder()
    /**
     * Reused and overwritten by every computeSnappedLocation call instead of allocating a new
     * point each time.
     */
    private val placeholderLocation = GeoPoint()
    private val pointDistance = SegmentMath.DistanceCalculator()

    fun updateLocation(
        ctx: Context,
        loc: Location
    ): NavigationState {
        // Reported as true whenever this call moved the current point, including the very first
        // call.
        var recalculating = false
        val currentLat = loc.latitude
        val currentLon = loc.longitude
        val currentAccuracy = loc.accuracy

        // First call: adopts the matched start point, or the route's first point when none
        // matches. The status set here can still be overwritten by the filter step further down in
        // the same call.
        if (!started) {
            state = NavigationStatus.SearchingStart
            val start: RoutePoint? = findStartPoint(currentLat, currentLon, currentAccuracy)
            navigableRoute.updateCurrentPoint(start ?: navigableRoute.firstPoint)
            navigableRoute.getSegmentFor(navigableRoute.firstPoint)
            state = NavigationStatus.OnRoute
            recalculating = true
            started = true
        } else if(!routeEnded) {
            val currentPoint = navigableRoute.currentPoint
            // updateCurrentPoint must have produced a segment for the current point; if the
            // segment calculator returned null, this throws.
            val currentSegment = navigableRoute.currentSegment ?: throw IllegalStateException()

            // Advances at most one point per call, even when the fix is already several points
            // further along the route.
            if (isOnCurrentSegment(currentLat, currentLon, currentSegment, currentPoint)) {
                navigableRoute.markPointsPassed(currentPoint)
                val next = navigableRoute.getPointAfter(currentPoint)
                // getPointAfter reports an end when the current point is the last one or cannot be
                // found in the list.
                if (next.routeEnded) {
                    state = NavigationStatus.RouteEndReached
                    routeEnded = true
                } else {
                    val nextPoint = next.nextPoint ?: throw IllegalStateException()
                    navigableRoute.updateCurrentPoint(nextPoint)
                    // Marks the point just left as passed, so a later findNearestPoint scan starts
                    // after it.
                    navigableRoute.markPointsPassed(nextPoint)
                    recalculating = true
                }
            }
        }

        // Snapping runs on every call, also after the route has ended, and the result is stored on
        // the route as well as returned.
        val snapPos: GeoPoint? = computeSnappedLocation(currentLat, currentLon)
        navigableRoute.snappedPosition = snapPos
        if (started && !routeEnded && snapPos != null) {
            val lateralDistance =
                distanceHelper.distanceBetween(currentLon, currentLat, snapPos.longitude, snapPos.latitude)
            val onRoute = lateralDistance <= offRouteThreshold
            // Feeds 1 for an on-route sample and 0 for an off-route one. The status only changes
            // when the filter output rises above 0.7 or falls below 0.3.
            val confidence = filter.update(if (onRoute) 1f else 0f)
            if (confidence > 0.7f) {
                state = NavigationStatus.OnRoute
                lastLocation = loc
                offRouteCount = 0
            } else if (confidence < 0.3f) {
                state = NavigationStatus.OffRoute
                offRouteCount++
            }
        }

        val currentPoint = navigableRoute.currentPoint
        // Falls back to the raw fix when no snapped point was computed.
        val basePosition = snapPos ?: GeoPoint(currentLat, currentLon)
        val distanceToCurrentNode = distanceHelper.distance(basePosition, currentPoint.toGeoLocation())
        // passedDistance is the route length up to the current target point, so the remainder is
        // what lies beyond it plus the gap to reach it. For example, total 1000, current point at
        // 400 and a gap of 30 give 630 remaining and 370 traveled.
        val remainingRouteDistance = if(routeEnded) 0.0 else navigableRoute.totalLength - currentPoint.passedDistance + distanceToCurrentNode

        return NavigationState(loc.toGeoPoint()).apply {
            status = state
            this.recalculating = recalculating
            nextLocation = snapPos
            remainingDistance = remainingRouteDistance
            // The part of the route behind the position.
            traveledDistance = navigableRoute.totalLength - remainingRouteDistance
        }
    }

    /**
     * A fix counts as on the current segment if the segment geometry contains it, or if it lies
     * within 2.5 of the current point itself.
     */
    private fun isOnCurrentSegment(
        currentLat: Double,
        currentLon: Double,
        currentSegment: RouteSegment,
        currentPoint: RoutePoint
    ): Boolean = currentSegment.contains(currentLat, currentLon)
            || distanceHelper.distanceBetween(currentLon, currentLat, currentPoint.longitude, currentPoint.latitude) <= 2.5


    /**
     * Snaps a fix onto the leg from the previous point to the current point by measuring how far
     * back from the current point its foot lies along that leg.
     */
    private fun computeSnappedLocation(
        currentLat: Double,
        currentLon: Double
    ): GeoPoint? {
        val currentNode = navigableRoute.currentPoint ?: return null

        val previousNode = navigableRoute.getPreviousPoint(currentNode)
        return if (previousNode != null) {
            placeholderLocation.setCoordinates(currentLat, currentLon)
            val distanceFromCurrentNode = pointDistance.distanceToPoint(placeholderLocation, currentNode)
            val distanceFromSegment = segmentCalculator.distanceToSegment(placeholderLocation, currentNode, previousNode)
            // Pythagoras on the distance to the node and the perpendicular distance to the leg
            // gives the along-leg offset: 50 to the node and 30 off the leg give 40. The
            // difference is clamped at 0 so rounding never puts a negative into sqrt.
            val offsetFromCurrentNode = sqrt((distanceFromCurrentNode.pow(2) - distanceFromSegment.pow(2)).coerceAtLeast(0.0))

            // The interpolated path starts at the current node, so the offset is walked from the
            // current node back toward the previous one.
            PointOnPathProvider.pointOnPath(PathInterpolator(listOf(currentNode, previousNode)),
                offsetFromCurrentNode
            ).getPoint()
        } else {
            // With no previous point, the current point is the first one, and the snap is that
            // first point itself.
            GeoPoint(navigableRoute.firstPoint)
        }
    }

    /**
     * The first point wins only when its segment's passed distance exactly equals the projected
     * distance of the fix. Otherwise the nearest-point search decides, and null means nothing
     * matched.
     */
    fun findStartPoint(
        currentLat: Double,
        currentLon: Double,
        currentAccuracy: Float
    ): RoutePoint? {
        val firstPoint = navigableRoute.firstPoint
        val firstPointSegment: RouteSegment? = navigableRoute.getSegmentFor(firstPoint)

        if (firstPointSegment != null && firstPointSegment.passedDistance == firstPointSegment.projectedDistance(
                currentLat,
                currentLon
            )) return firstPoint

        return pointFinder.findMatchingPoint(
            navigableRoute,
            currentLat,
            currentLon
        )
    }
}
