package app.geo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordSystemLibrary
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.StringIds2
import filter.ProviderFilter
import request.RequestConfig
import theme.CommonStrings

/**
 * Holds the five built-in coordinate types and one Proj4 type per SRID reported by the registry.
 * Constructing it also configures the registry's request handler.
 */
class TrackInfo(activity: Activity) {

    /** The built-in coordinate types */
    val coordTypes: List<TrackOverlay>

    /** Proj4 coordinate types, one for each SRID */
    val proj4Types = ArrayList<TrackOverlay>()

    private val formatCache = HashMap<TrackOverlay, Any?>()

    private val coordSystem: CoordSystemLibrary

    private fun createFormat(
        context: Context,
        coordType: TrackOverlay,
        srcType: TrackOverlay?
    ): CoordinateFormatter? {
        // Without a source type or its SRID, the lat/lon formats get "epsg:4326".
        // formatCoordinates always passes null here, so that is what they get there.
        val eps = srcType?.srid?.let {
            AppStorageHelper.toEpsgString(it)
        } ?: "epsg:4326"

        return when (coordType.type) {
            TrackOverlay.CoordType.LatLon -> CoordFormatFactory.DecimalDegreesFormat(context, eps)
            TrackOverlay.CoordType.LatLonDegMin -> CoordFormatFactory.DegMinFormat(context, eps)
            TrackOverlay.CoordType.LatLonDegMinSec -> CoordFormatFactory.DegMinSecFormat(
                context,
                eps
            )

            TrackOverlay.CoordType.MGRS -> CoordFormatFactory.MgrsFormat()
            TrackOverlay.CoordType.UTM -> CoordFormatFactory.UtmFormat()
            // Proj4 formats use the type's own srid and ignore eps. MGRS and UTM use neither.
            TrackOverlay.CoordType.Proj4 -> CoordFormatFactory.ProjectedMetersFormat(
                context,
                coordType.srid
            )

            else -> null
        }
    }


    /**
     * Get the default coordinate type from the given preference. If the format preference is
     * 'utm', 'mgrs' or 'nztm', the matching type is returned immediately. Otherwise, if the
     * preference 'pref_def_coord_ref' is set to "epsg:4326", the format preference selects
     * one of the following Lat/Lon types:
     *
     * "pref_def_coords_latlon" for decimal degrees
     * "pref_def_coords_latlon.dm" for deg. decimal minutes
     * "pref_def_coords_latlon.dms" for deg. decimal sec.
     *
     * In any other case a Proj4 type is created if the reference preference names a known SRID.
     *
     * @see CoordFormatFactory.DecimalDegreesFormat
     * @see CoordFormatFactory.DegMinFormat
     * @see CoordFormatFactory.DegMinSecFormat
     * @see CoordFormatFactory.UtmFormat
     *
     * @param context the context.
     * @param prefs the preferences.
     * @return a CoordType or 'null' in case of an unknown preference-value.
     */
    private fun defaultCoordType(
        context: Context,
        prefs: SharedPreferences
    ): TrackOverlay? {
        val cf = prefs.getString(
            /* key */
            "pref_def_coord_format",
            /* default */
            "pref_def_coords_latlon"
        ) ?: "pref_def_coords_latlon"

        val cs = prefs.getString(
            /* key */
            "pref_def_coord_ref",
            /* default */
            "epsg:4326"
        ) ?: "epsg:4326"

        return resolveCoordType(context, cf, cs)
    }

    private fun resolveCoordType(context: Context, cf: String, cs: String): TrackOverlay? {
        // These formats win whatever the reference preference says. The nztm branch builds a fresh
        // Proj4 type with the fixed SRID 2193 and an empty label instead of reusing an entry from
        // proj4Types.
        when (cf) {
            "pref_def_coords_utm" -> return findCoordType(TrackOverlay.CoordType.UTM)
            "pref_def_coords_nztm" -> return TrackOverlay(TrackOverlay.CoordType.Proj4, "", false, 2193)
            "pref_def_coords_mgrs" -> return findCoordType(TrackOverlay.CoordType.MGRS)
        }

        // The lat/lon variants apply only under "epsg:4326". An unrecognised format with that
        // reference falls through to the Proj4 path below.
        if ("epsg:4326" == cs) {
            when (cf) {
                "pref_def_coords_latlon" -> return findCoordType(TrackOverlay.CoordType.LatLon)
                "pref_def_coords_latlon.dm" -> return findCoordType(TrackOverlay.CoordType.LatLonDegMin)
                "pref_def_coords_latlon.dms" -> return findCoordType(TrackOverlay.CoordType.LatLonDegMinSec)
            }
        }

        val cSystem = ActivityRegistry.get(context).getCoordSystemLibrary(context)
        val srid = AppStorageHelper.fromEpsgString(cs)
        // An SRID of -1 from the reference string gives null, so callers must handle a missing
        // default type.
        return if (srid != -1) {
            val prjName = cSystem.isLatLon(srid)
            TrackOverlay(TrackOverlay.CoordType.Proj4, "", prjName, srid)
        } else null
    }

