package app.export

import sensors.Waypoint
import java.util.Date

/**
 * Receives what a parser reads from a file: tracks with their segments and points, and
 * waypoints. Parsers call the "on…" events; each passes on to the collecting call that sinks
 * override (onActivity → finishTrack, onTrackpoint → addPoint, onSegment and onLap →
 * startSegment, onWaypoint and add → addWaypoint, onContainerElement → setName), so a sink
 * overrides whichever side it needs.
 */
abstract class TrackSink {

    /** Points and waypoints received so far. */
    protected var pointTotal = 0
    protected var waypointTotal = 0

    /** Work done so far, for progress reports. */
    var progress = 0

    open fun onContainerElement(name: String?) = setName(name)

    open fun setName(name: String?) {}

    /** The end of a track (an activity) with what its points carry. */
    open fun onActivity(
        activityId: String?, sport: String?, extra: String?,
        timed: Boolean, hasAltitude: Boolean, hasSpeed: Boolean, hasAccuracy: Boolean
    ) = finishTrack(activityId, sport, extra, timed, hasAltitude, hasSpeed, hasAccuracy)

    open fun finishTrack(
        name: String?, desc: String?, category: String?,
        timed: Boolean, hasAltitude: Boolean, hasSpeed: Boolean, hasAccuracy: Boolean
    ) {}

    open fun onTrackpoint(
        latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) = addPoint(latitude, longitude, hasAltitude, altitude, time, hasSpeed, speed, hasAccuracy, accuracy)

    open fun addPoint(
        latitude: Double, longitude: Double, hasAltitude: Boolean, altitude: Double, time: Date?,
        hasSpeed: Boolean, speed: Double, hasAccuracy: Boolean, accuracy: Double
    ) {}

    /** A new segment starts; [name] names the segment that ends. */
    open fun onSegment(name: String?) = startSegment(name)

    open fun startSegment(name: String?) {}

    /** The end of a lap: the following points form a new segment. */
    open fun onLap() = onSegment(null)

    open fun onWaypoint(waypoint: Waypoint) = addWaypoint(waypoint)

    open fun addWaypoint(waypoint: Waypoint) {}

    fun add(waypoint: Waypoint) = onWaypoint(waypoint)
}
