/*
 * Reads Activity, Lap, Trackpoint, Id, Time, Position, LatitudeDegrees, LongitudeDegrees and
 * AltitudeMeters elements from an XML stream and reports them to a TrackSink. The parser's
 * createHandler makes a TrackHandler. In that handler, startElement sets an "in" flag and, for
 * text elements, starts a fresh buffer. characters then collects text, and endElement converts it
 * and fires the sink callbacks. A trackpoint's child end tags must arrive before its own end tag,
 * because onTrackpoint sends whatever latitude, longitude, altitude and time the handler holds at
 * that moment. The timesValid and altitudesValid flags collect over all of an activity's
 * trackpoints, are passed with onActivity, and are then reset.
 */
package app.export

import app.geo.Logger
import app.geo.TimeFormatter
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * With includeTimes false, Time text is never buffered or parsed, so every trackpoint is sent with
 * a null time and missing times never clear timesValid.
 */
class GpxTrackParser(
    private val includeTimes: Boolean = false,
    private val strictTimes: Boolean = false
) : SaxDataParser() {
    /**
     * SAX handler that passes parsed activities, laps and trackpoints on to a [TrackSink].
     */
    class TrackHandler(
        private val collection: TrackSink,
        private val callback: ImportOptions?,
        private val includeTimes: Boolean,
        private val strictTimes: Boolean
    ) : DefaultHandler() {
        private var inActivities = false
        private var inActivity = false
        private var inId = false
        private var inLap = false
        private var inTrack = false
        private var inTrackpoint = false
        private var inTime = false
        private var inPosition = false
        private var inLatitude = false
        private var inLongitude = false
        private var inAltitude = false
        private var inName = false
        /**
         * The Id and Sport of the enclosing activity are kept until they are overwritten;
         * activityId is not cleared at the Activity end tag, so a later activity with no Id
         * reports the previous one.
         */
        private var activityId: String? = null
        private var sport: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var altitude = 0.0
        private var time: Date? = null
        /**
         * timesValid and altitudesValid begin true and can only be cleared within an activity; the
         * Activity end tag sets them back to true.
         */
        private var timesValid = true
        private var hasAltitude = false
        private var altitudesValid = true

        /**
         * One buffer serves every text element; it is null until the first resetBuffer, and each
         * text element's start tag replaces it so earlier text does not leak in.
         */
        private var textBuffer: StringBuilder? = null

        private fun resetBuffer() {
            textBuffer = StringBuilder()
        }

        /**
         * SAX may deliver one element's text in several chunks, so the chunks are appended rather
         * than assigned; text outside the flagged elements is dropped.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inTime || inLatitude || inLongitude || inAltitude || inName || inId) {
                textBuffer!!.append(ch, start, length)
            }
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)
            when (localName) {
                "Activity" -> {
                    // Reports the activity after all its trackpoints, with a null extra value and
                    // with speed and accuracy always false, then resets the per-activity state.
                    collection.onActivity(activityId, sport, null, timesValid, altitudesValid, false, false)
                    timesValid = true
                    altitudesValid = true
                    sport = null
                    inActivity = false
                }
                "Trackpoint" -> {
                    // Latitude and longitude are not reset between trackpoints, so a point missing
                    // one of them reuses the previous point's value; hasAltitude is false unless
                    // this point's AltitudeMeters parsed.
                    collection.onTrackpoint(latitude, longitude, hasAltitude, altitude, time, false, 0.0, false, 0.0)
                    if (includeTimes && time == null) {
                        timesValid = false
                    }
                    time = null
                    // For example, if one trackpoint lacks AltitudeMeters, altitudesValid is false
                    // for the whole activity, even if every other point has an altitude.
                    if (!hasAltitude) {
                        altitudesValid = false
                    }
                    hasAltitude = false
                    inTrackpoint = false
                }
                "LongitudeDegrees" -> {
                    // Non-numeric text throws NumberFormatException out of endElement and ends the
                    // parse, unlike AltitudeMeters, which catches it.
                    textBuffer?.let { longitude = it.toString().toDouble() }
                    longitude = textBuffer!!.toString().toDouble()
                    inLongitude = false
                }
                "Activities" -> inActivities = false
                "AltitudeMeters" -> {
                    // If the altitude text is not a number, the exception is logged and parsing
                    // goes on; hasAltitude stays false and the activity loses altitudesValid.
                    try {
                        textBuffer?.let { altitude = it.toString().toDouble() }
                        hasAltitude = true
                    } catch (nfe: NumberFormatException) {
                        Logger.logException(nfe)
                        altitudesValid = false
                    }
                    inAltitude = false
                }
                "Id" -> {
                    activityId = textBuffer!!.toString()
                    inId = false
                }
                "Lap" -> {
                    // The sink gets onLap at the lap's end tag, after that lap's trackpoints.
                    collection.onLap()
                    inLap = false
                }
                "Name" -> inName = false
                "Time" -> {
                    if (includeTimes) {
                        // If a timestamp fails to parse, time stays null and the activity's
                        // timesValid is cleared; the parse does not stop.
                        try {
                            textBuffer?.let { time = TimeFormatter.parse(it.toString()) }
                        } catch (pe: ParseException) {
                            Logger.logException(pe)
                            timesValid = false
                        }
                    }
                    inTime = false
                }
                "Track" -> inTrack = false
                "Position" -> inPosition = false
                "LatitudeDegrees" -> {
                    textBuffer?.let { latitude = it.toString().toDouble() }
                    inLatitude = false
                }
            }
        }

        @Throws(SAXException::class)
        override fun startElement(uri: String, localName: String, name: String, attributes: Attributes) {
            super.startElement(uri, localName, name, attributes)
            when (localName) {
                "Activity" -> {
                    // The Sport attribute sets sport only when present; since sport is cleared at
                    // each Activity end tag, an activity without the attribute reports null.
                    val sport = attributes.getValue("Sport")
                    if (sport != null) {
                        this.sport = sport
                    }
                    inActivity = true
                }
                "Trackpoint" -> inTrackpoint = true
                "LongitudeDegrees" -> {
                    resetBuffer()
                    inLongitude = true
                }
                "Activities" -> inActivities = true
                "AltitudeMeters" -> {
                    resetBuffer()
                    inAltitude = true
                }
                "Id" -> {
                    resetBuffer()
                    inId = true
                }
                "Lap" -> inLap = true
                "Name" -> {
                    resetBuffer()
                    inName = true
                }
                "Time" -> {
                    // Time text is buffered only when times are wanted.
                    if (includeTimes) {
                        resetBuffer()
                    }
                    inTime = true
                }
                "Track" -> inTrack = true
                "Position" -> inPosition = true
                "LatitudeDegrees" -> {
                    resetBuffer()
                    inLatitude = true
                }
            }
        }
    }


    /**
     * Each parse gets a new handler, so no flags or values carry over from an earlier stream.
     */
    override fun createHandler(dCol: TrackSink, options: ImportOptions?): TrackHandler {
        return TrackHandler(dCol, options, includeTimes, strictTimes)
    }

}