    /**
     * Returns the unavailable string whenever createFormat yields no formatter.
     */
    fun formatCoordinates(ctx: Context, coordType: TrackOverlay, lat: Double, lon: Double): String {
        val f = createFormat(ctx, coordType, null)
        if (f != null) {
            return f.formatCoordinates(lat, lon)
        } else {
            if (formatCache.containsKey(coordType)) {
                val format = formatCache[coordType]
                androidx.compose.foundation.gestures.a_2.a(format)
            }
        }
        return ctx.getString(CommonStrings.formatUnavailable)
    }

    fun getDefaultCoordType(ctx: Context): TrackOverlay? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return defaultCoordType(ctx, prefs)
    }


    /**
     * Find the Coordtype for the specified type. Do not use for PROJ4 types.
     * @return Found coordtype or 'null' if none could be found or the type is 'Proj4'
     */
    fun findCoordType(type: TrackOverlay.CoordType): TrackOverlay? {
        // Each type occurs once in coordTypes and Proj4 never does, so Proj4 always gives null.
        return coordTypes.firstOrNull { it.type == type }
    }

    fun getProj4Label(ctx: Context, srid: Int): String {
        // A country id of 0 adds no suffix. Otherwise the label becomes "<label> (<country
        // name>)".
        val sb = StringBuilder(coordSystem.getLabel(ctx, srid))
        val country = coordSystem.getCountryId(srid)
        if (country != 0) {
            sb.append(" (")
            sb.append(coordSystem.getCountryName(country))
            sb.append(")")
        }

        return sb.toString()
    }

    init {

        val appContext = activity.applicationContext
        val lalot = TrackOverlay(
            /* type */
            TrackOverlay.CoordType.LatLon,
            /* label */
            appContext.getString(StringIds2.coordFormatLatLon),
            true
        )
        val lalodm = TrackOverlay(
            /* type */
            TrackOverlay.CoordType.LatLonDegMin,
            /* label */
            "DDD MMM.MM",
            true
        )
        val lalodms = TrackOverlay(
            /* type */
            TrackOverlay.CoordType.LatLonDegMinSec,
            /* label */
            activity.applicationContext.getString(StringIds2.coordFormatLatLonDms),
            true
        )
        val utmt = TrackOverlay(
            /* type */
            TrackOverlay.CoordType.UTM,
            /* label */
            "UTM (WGS84)",
            false
        )
        val mgrst = TrackOverlay(
            /* type */
            TrackOverlay.CoordType.MGRS,
            /* label */
            "MGRS/USNG (WGS84)",
            false
        )

        coordTypes =
            listOf(lalot, lalodm, lalodms, utmt, mgrst)

        val registry = ActivityRegistry.get(appContext)
        // Must be assigned before the loop below, because getProj4Label reads coordSystem.
        coordSystem = registry.getCoordSystemLibrary(appContext)

        // A null SRID list leaves proj4Types empty.
        registry.getProj4Srids()?.forEach { srid ->
            val label = this.getProj4Label(appContext, srid)
            proj4Types.add(TrackOverlay(TrackOverlay.CoordType.Proj4, label, false, srid))

        }

        // Every construction reconfigures the shared handler with both requirements set to MUST
        // and the current licence state.
        val requestHandler = registry.getRequestHandler(appContext)
        val app = activity.application
        val requestConfig = ProviderFilter()
            .setPrimaryRequirement(RequestConfig.Requirement.MUST)
            .setSecondaryRequirement(RequestConfig.Requirement.MUST)
        requestConfig.setLicensed(AppStorageHelper.isLicensed(app))

        requestHandler.configure(requestConfig)

    }

}
