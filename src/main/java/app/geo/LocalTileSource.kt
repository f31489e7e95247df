/*
 * Builds a tile path as base/zoom/x/y plus extension, adding a trailing slash to the base when it
 * is missing; "tiles", 3, 4, 5, ".png" gives "tiles/3/4/5.png".
 */
package app.geo

abstract class LocalTileSource(localBasePath: String, imgFileExt: String) : TileSourceInfo {

    private val extension: String
    private val basePath: String

    init {
        extension = imgFileExt
        basePath = if (!localBasePath.endsWith("/")) "$localBasePath/" else localBasePath
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String = "$basePath$zoom/$x/$y$extension"

    /**
     * A null extension becomes empty.
     */
    class DefaultTileSource(localBasePath: String, imgFileExt: String?) : LocalTileSource(localBasePath, imgFileExt ?: "") {
    }
}
