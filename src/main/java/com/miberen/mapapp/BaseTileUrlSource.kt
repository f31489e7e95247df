/*
 * Turns tile coordinates into URL keys for several tile server schemes. Each subclass's buildKey
 * starts from getName, which is the base URL, appends the coordinates in its own layout, then adds
 * the optional suffix. The base class stores that suffix and returns it as getDescription.
 * getCount reports a minimum zoom: 0 from the base class and 1 for Bing.
 */
package com.miberen.mapapp

import java.util.Locale
import kotlin.math.pow

/**
 * Base class for URL tiles sources.
 *
 * @param baseUrl the base part of the URL without the tile coordinates
 */
abstract class BaseTileUrlSource protected constructor(private val baseUrl: String, private val description: String?) :
    TileSource {

    private var minZoom: Int = 0

    override fun getName(): String {
        return baseUrl
    }

    override fun getDescription(): String? {
        return description
    }

    override fun getPixelSize(index: Int): Int {
        return 0
    }

    override fun getCount(): Int {
        return minZoom
    }

    override fun getStatus(index: Int): Int {
        return 0
    }

    companion object UrlSourceHelper {
        /**
         * Address the special case of the base url with and without the trailing slash.
         *
         * @return a String ending with a trailing slash
         */
        private fun appendSlash(s: String): String {
            // Only OsmTileUrlSource passes its base URL through this, so for it both "t" and "t/"
            // give keys like "t/5/10/12". The other sources append coordinates straight after the
            // base URL.
            return if (!s.endsWith("/")) {
                StringBuilder(s).append("/").toString()
            } else s
        }
    }

    /**
     * Bing tile source.
     *
     * @param suffix a tile suffix
     * @param withMarket whether the market of Locale.getDefault() is appended
     */
    class BingTileUrlSource(baseUrl: String, suffix: String?, withMarket: Boolean) :
            BaseTileUrlSource(baseUrl, suffix) {

        private val minZoom: Int = 1
        private val sourceType: String = "bing"

        private val marketSuffix : String?

        init {
            // marketSuffix joins the suffix with a locale market parameter, using "?" when there
            // is no suffix and "&" otherwise. With suffix null and locale en_US it is
            // "?mkt=en-US". With neither a suffix nor a market it stays null.
            val str = StringBuilder()
            if (suffix != null) {
                str.append(suffix)
            }
            if (withMarket) {
                val locale = Locale.getDefault()
                str.append(if (suffix == null) "?" else "&")
                str.append("mkt=").append(locale.language).append("-").append(locale.country)
            }
            marketSuffix = if (str.isNotEmpty()) str.toString() else null
        }

        override fun getSourceType(): String {
            return sourceType
        }

        override fun getCount(): Int {
            return minZoom
        }

        override fun buildKey(tileX: Long, tileY: Long, zoom: Int): String {
            val quadKey = toQuadKey(tileX, tileY, zoom)
            val str = StringBuilder()
            // The key is the base URL, then the quad key, then marketSuffix if there is one.
            str.append(getName()).append(quadKey)
            if (marketSuffix != null) {
                str.append(marketSuffix)
            }
            return str.toString()
        }

        /**
         * Bing specific Quad key
         *
         * @param tileX the tile's x position
         * @param tileY the tile's y position
         * @param zoom the zoom level
         * @return bing specific Quad key
         */
        private fun toQuadKey(tileX: Long, tileY: Long, zoom: Int): String {
            val sb = StringBuilder()
            // Walks the bits from the highest zoom level down, producing one digit per level: the
            // x bit adds 1 and the y bit adds 2. For zoom 3, x 3 (011) and y 5 (101), the digits
            // are 2, 1, 3, giving "213". Zoom 0 gives an empty quad key.
            for (i in zoom downTo 1) {
                val bit = 1L shl (i - 1)
                var digit = if (tileX and bit != 0L) '1'.code else '0'.code
                if (tileY and bit != 0L) {
                    digit += 2
                }
                sb.append(digit.toChar())
            }
            return sb.toString()
        }
    }

    /**
     * Google tile source.
     */
    class GoogleTileUrlSource(baseUrl: String, suffix: String?) : BaseTileUrlSource(baseUrl, suffix) {

        override fun getSourceType(): String {
            return "google"
        }

        override fun buildKey(tileX: Long, tileY: Long, zoom: Int): String {
            val sb = StringBuilder()
            // The query parameters follow the base URL with no separator added, so the base URL
            // has to carry its own "?" or "&".
            sb.append(getName())
            .append("x=$tileX")
            .append("&y=$tileY")
            .append("&z=$zoom")
            if (getDescription() != null) {
                sb.append(getDescription())
            }
            return sb.toString()
        }
    }

    /**
     * OSM tile source.
     */
    class OsmTileUrlSource(baseUrl: String, suffix: String?) :
            BaseTileUrlSource(appendSlash(baseUrl), suffix) {

        private val sourceType: String = "osm"

        override fun getSourceType(): String {
            return sourceType
        }

        override fun buildKey(tileX: Long, tileY: Long, zoom: Int): String {
            val sb = StringBuilder(getName())
            .append(zoom)
            .append("/")
            .append(tileX)
            .append("/")
            .append(tileY)
            if (getDescription() != null) {
                sb.append(getDescription())
            }
            return sb.toString()
        }
    }

    /**
     * TMS tile source.
     * Same as osm with (2^zoom -tileY -1).
     */
    class TmsTileUrlSource(baseUrl: String, suffix: String?) : BaseTileUrlSource(baseUrl, suffix) {

        /**
         * The inner OSM source gets the same base URL and suffix, so TMS keys get OSM's trailing
         * slash, its zoom/x/y layout and the suffix.
         */
        private val osmSource: OsmTileUrlSource = OsmTileUrlSource(baseUrl, suffix)

        override fun getSourceType(): String {
            return "tms"
        }

        override fun buildKey(tileX: Long, tileY: Long, zoom: Int): String {
            // TMS counts rows from the bottom. At zoom 3 there are 8 rows, so tileY 1 becomes 8 -
            // 1 - 1 = 6.
            val tmsY = 2.0.pow(zoom.toDouble()) - tileY - 1
            return osmSource.buildKey(tileX, tmsY.toLong(), zoom)
        }
    }

    /**
     * Tile source with zoom/y/x URL paths.
     */
    class ZyxTileUrlSource(baseUrl: String, suffix: String?) : BaseTileUrlSource(baseUrl, suffix) {

        override fun getSourceType(): String {
            return "zyx"
        }

        override fun buildKey(tileX: Long, tileY: Long, zoom: Int): String {
            // Uses the OSM layout with x and y swapped, but without appendSlash, so the base URL
            // must already end in a slash for the zoom to be separated from it.
            val sb = StringBuilder(getName())
            .append(zoom)
            .append("/")
            .append(tileY)
            .append("/")
            .append(tileX)
            if (getDescription() != null) {
                sb.append(getDescription())
            }
            return sb.toString()
        }
    }

}
