package app.geo

import android.location.Location
import java.util.Locale
import java.util.regex.Pattern
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.GeoPoint3

/**
 * One instance keeps shared scratch fields and cached transforms, so it must not be used by
 * concurrent callers; results written to reusableCoord or scratch are overwritten by the next
 * call.
 */
class UtmConverter : PointNamer() {

    private var targetCrs: CoordinateReferenceSystem? = null
    private var sourceCrs: CoordinateReferenceSystem? = null
    /**
     * Cached per target spec and rebuilt only when projectFromWgs84 gets a different spec; the
     * reverse direction has its own cache, so alternating directions does not rebuild either one.
     */
    private var wgsToTarget: CoordinateTransform? = null
    private var targetToWgs84: CoordinateTransform? = null

    private var targetSpec: String? = null
    private var sourceSpec: String? = null

    private val reusableCoord = CoordinateBase()
    private val scratch = DoubleArray(2)
    private val reusableBBox = BoundingBox()

    private val transformFactory = CoordinateTransformFactory()
    private val crsFactory = CRSFactory()
    private val wgs84: CoordinateReferenceSystem =
            crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")

    private val inputCoord = ProjCoordinate()
    private val outputCoord = ProjCoordinate()

    /**
     * Rebuilds the UTM-to-WGS84 transform only when utmSpec differs from the last one; x is
     * easting and y northing, and the result is written into latLon and returned.
     */
    private fun transformToLatLon(utmSpec: String, x: Double, y: Double, latLon: GeoPoint): GeoPoint {
        if (sourceSpec == null || sourceSpec != utmSpec) {
            sourceCrs = crsFactory.createFromParameters("utm2latlon", utmSpec)
            targetToWgs84 = transformFactory.createTransform(sourceCrs, wgs84)
            sourceSpec = utmSpec
        }
        inputCoord.x = x
        inputCoord.y = y
        targetToWgs84!!.transform(inputCoord, outputCoord)
        latLon.longitude = outputCoord.x
        latLon.latitude = outputCoord.y
        return latLon
    }

    /** Creates a projection with the given proj-API spec or predefined projection name */
    private fun createCrs(spec: String): CoordinateReferenceSystem {
        // A spec with neither '+' nor '=' is treated as a registered CRS name rather than a
        // parameter list.
        return if (spec.indexOf("+") < 0 && spec.indexOf("=") < 0) { // if it does not contain '+' and '='
            crsFactory.createFromName(spec)
        } else {
            crsFactory.createFromParameters("Anon", spec)
        }
    }

    // The bands C to M lie in the southern hemisphere
    private fun hemisphereOf(band: String?): String = if ("ACDEFGHJKLM".indexOf(band!!) > -1) "S" else "N"

    private fun zoneWestEdge(zone: Int, band: String): Double {
        // Gives the western edge of the zone, e.g. zone 32 gives 31 * 6 - 180 = 6.0; zone 32 in
        // band V and zones 32 to 37 in band X are shifted by 3 degrees.
        var edge: Double = (zone - 1) * 6.0 - 180.0
        if ("V" == band) {
            if (32 == zone) {
                edge -= 3.0
            }
        } else if ("X" == band) {
            if (32 == zone || 34 == zone || 36 == zone) {
                edge += 3.0
            } else if (33 == zone || 35 == zone || 37 == zone) {
                edge -= 3.0
            }
        }
        return edge
    }

    private fun zoneSpec(zone: Int, lat: Double): String {
        val south = (lat < 0)
        return buildProjString(zone, south)
    }

    fun checkLatLon(lat: Double, lon: Double) {
        // UTM is only defined from 80 degrees south to 84 degrees north.
        if (lat < -80 || lat > 84 || lon < -180 || lon > 180) {
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
        }
    }
    /** Generates a UTM coordinate string from the given coordinates.
     * @param lat the latitude in degrees
     * @param lon the longitude in degrees  */
    override fun toUtmString(lat: Double, lon: Double): String {
        // The returned string is built from the shared reusableCoord, so a later call changes it.
        fromLatLon(lat, lon, reusableCoord) // throws exception for bad values of lat and lon
        return reusableCoord.toString()
    }

    /** Converts geographical coordinates (WGS-84 or similar) to UTM coordinates.
     * @param lat the latitude in degrees
     * @param lon the longitude in degrees  */
    fun fromLatLon(lat: Double, lon: Double, reuseCoord: CoordinateBase) = fromLatLonWithZone(lat, lon, reuseCoord, false)

