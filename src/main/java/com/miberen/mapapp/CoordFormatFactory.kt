/*
 * Turns a coordinate pair into display text in the format and reference system chosen in
 * preferences. The factory reads two preference strings, a format key and an "epsg:" reference
 * string, and picks one formatter; MGRS, UTM and NZTM ignore the reference system. The
 * degree-based and metric formatters share AbstractProjectedFormat, which parses the srid once,
 * builds a label and, through setCoords, normalises each input pair and projects it when the srid
 * is neither -1 nor 4326. Each formatCoords call must run setCoords before reading xCoord and
 * yCoord, because those fields keep the previous call's values.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.geo.Angle
import app.geo.CoordinateFormatter
import app.geo.ErrorFormatter
import app.geo.MgrsConverter
import app.geo.UtmConverter
import sensors.BoundingBox
import theme.CommonStrings
import java.text.DecimalFormat
import kotlin.math.abs

object CoordFormatFactory {

    /**
     * Creates the coordinate format configured in the default shared preferences.
     */
    fun createFromDefaultPrefs(ctx: Context): CoordFormat {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The elvis fallback repeats the default because getString may still return null when null
        // was stored under the key.
        val coordsFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val refSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"

        return create(ctx, coordsFormat, refSystem)
    }

    /**
     * Returns a CoordFormat for the format stored in the given preferences.
     */
    fun createFromPrefs(ctx: Context, prefs: SharedPreferences): CoordFormat {
        val coordsFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val refSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return create(ctx, coordsFormat, refSystem)
    }

    /**
     * Format keys not matched below fall to ProjectedMetersFormat, as does any latlon key whose
     * srid the library rejects; for example "pref_def_coords_latlon.dm" with an unsupported srid
     * gives metres.
     */
    fun create(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordFormat {
        return when (prefValFormat) {
            "pref_def_coords_mgrs" -> MgrsFormat()
            "pref_def_coords_utm" -> UtmFormat()
            "pref_def_coords_nztm" -> NzTmFormat(ctx)
            else -> {
                val sridCandidate = AppStorageHelper.fromEpsgString(prefRefSystem)
                if (CoordSystemLibrary.instance.isSupported(sridCandidate)) {
                    when (prefValFormat) {
                        "pref_def_coords_latlon" -> DecimalDegreesFormat(ctx, prefRefSystem)
                        "pref_def_coords_latlon.dm" -> DegMinFormat(ctx, prefRefSystem)
                        "pref_def_coords_latlon.dms" -> DegMinSecFormat(ctx, prefRefSystem)
                        else -> {
                            ProjectedMetersFormat(ctx, prefRefSystem)
                        }
                    }
                } else {
                    ProjectedMetersFormat(ctx, prefRefSystem)
                }
            }
        }
    }


    abstract class AbstractProjectedFormat(ctx: Context, srid: Int) : BaseCoordFormatter() {

        /**
         * Reused output array for transform, so no array is allocated per call; its values are
         * copied into the coordinate fields right away.
         */
        private val coordBuffer = DoubleArray(2)
        val context: Context = ctx.applicationContext
        protected var xCoord = 0.0
            private set
        protected var yCoord = 0.0
            private set
        val srid: Int
        private val needsProjection: Boolean
        var projection: CoordSystemLibrary? = null
            private set
        var label: String

        init {
            this.srid = srid
            // With srid -1 or 4326, projection stays null and the label is "WGS84";
            // ProjectedMetersFormat then falls back to its metres label.
            this.needsProjection = srid != -1 && srid != 4326
            label = if (needsProjection) {
                projection = ActivityRegistry.getInstance(ctx).getCoordSystemLibrary(ctx)
                val sb = StringBuilder().apply {
                    projection?.apply {
                        datumName(this@AbstractProjectedFormat.srid)?.let { append(it) }
                        ellipsoidName(this@AbstractProjectedFormat.srid)?.let { ellName ->
                            if (isNotEmpty()) append("/")
                            append(ellName)
                        }
                        projectionName(this@AbstractProjectedFormat.srid)?.let { projName ->
                            var addTrailingBracket = false
                            // Brackets are added only if a datum or ellipsoid name came first:
                            // datum "D", ellipsoid "E" and projection "P" give "D/E (P)", while
                            // only "P" gives "P".
                            if (isNotEmpty()) {
                                append(" (")
                                addTrailingBracket = true
                            }
                            append(projName)
                            if (addTrailingBracket) append(")")
                        }
                    }
                }
                sb.toString()
            } else {
                "WGS84"
            }
        }

        /**
         * Parses the "epsg:" string into the srid used by the primary constructor.
         */
        protected constructor(ctx: Context, prefRefSystem: String) : this(
            ctx,
            AppStorageHelper.fromEpsgString(prefRefSystem)
        )

        override fun getName(ctx: Context): String {
            return label
        }

        protected fun setCoords(x: Double, y: Double) {
            // The first value is normalised as a latitude and the second as a longitude before any
            // projection.
            val xnw = CoordinateFormatter.normalizeLat(x)
            val ynw = CoordinateFormatter.normalizeLon(y)

            if (needsProjection) {
                projection!!.transform(srid, xnw, ynw, coordBuffer)
                // transform writes the projected pair into coordBuffer; element 0 becomes yCoord
                // and element 1 xCoord.
                yCoord = coordBuffer[0]
                xCoord = coordBuffer[1]
            } else {
                yCoord = ynw
                xCoord = xnw
            }
        }
    }

    /**
     * Decimal degrees, e.g. 40.2747° N
     */
    class DecimalDegreesFormat(ctx: Context, prefRefSystem: String) : AbstractProjectedFormat(ctx, prefRefSystem) {

        /**
         * Pattern keeps four to six fraction digits: 40.2747 gives "40.2747" and -12.5 gives
         * "12.5000" before the hemisphere letter.
         */
        private val decimalFormat: DecimalFormat = DecimalFormat("##0.0000##")

        private fun formatPair(context: Context, lat: Double, lng: Double, pairSeparator: String): String {
            return formatLat(lat) + pairSeparator + formatLon(lng)
        }

        private fun formatLat(lat: Double): String {
            return StringBuilder().apply {
                // The sign picks the hemisphere and abs drops it from the number, so -33.8688
                // becomes "33.8688° S".
                append(decimalFormat.format(abs(lat))).append('\u00B0').append(" ").append(if (lat >= 0) "N" else "S")
            }.toString()
        }

        private fun formatLon(lon: Double): String {
            return StringBuilder().apply {
                append(decimalFormat.format(abs(lon))).append('\u00B0').append(" ").append(if (lon > 0) "E" else "W")
            }.toString()
        }


        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            setCoords(x, y)
            return formatPair(context, xCoord, yCoord, pairSeparator)
        }

        companion object {
            const val PRECISION = 8
        }
    }

    /**
     * deg/min
     */
    class DegMinFormat(ctx: Context, prefRefSystem: String) : AbstractProjectedFormat(ctx, prefRefSystem) {

        private val angle = Angle(0.0)

        private fun formatDegMin(lon: Double, lat: Double, pairSeparator: String): String {
            // The single Angle is overwritten by the second setDegrees, so the first label must be
            // built into latLabel before it.
            angle.setDegrees(lon)
            val latLabel = angle.formatDegrees(Angle.AngleFormat.DEGMIN)
            angle.setDegrees(lat)

            return latLabel + pairSeparator + angle.format(Angle.AngleFormat.DEGMIN)
        }


        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            setCoords(x, y)
            return formatDegMin(xCoord, yCoord, pairSeparator)
        }
    }

    /**
     * DegMinSec
     */
    class DegMinSecFormat(ctx: Context, prefRefSystem: String) : AbstractProjectedFormat(ctx, prefRefSystem) {

        private val angle = Angle(0.0)

        private fun formatDegMinSec(lon: Double, lat: Double, pairSeparator: String): String {
            // Same reuse of one Angle as in DegMinFormat: the first value's text is captured
            // before the second setDegrees.
            angle.setDegrees(lon)
            val latLabel = angle.formatDegrees(Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH)
            angle.setDegrees(lat)

            return latLabel + pairSeparator + angle.format(Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH)
        }

        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            setCoords(x, y)
            return formatDegMinSec(xCoord, yCoord, pairSeparator)
        }
    }

    class ProjectedMetersFormat(ctx: Context, srid: Int) : AbstractProjectedFormat(ctx, srid) {
        /**
         * Keeps at most two fraction digits, so 512345.678 prints as "512345.68".
         */
        private val decimalFormat = DecimalFormat("##0.##")

        /**
         * Runs after the base init, so it replaces the datum label; when projection is null the
         * localised metres string is used.
         */
        init {
            var s = projection?.coordSystemName(ctx, srid)
            if (null == s) {
                s = ctx.getString(CommonStrings.meters)
            }
            label = s
        }


        constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppStorageHelper.fromEpsgString(prefRefSystem))

        override fun getName(ctx: Context): String {
            return label
        }


        /**
         * Any exception from normalising, projecting or formatting is turned into text by
         * ErrorFormatter instead of propagating.
         */
        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            try {
                setCoords(x, y)
                return StringBuilder().apply {
                    append(decimalFormat.format(yCoord)).append(pairSeparator).append(decimalFormat.format(xCoord))
                }.toString()
            } catch (e: Exception) {
                return ErrorFormatter.format(e)
            }
        }
    }

    /**
     * NZTM2000 format; coordinates outside (approx.) New Zealand's borders are rejected.
     */
    private class NzTmFormat(ctx: Context) : BaseCoordFormatter() {

        private val projection = ActivityRegistry.getInstance(ctx).getCoordSystemLibrary(ctx)
        private val decimalFormat = DecimalFormat("##0.##")
        private val coordBuffer = DoubleArray(2)

        /**
         * The second box covers the part of the region with negative longitudes beyond the
         * antimeridian.
         */
        private fun isInNzBounds(x: Double, y: Double): Boolean {
            return (nzBounds.contains(x, y)
                    || antimeridianBounds.contains(x, y))
        }
        override fun getName(ctx: Context): String {
            return "NZTM2000"
        }

        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            if (isInNzBounds(x, y)) {
                // The pair is passed to transform as y then x, after the bounds check; output
                // element 0 is printed first.
                projection.transform(2193, y, x, coordBuffer, false, true)
                return StringBuilder().apply {
                    append(decimalFormat.format(coordBuffer[0])).append(pairSeparator)
                    append(decimalFormat.format(coordBuffer[1]))
                }.toString()
            }
            // Points outside both boxes are never transformed and get this fixed message.
            return "NZTM: Out of bounds"
        }

        companion object {
            // roughly New Zealand's borders
            private val nzBounds = BoundingBox(-8.0, 180.0, -53.0, 165.0)
            private val antimeridianBounds = BoundingBox(-8.0, -156.0, -53.0, -180.0)
        }
    }

    class MgrsFormat : BaseCoordFormatter() {
        private val converter = MgrsConverter()
        override fun getName(ctx: Context): String {
            return "MGRS"
        }

        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            // IllegalArgumentException is caught first so it yields the fixed range message; any
            // other exception goes through ErrorFormatter.
            return try {
                converter.formatMgrs(x, y)
            } catch (e: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (e: Exception) {
                ErrorFormatter.format(e)
            }
        }
    }

    class UtmFormat : BaseCoordFormatter() {
        private val converter = UtmConverter()
        override fun getName(ctx: Context): String {
            return "UTM"
        }

        override fun formatCoords(x: Double, y: Double, pairSeparator: String): String {
            // Same catch order as MgrsFormat: argument errors give the fixed bounds message,
            // others ErrorFormatter text.
            return try {
                converter.toUtmString(x, y)
            } catch (e: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (e: Exception) {
                ErrorFormatter.format(e)
            }
        }
    }
}
