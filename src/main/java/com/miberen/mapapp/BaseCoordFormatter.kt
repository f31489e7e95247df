package com.miberen.mapapp

import android.content.Context
import android.location.Location
import sensors.BoundingBox
import sensors.GeoPoint3

/** The formats [CoordFormatFactory] makes are used under this name. */
typealias CoordFormat = BaseCoordFormatter

/**
 * A coordinate format: turns a latitude/longitude pair into text of one system. Subclasses give
 * the system's name and [formatCoords], which takes the latitude as x and the longitude as y.
 */
abstract class BaseCoordFormatter : CoordinateFormatter {

    abstract fun getName(ctx: Context): String

    abstract fun formatCoords(x: Double, y: Double, pairSeparator: String): String

    override fun formatCoordinates(lat: Double, lon: Double, delim: String?): String = formatCoords(lat, lon, delim ?: DEFAULT_SEPARATOR)

    override fun formatCoordinatesWithType(ctx: Context, lat: Double, lon: Double, delim: String?): String =
        getName(ctx) + ": " + formatCoordinates(lat, lon, delim)

    override fun formatLocation(l: Location?, formatNullLocationDefaultValue: String?): String? =
        if (l == null) formatNullLocationDefaultValue else formatCoords(l.latitude, l.longitude, DEFAULT_SEPARATOR)

    override fun formatLocationWithType(ctx: Context, l: Location?, formatNullLocationDefaultValue: String?): String? =
        if (l == null) formatNullLocationDefaultValue else getName(ctx) + ": " + formatLocation(l)

    override fun formatPlace(pos: GeoPoint3, delim: String?): String = formatCoordinates(pos.latitude, pos.longitude, delim)

    override fun formatPlaceWithType(ctx: Context, pos: GeoPoint3, delim: String?): String =
        getName(ctx) + ": " + formatPlace(pos, delim)

    override fun getUnitLabel(ctx: Context): String = getName(ctx)

    /** The north-west and the south-east corner. */
    override fun formatBounds(boundingBox: BoundingBox, delim: String?): String {
        val d = delim ?: DEFAULT_SEPARATOR
        return formatCoords(boundingBox.north, boundingBox.west, d) + d + formatCoords(boundingBox.south, boundingBox.east, d)
    }

    fun formatLocation(loc: Location): String = formatCoords(loc.latitude, loc.longitude, DEFAULT_SEPARATOR)

    fun format(loc: Location): String = formatLocation(loc)

    fun format(pos: GeoPoint3, delim: String): String = formatCoords(pos.latitude, pos.longitude, delim)

    fun format(pos: GeoPoint3): String = formatPlace(pos)

    fun formatPlace(pos: GeoPoint3): String = formatPlace(pos, DEFAULT_SEPARATOR)

    fun formatLatLon(lat: Double, lon: Double): String = formatCoords(lat, lon, DEFAULT_SEPARATOR)

    /** The position with the format's name before it. */
    fun formatDefault(ctx: Context, pos: GeoPoint3): String = formatPlaceWithType(ctx, pos, DEFAULT_SEPARATOR)

    fun formatPlaceWithType(ctx: Context, pos: GeoPoint3): String = formatPlaceWithType(ctx, pos, DEFAULT_SEPARATOR)

    /** The location with the format's name before it; null without a location. */
    fun formatLocationWithType(ctx: Context, l: Location?): String? = formatLocationWithType(ctx, l, null)

    companion object {
        const val DEFAULT_SEPARATOR = ", "
    }
}
