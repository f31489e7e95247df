package app.geo

/**
 * Where the tile at x/y and zoom is found (a path or URL).
 */
interface TileSourceInfo {

    fun getTileUrl(x: Long, y: Long, zoom: Int): String
}