    /**
     * Converts geographical coordinates (WGS-84 or similar) to UTM coordinates.
     * @param lat         the latitude in degrees
     * @param lon         the longitude in degrees
     */
    fun fromLatLonWithZone(lat: Double, lon: Double, reuseCoord: CoordinateBase?, useCoordZone: Boolean) {
        val utm = reuseCoord ?: CoordinateBase()
        checkLatLon(lat, lon)
        // With useCoordZone the zone and band already stored in utm are kept, so a point can be
        // projected into a zone other than its own; the hemisphere still follows the sign of lat.
        val chosenZone = if (useCoordZone) utm.zone() else zoneNumberOf(lon, lat)
        val chosenBand = if (useCoordZone) utm.band() else bandLetterOf(lat)
        val spec = zoneSpec(chosenZone, lat)
        // Input is passed as x = lon, y = lat, so scratch[0] receives the easting and scratch[1]
        // the northing, both in metres.
        projectFromWgs84(spec, lon, lat, scratch)
        val n = scratch[1]
        val e = scratch[0]
        // band() may be null when useCoordZone is set; the !! then throws NullPointerException.
        utm.set(chosenZone, chosenBand!!, e, n)
    }

    /** Converts geographical coordinates (WGS-84 or similar) to UTM coordinates.
     * @param gp   an object containing the latitude and longitude in degrees  */
    fun fromGeoPoint(gp: GeoPoint3, coordReuse: CoordinateBase) = fromLatLon(gp.latitude(), gp.longitude(), coordReuse)

    /**
     * Converts geographical coordinates (WGS-84 or similar) to UTM coordinates.
     * @param gp          an object containing the latitude and longitude in degrees
     */
    fun fromGeoPointWithZone(gp: GeoPoint3, coordReuse: CoordinateBase, useCoordZone: Boolean) {
        fromLatLonWithZone(gp.latitude(), gp.longitude(), coordReuse, useCoordZone)
    }

    /** Converts geographical coordinates (WGS-84 or similar) to UTM coordinates.
     * @param loc   a Location instance delivering the latitude and longitude in degrees  */
    fun fromLocation(loc: Location, coordReuse: CoordinateBase) = fromLatLon(loc.latitude, loc.longitude, coordReuse)

    fun zoneBounds(utmLatZoneGiven: String, ds: DoubleArray?) {
        var bands = ds
        if (bands == null || bands.size != 2) {
            bands = DoubleArray(2)
        }
        // Locale.ROOT keeps the upper-casing independent of the device language.
        val utmLatZone = utmLatZoneGiven.uppercase(Locale.ROOT)
        var indexOfLatZone = -1
        var i = 0
        val n = bandLetters.size
        while (i < n) {
            if (bandLetters[i] == utmLatZone) {
                indexOfLatZone = i
                break
            }
            i++
        }
        if (indexOfLatZone == -1) {
            throw IllegalArgumentException("Illegal utmZone $utmLatZone")
        }
        // Band i spans latitudeBands[i] to latitudeBands[i + 1], so ds[0] is the southern and
        // ds[1] the northern edge, e.g. "U" gives 48.0 and 56.0.
        bands[0] = latitudeBands[indexOfLatZone]
        bands[1] = latitudeBands[indexOfLatZone + 1]
    }

    /** Determines the UTM latitude zone letter to a latitude.
     * @param lat   the latitude in degrees
     */
    fun bandLetterOf(lat: Double): String {
        // Each band includes its lower edge, e.g. lat 8.0 gives "P"; there is no range check, so
        // values below -80 give "C" and values from 84 up give "X".
        if (lat < -72.0) return "C"
        else if (lat < -64.0) return "D"
        else if (lat < -56.0) return "E"
        else if (lat < -48.0) return "F"
        else if (lat < -40.0) return "G"
        else if (lat < -32.0) return "H"
        else if (lat < -24.0) return "J"
        else if (lat < -16.0) return "K"
        else if (lat < -8.0) return "L"
        else if (lat < 0.0) return "M"
        else if (lat < 8.0) return "N"
        else if (lat < 16.0) return "P"
        else if (lat < 24.0) return "Q"
        else if (lat < 32.0) return "R"
        else if (lat < 40.0) return "S"
        else if (lat < 48.0) return "T"
        else if (lat < 56.0) return "U"
        else if (lat < 64.0) return "V"
        else if (lat < 72.0) return "W"
        else return "X"
    }

