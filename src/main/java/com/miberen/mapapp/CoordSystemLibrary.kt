package com.miberen.mapapp

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * The coordinate reference systems of the EPSG register (as proj4j carries it), by srid, and
 * transforms between WGS84 (srid 4326) and them. Instances keep scratch coordinates, so calls
 * must not overlap.
 */
class CoordSystemLibrary private constructor() {

    private val crsFactory = CRSFactory()
    private val transformFactory = CoordinateTransformFactory()
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromName("EPSG:4326")
    private val systems = HashMap<Int, CoordinateReferenceSystem?>()
    private val forward = HashMap<Int, CoordinateTransform>()
    private val inverse = HashMap<Int, CoordinateTransform>()
    private val input = ProjCoordinate()
    private val output = ProjCoordinate()

    /** The names the register gives its systems, e.g. 2193 to "NZGD2000 / New Zealand Transverse Mercator 2000". */
    private val names: Map<Int, String> by lazy { readNames() }

    @Synchronized
    private fun crs(srid: Int): CoordinateReferenceSystem? = systems.getOrPut(srid) {
        try {
            crsFactory.createFromName("EPSG:$srid")
        } catch (e: Exception) {
            null
        }
    }

    fun isSupported(srid: Int): Boolean = srid == -1 || crs(srid) != null

    /**
     * WGS84 latitude/longitude into the system: out[0] gets y (northing), out[1] x (easting).
     */
    fun transform(srid: Int, lat: Double, lon: Double, out: DoubleArray) = transform(srid, lon, lat, out, false, true)

    /**
     * Transforms x/y (longitude/latitude for WGS84, easting/northing for the system) from WGS84
     * into the system, or back with inverse. out[0] gets x and out[1] y, or the other way round
     * with swapOutput. Throws IllegalArgumentException for an unknown srid.
     */
    @Synchronized
    fun transform(srid: Int, x: Double, y: Double, out: DoubleArray, inverse: Boolean, swapOutput: Boolean) {
        val target = crs(srid) ?: throw IllegalArgumentException("unknown coordinate system $srid")
        val t = if (inverse) {
            this.inverse.getOrPut(srid) { transformFactory.createTransform(target, wgs84) }
        } else {
            forward.getOrPut(srid) { transformFactory.createTransform(wgs84, target) }
        }
        input.x = x
        input.y = y
        t.transform(input, output)
        out[if (swapOutput) 1 else 0] = output.x
        out[if (swapOutput) 0 else 1] = output.y
    }

    fun datumName(srid: Int): String? = crs(srid)?.datum?.name

    fun ellipsoidName(srid: Int): String? = crs(srid)?.datum?.ellipsoid?.name

    fun projectionName(srid: Int): String? = crs(srid)?.projection?.name

    /** The register's name of the system, null when it has none. */
    fun coordSystemName(@Suppress("UNUSED_PARAMETER") ctx: Context, srid: Int): String? = names[srid]

    /** The register's name, else "EPSG:srid". */
    fun getLabel(ctx: Context, srid: Int): String = coordSystemName(ctx, srid) ?: "EPSG:$srid"

    private fun readNames(): Map<Int, String> {
        val map = HashMap<Int, String>()
        val stream = CRSFactory::class.java.getResourceAsStream("/nad/epsg") ?: return map
        BufferedReader(InputStreamReader(stream, Charsets.ISO_8859_1)).use { r ->
            var comment: String? = null
            while (true) {
                val line = r.readLine() ?: break
                if (line.startsWith("#")) {
                    comment = line.substring(1).trim()
                } else if (line.startsWith("<")) {
                    val end = line.indexOf('>')
                    val srid = if (end > 1) line.substring(1, end).toIntOrNull() else null
                    if (srid != null && !comment.isNullOrEmpty()) map[srid] = comment
                    comment = null
                }
            }
        }
        return map
    }

    /** Whether the system gives latitude/longitude (a geographic system) rather than projected metres. */
    fun isLatLonProjection(srid: Int): Boolean = crs(srid)?.projection is org.osgeo.proj4j.proj.LongLatProjection

    /** The system's proj4 parameters, e.g. "+proj=longlat +datum=WGS84 +no_defs"; null for an unknown srid. */
    fun getProj4Definition(srid: Int): String? = crs(srid)?.parameterString

    /** The EPSG code of a system the register holds (its srid), null for any other. */
    fun getEpsgCode(srid: Int): Int? = if (names.containsKey(srid)) srid else null

    companion object {
        @get:JvmName("sharedInstance")
        val instance: CoordSystemLibrary by lazy { CoordSystemLibrary() }

        @JvmStatic
        fun getInstance(): CoordSystemLibrary = instance
    }
}
