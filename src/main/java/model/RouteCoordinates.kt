package model

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Sunrise ("up") and sunset ("down") of the day at a location, as times of day in the device's
 * time zone (the sunrise equation with the sun 0.833° below the horizon). Polar day or night has
 * no sunrise or sunset: both show "--".
 */
class RouteCoordinates(location: Location, dayMillis: Long = System.currentTimeMillis()) {

    /** Sunrise and sunset in ms since 1970, or null when the sun does not rise or set. */
    val sunrise: Long?
    val sunset: Long?

    init {
        // Days since J2000 of the solar noon at the location's longitude.
        val julianDay = dayMillis / 86_400_000.0 + 2440587.5
        val n = floor(julianDay - 2451545.0 + 0.0008)
        val jStar = n - location.longitude / 360.0
        val m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360.0)
        val c = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val lambda = Math.toRadians((Math.toDegrees(m) + c + 180.0 + 102.9372) % 360.0)
        val jTransit = 2451545.0 + jStar + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda)
        val decl = asin(sin(lambda) * sin(Math.toRadians(23.4397)))
        val lat = Math.toRadians(location.latitude)
        val cosW = (sin(Math.toRadians(-0.833)) - sin(lat) * sin(decl)) / (cos(lat) * cos(decl))
        if (cosW < -1.0 || cosW > 1.0) {
            sunrise = null
            sunset = null
        } else {
            val w = Math.toDegrees(acos(cosW)) / 360.0
            sunrise = toMillis(jTransit - w)
            sunset = toMillis(jTransit + w)
        }
    }

    fun upText(): String = format(sunrise)

    fun downText(): String = format(sunset)

    private fun toMillis(julianDate: Double): Long = ((julianDate - 2440587.5) * 86_400_000.0).toLong()

    /** Rounded to the nearest minute. */
    private fun format(time: Long?): String =
        time?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((it + 30_000L) / 60_000L * 60_000L)) } ?: "--"
}
