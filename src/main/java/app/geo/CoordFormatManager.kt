package app.geo

import android.content.Context
import com.miberen.mapapp.CoordSystemLibrary
import com.miberen.mapapp.R
import util.CoordTypeInfo

/**
 * The coordinate formats coordinates can be entered in, labelled as the settings name them
 * (coord_format_names): degrees, degrees/minutes, degrees/minutes/seconds on WGS84 (srid 4326),
 * then UTM and MGRS.
 */
class CoordFormatManager(ctx: Context) {

    private val types: List<CoordTypeInfo>

    init {
        val names = ctx.resources.getStringArray(R.array.coord_format_names)
        val kinds = listOf(
            CoordTypeInfo.Type.LatLon, CoordTypeInfo.Type.LatLonDegMin, CoordTypeInfo.Type.LatLonDegMinSec,
            CoordTypeInfo.Type.UTM, CoordTypeInfo.Type.MGRS
        )
        types = kinds.mapIndexed { i, type ->
            val latLon = type.index <= CoordTypeInfo.Type.LatLonDegMinSec.index
            CoordTypeInfo(type, names.getOrElse(i) { type.name }, latLon, if (latLon) 4326 else -1)
        }
    }

    /** The formats, in [CoordTypeInfo.Type.index] order. */
    fun getCoordTypes(): List<CoordTypeInfo> = types

    /** The format of the kind, null for kinds not listed (Proj4, Generic, Plugin). */
    fun getCoordTypeInfo(type: CoordTypeInfo.Type): CoordTypeInfo? = types.firstOrNull { it.type == type }

    /** The register's name of the system with its code, e.g. "WGS 84 (EPSG:4326)"; "EPSG:srid" when it has none. */
    fun getRefSystemName(ctx: Context, srid: Int): String {
        val name = CoordSystemLibrary.getInstance().coordSystemName(ctx, srid)
        return if (name == null) "EPSG:$srid" else "$name (EPSG:$srid)"
    }
}
