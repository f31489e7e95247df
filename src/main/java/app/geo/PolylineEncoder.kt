package app.geo

import sensors.GeoPoint
import sensors.GeoPoint3

/**
 * The encoded polyline format: each latitude and longitude rounded to 1e-5 degrees, stored as the
 * difference to the previous point in 5-bit chunks, each chunk written as a character from 63 on.
 */
class PolylineEncoder {

    fun encode(points: List<GeoPoint3>): String {
        val sb = StringBuilder()
        var lastLat = 0L
        var lastLon = 0L
        for (p in points) {
            val lat = Math.round(p.latitude * 1e5)
            val lon = Math.round(p.longitude * 1e5)
            encodeValue(lat - lastLat, sb)
            encodeValue(lon - lastLon, sb)
            lastLat = lat
            lastLon = lon
        }
        return sb.toString()
    }

    fun decode(encoded: String): List<GeoPoint> {
        val points = ArrayList<GeoPoint>()
        var index = 0
        var lat = 0L
        var lon = 0L
        while (index < encoded.length) {
            val dLat = decodeValue(encoded, index)
            index = dLat.second
            val dLon = decodeValue(encoded, index)
            index = dLon.second
            lat += dLat.first
            lon += dLon.first
            points.add(GeoPoint(lat / 1e5, lon / 1e5))
        }
        return points
    }

    private fun encodeValue(value: Long, sb: StringBuilder) {
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) {
            sb.append(((0x20L or (v and 0x1f)) + 63).toInt().toChar())
            v = v shr 5
        }
        sb.append((v + 63).toInt().toChar())
    }

    /** The value starting at [start] and the index after it. */
    private fun decodeValue(s: String, start: Int): Pair<Long, Int> {
        var i = start
        var result = 0L
        var shift = 0
        var b: Int
        do {
            if (i >= s.length) throw IllegalArgumentException("truncated polyline")
            b = s[i++].code - 63
            result = result or ((b and 0x1f).toLong() shl shift)
            shift += 5
        } while (b >= 0x20)
        return Pair(if (result and 1L != 0L) (result shr 1).inv() else result shr 1, i)
    }
}
