/*
 * Collects track data pushed through the TrackSink callbacks into lists of Track and Waypoint.
 * Points go into currentSegment of currentTrack. A segment is opened lazily on the first point, or
 * explicitly by startSegment. finishTrack attaches a TrackInfo, moves currentTrack into tracks and
 * starts a fresh track, so points added after the last finishTrack are never returned by
 * getTracks. getTracks finishes the collected tracks once, on its first call that finds any.
 */
package app.export

import app.geo.DistanceCalculator
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.TrackDistance
import app.geo.UnitConverter
import sensors.Track
import sensors.TrackInfo
import sensors.TrackPoint
import sensors.Waypoint
import java.util.Date

/**
 * When computeSpeed is true, each timed point gets a speed derived from the previous timed point.
 * An explicit speed passed to addPoint still wins.
 */
class TrackRecorder(private val computeSpeed: Boolean = false) : TrackSink() {

    private var name: String? = null

    private var currentTrack: Track = Track()

    private var currentSegment: Track.Segment? = null
    /**
     * Counts segments created over the recorder's whole life; finishTrack does not reset it.
     */
    private var segmentCount: Int = 0

    /**
     * Only assigned when computeSpeed is true. It holds the previous point that had a time.
     */
    private var lastPoint: TrackPoint? = null

    private var exported: Boolean = false

    private val units: MeasureValue = MeasureValue()
    /**
     * lazy, so the calculator is only built once a speed is first computed.
     */
    private val speedCalculator: DistanceCalculator by lazy { DistanceCalculator() }

    private val tracks: MutableList<Track> = ArrayList()
    private val waypoints: ArrayList<Waypoint> = ArrayList()


    override fun setName(name: String?) {
        this.name = name
    }

    /**
     * A single track without points counts as 0. For example, [empty] gives 0, while [empty,
     * empty] gives 2.
     */
    fun trackCount(): Int {
        if (tracks.size == 1
            && !tracks[0].hasPoints()
        ) {
            return 0
        }
        return tracks.size
    }

    override fun finishTrack(
        name: String?,
        desc: String?,
        category: String?,
        timed: Boolean,
        hasAltitude: Boolean,
        hasSpeed: Boolean,
        hasAccuracy: Boolean
    ) {
        // A null name becomes an empty string.
        val info = TrackInfo(name ?: "", category, desc)
        info.timed = timed
        info.hasAltitude = hasAltitude
        info.hasSpeed = hasSpeed
        info.hasAccuracy = hasAccuracy
        info.speedComputed = computeSpeed && timed

        // Distance is set only for a timed track with exactly one segment of at least two points
        // whose first and last points have times. Otherwise info.distance keeps its default.
        if (timed && currentTrack.segmentCount == 1) {
            val points: List<TrackPoint>? =
                currentTrack.getSegment(0)?.points
            if (points != null && points.size > 1 && points[points.size - 1].hasTime()
                && points[0].hasTime()
            ) {
                info.distance = TrackDistance.totalLength(points)
            }
        }

        currentTrack.info = info

        tracks.add(currentTrack)

        // Resetting currentSegment makes the next addPoint open a new segment in the new track.
        currentTrack = Track()
        currentSegment = null
    }

    override fun addPoint(
        latitude: Double,
        longitude: Double,
        hasAltitude: Boolean,
        altitude: Double,
        time: Date?,
        hasSpeed: Boolean,
        speed: Double,
        hasAccuracy: Boolean,
        accuracy: Double
    ) {

        val p = TrackPoint(latitude, longitude)

        if (hasAltitude) {
            p.altitude = altitude.toFloat()
        }
        if (currentSegment == null) {
            currentSegment = Track.Segment()
            currentTrack.addSegment(currentSegment!!)
            ++segmentCount
        }

        if (time != null) {
            p.time = time.time

            if (computeSpeed) {
                // Speed is skipped when there is no earlier timed point or both times are equal,
                // which also avoids dividing by zero. Times are in milliseconds, so points 2500 ms
                // and 10 distance units apart give elapsed 2.5 and speed 4.0.
                if (lastPoint != null && lastPoint!!.hasTime() && p.time != lastPoint!!.time) {
                    val elapsed = (p.time - lastPoint!!.time) / 1000.0
                    val distance = speedCalculator.distance(lastPoint!!, p)
                    val computedSpeed = distance / elapsed

                    Logger.debug("Speed: " + UnitConverter.formatSpeed(computedSpeed, units))

                    p.speed = computedSpeed.toFloat()
                }
                // Updated for every timed point, including the first one, which gets no computed
                // speed.
                lastPoint = p
            }
        }

        if (hasSpeed) {
            p.speed = speed.toFloat()
        }
        if (hasAccuracy) {
            p.accuracy = accuracy.toFloat()
        }

        currentSegment?.add(p)

        // progress, inherited from TrackSink, counts every added point.
        progress++
    }

    override fun startSegment(name: String?) {
        // the name belongs to the segment being closed
        if (name != null) {
            currentSegment?.name = name
        }

        // A new segment is always added, even if the current one is empty, so consecutive calls
        // leave empty segments in the track.
        val segment = Track.Segment()
        currentTrack.addSegment(segment)
        currentSegment = segment

        ++segmentCount
    }


    override fun addWaypoint(waypoint: Waypoint) {
        // Every added waypoint has iconId set to 12, overriding any value the caller's object
        // carried.
        waypoint.iconId = 12
        waypoints.add(waypoint)
    }


    /**
     * Each track's finish() runs once, on the first call that finds tracks. exported then stays
     * true, so tracks added later are not finished by further calls. The internal list itself is
     * returned.
     */
    @Synchronized
    fun getTracks(): List<Track> {
        if (tracks.isNotEmpty() && !exported) {
            for (t in tracks) {
                t.finish()
            }
            exported = true
        }
        return tracks
    }

    /**
     * Returns the internal list, so changes made by the caller also change the recorder's
     * waypoints.
     */
    fun getWaypoints(): ArrayList<Waypoint> {
        return waypoints
    }
}
