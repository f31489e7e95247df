package com.miberen.mapapp

import android.content.Context
import app.geo.FileUtils
import java.io.File

/**
 * Resolve a tile that can be cached.
 *
 */
class CachedTile(
    val tiledMapLayer: TiledMapLayer,
    val tileX: Long,
    val tileY: Long,
    val zoom: Int
) : Tile {

    private var projectedX: Long = 0
    private var projectedY: Long = 0

    init {
        // tilesPerDim is 2^zoom, so zoom 3 gives 8 tiles per axis. This block must stay above the
        // tileId and relativePath initializers, because initializers run in declaration order and
        // would otherwise read 0/0.
        val tilesPerDim = Math.pow(2.0, zoom.toDouble()).toInt()

        projectedX = TileMath.wrap(tileX, tilesPerDim)
        projectedY = TileMath.wrap(tileY, tilesPerDim)
    }

    override val tileId: String? = tiledMapLayer.getTileUrl(projectedX, projectedY, zoom)
    val relativePath: String? = tiledMapLayer.getTileKey(projectedX, projectedY, zoom)
    private var tiledOverlay: Boolean = tiledMapLayer.isTiledOverlay

    /**
     * If outdated, it needs a new tile.
     *
     * @param ctx Context
     * @param fRoot teh root folder where the file resides.
     * @return `true` if we should request a new tile.
     */
    fun needsRefresh(ctx: Context, fRoot: File): Boolean {
        // Without a key no cached file can be looked up, so a new tile is requested.
        if (relativePath == null) return true

        val f = findExistingFile(fRoot)
        return if (f == null || !f.exists()) true
        else !tiledMapLayer.acceptsFile(ctx, f)
    }

    /**
     * Finds an existing file for this tile.
     *
     * @param fRoot The root folder relative to this tile should be resolved.
     * @return The file it exists already, `null` otherwise.
     */
    fun findExistingFile(fRoot: File): File? {
        val f = resolveFile(fRoot)
        return if (f == null || !f.exists()) null else f

    }

    private var cachedFile: File? = null

    /**
     * Resolves the file - or at least the file path of this tile. Will not check for existance!
     *
     * @param fRoot The root folder relative to this tile should be resolved.
     * @return The file which represents this tile.
     */
    fun resolveFile(fRoot: File): File? {
        if (relativePath == null) return null

        // The path is resolved only once. Later calls return it even if a different fRoot is
        // passed.
        if (cachedFile == null) {
            cachedFile = FileUtils.getChildFile(fRoot, relativePath, true)
        }
        return cachedFile
    }

    /** If the "enabled" flag on the layer is set, cacheKey is `null`. */
    private var cachedKey: String? = null

    override val cacheKey: String?
        get() {
            // While the layer is enabled the key is always null. Otherwise it is built once from
            // the base URL and reused.
            return if (tiledMapLayer.isEnabled) {
                null
            } else {
                if (cachedKey == null) {
                    cachedKey = tiledMapLayer.getBaseTileUrl(projectedX, projectedY, zoom)
                }
                cachedKey
            }
        }

    override fun toString(): String {
        return "$tileX / $tileY / $zoom"
    }

}
