/*
 * Acts as a TrackSink that counts what a parse reports instead of storing it. It tallies
 * activities, trackpoints, segments and waypoints, and keeps the latest activity Id, the latest
 * waypoint name, the latest container element and the latest activity's flags. The hasData and
 * trackType properties derive from these counts. Being Parcelable, a summary can be passed between
 * Android components; the parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package app.export

import android.os.Parcel
import android.os.Parcelable
import app.geo.Logger
import sensors.Waypoint
import java.util.Date

/**
 * Collect summary information from parsed data.
 *
 */
class TrackSummary : TrackSink, Parcelable {
    var containerElement: String? = null
        private set
    var activityId: String? = null
        private set
    var lastWaypointName: String? = null
        private set
    var activityCount = 0
        private set
    /**
     * This counter rises in onSegment, once per segment; single trackpoints are counted in
     * pointTotal instead.
     */
    var trackpointCount = 0
        private set

    // Is a course included?
    private var course = false
    /**
     * The four flags come only from the most recent onActivity call, and each call overwrites
     * them.
     */
    var timed = false
        private set
    var hasAltitude = false
        private set
    var hasSpeed = false
        private set
    var hasAccuracy = false
        private set

    constructor() : super()

    /**
     * The read order mirrors writeToParcel field for field, and booleans travel as ints where any
     * value above zero means true.
     */
    constructor(parcel: Parcel) : super() {
        containerElement = parcel.readString()
        lastWaypointName = parcel.readString()
        activityId = parcel.readString()
        waypointTotal = parcel.readInt()
        course = parcel.readInt() > 0
        activityCount = parcel.readInt()
        pointTotal = parcel.readInt()
        trackpointCount = parcel.readInt()
        timed = parcel.readInt() > 0
        hasAltitude = parcel.readInt() > 0
        hasSpeed = parcel.readInt() > 0
        hasAccuracy = parcel.readInt() > 0
    }

    override fun onContainerElement(name: String?) {
        Logger.debug("containerElementParsed:$name")
        containerElement = name
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun onActivity(
        activityId: String?,
        sport: String?,
        extra: String?,
        timed: Boolean,
        hasAltitude: Boolean,
        hasSpeed: Boolean,
        hasAccuracy: Boolean
    ) {
        activityCount++
        this.activityId = activityId
        this.timed = timed
        this.hasAltitude = hasAltitude
        this.hasSpeed = hasSpeed
        this.hasAccuracy = hasAccuracy
    }

    override fun onTrackpoint(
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
        pointTotal++
    }

    override fun onSegment(name: String?) {
        trackpointCount++
    }

    override fun onWaypoint(waypoint: Waypoint) {
        waypointTotal++
        lastWaypointName = waypoint.name
        // The course flag is sticky: once any waypoint is a course, later waypoints cannot clear
        // it.
        if (!course && waypoint.isCourse) course = true
    }

    val hasData: Boolean
        get() {
            // Segments are not counted here, so a parse that reported only segments has hasData
            // false while trackType is 1.
            return activityCount > 0 || pointTotal > 0 || waypointTotal > 0
        }
    val trackType: Int
        /**
         * Find out what kind of data was in this file.
         *
         * @return
         * 0 - Unknown, no points nor waypoints
         * 1 - Only points were present
         * 2 - Only waypoints were present
         * 3 - Both points and waypoints were present
         */
        get() {
            val haveWaypoints = waypointTotal > 0
            val havePoints = activityCount > 0 || pointTotal > 0 || trackpointCount > 0
            // For example, 2 waypoints and no activities, points or segments give 2, and adding a
            // single point makes it 3.
            return if (haveWaypoints && havePoints) 3 else if (havePoints) 1 else if (haveWaypoints) 2 else 0
        }
    val hasCourse: Boolean
        get() = course

    /**
     * The write order must stay in step with the parcel constructor; changing one without the
     * other mixes up the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(containerElement)
        dest.writeString(lastWaypointName)
        dest.writeString(activityId)
        dest.writeInt(waypointTotal)
        dest.writeInt(if (course) 1 else 0)
        dest.writeInt(activityCount)
        dest.writeInt(pointTotal)
        dest.writeInt(trackpointCount)
        dest.writeInt(if (timed) 1 else 0)
        dest.writeInt(if (hasAltitude) 1 else 0)
        dest.writeInt(if (hasSpeed) 1 else 0)
        dest.writeInt(if (hasAccuracy) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackSummary> = object : Parcelable.Creator<TrackSummary> {
            override fun createFromParcel(parcel: Parcel): TrackSummary {
                return TrackSummary(parcel)
            }

            override fun newArray(size: Int): Array<TrackSummary>? {
                return null
            }
        }
    }
}