    /** Determines a UTM zone number to a given longitude.
     *
     * @param lon   the longitude in degrees
     * **/
    fun zoneNumberOf(lon: Double, lat: Double): Int {
        // Check first lon for special cases
        val bandLetter = bandLetterOf(lat)
        // Southwestern Norway: band V between 3 and 12 degrees east belongs to zone 32.
        if ("V" == bandLetter) {
            if (lon > 3.0 && lon <= 12.0) {
                return 32
            }
            // else use the regular zone computation
        } else if ("X" == bandLetter) {
            // Svalbard: band X uses only zones 31, 33, 35 and 37; checks run in order, so the
            // first matching range wins.
            if (lon > 0.0 && lon <= 9.0) return 31
            if (lon > 9.0 && lon <= 21.0) return 33
            if (lon > 21.0 && lon <= 33.0) return 35
            if (lon > 31.0 && lon <= 42.0) return 37
        }
        val zoneNumber: Double
        if (lon < 0.0) {
            // The zone number, e.g. lon -75 gives 105 / 6 + 1 = 18.5,
            // so zone 18, and lon 10 gives 10 / 6 + 31 = 32.67, so zone 32.
            zoneNumber = (lon + 180) / 6 + 1
        } else {
            zoneNumber = lon / 6 + 31
        }
        // Only lon = 180 reaches 61, which wraps to zone 1.
        return (if (zoneNumber.toInt() > 60) zoneNumber - 60 else zoneNumber).toInt()
    }

    /**
     * E.g. zone 32 in the north gives "+proj=utm +zone=32 +ellps=WGS84 +datum=WGS84 +units=m
     * +no_defs"; "+south" adds the 10,000,000 m false northing.
     */
    fun buildProjString(zone: Int, south: Boolean): String = buildString {
        append("+proj=utm +zone=")
        append(zone.toString())
        append(" ")
        if (south) {
            append("+south ")
        }
        append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs")
    }

    /** Returns the geographical area for a UTM zone: 1=north,2=east,3=south,4=west.
     * @param lon   longitude in degrees
     * @param lat   latitude in degrees
     * @param reuseBBox use this bounding box to store the return value.
     * */
    fun computeBBox(lon: Double, lat: Double, reuseBBox: BoundingBox) {
        val calculatedZone = zoneNumberOf(lon, lat)
        val calculatedLatZone = bandLetterOf(lat)

        bboxOfZone(calculatedZone, calculatedLatZone, reuseBBox)
    }

    private fun bboxOfZone(zone: Int, band: String, reuseBBox: BoundingBox?) {
        var bBox = reuseBBox
        bBox = bBox ?: BoundingBox()
        zoneBounds(band, scratch)
        val west = zoneWestEdge(zone, band)
        val east = zoneWestEdge(zone + 1, band)
        // BoundingBox.set takes north, east, south, west; scratch holds south in [0] and north in
        // [1] from zoneBounds.
        bBox.set(scratch[1], east, scratch[0], west)
    }

    fun toLatLon(coord: CoordinateBase, latLon: GeoPoint) {
        // The hemisphere is derived from the band letter, not from the sign of the northing.
        val spec = buildProjString(coord.zone(), hemisphereOf(coord.band()) == "S")
        transformToLatLon(spec, coord.easting(), coord.northing(), latLon)
    }

    fun parseUtm(utms: String, latLon: GeoPoint) {
        val utmPattern = pattern
        val matcher = utmPattern.matcher(utms)
        // matches() requires the whole string to fit, e.g. "32U 500000 5400000" or "32U500000
        // 5400000"; anything else throws IllegalArgumentException.
        if (matcher.matches() && matcher.groupCount() >= 4) {
            val zone = matcher.group(1).toInt()
            val latZ = matcher.group(2)
            val east = matcher.group(3).toDouble()
            val north = matcher.group(4).toDouble()
            val projString = buildProjString(zone, hemisphereOf(latZ) == "S")
            transformToLatLon(projString, east, north, latLon)
        } else {
            throw IllegalArgumentException("Wrong format: $utms")
        }
    }

    fun projectFromWgs84(toSpec: String, x: Double, y: Double, reuse: DoubleArray) {
        // The WGS84-to-target transform is created only when the spec changes.
        if (targetSpec == null || targetSpec != toSpec) {
            targetCrs = createCrs(toSpec)
            wgsToTarget = transformFactory.createTransform(wgs84, targetCrs)
            targetSpec = toSpec
        }
        inputCoord.x = x
        inputCoord.y = y
        wgsToTarget!!.transform(inputCoord, outputCoord)
        reuse[0] = outputCoord.x
        reuse[1] = outputCoord.y
    }

    companion object {
        /** The boundaries of the latitude bands in degrees from south to north; band i spans entries i and i + 1.  */
        val latitudeBands = doubleArrayOf(
                -80.0, -72.0, -64.0, -56.0, -48.0, -40.0, -32.0, -24.0, -16.0, -8.0,
                0.0, 8.0, 16.0, 24.0, 32.0, 40.0, 48.0, 56.0, 64.0, 72.0, 84.0
        )
        val bandLetters = arrayOf("C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X")
        private val pattern: Pattern by lazy { Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})") }
    }
}
