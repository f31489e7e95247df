/*
 * Tile layer that reads 256-pixel tiles from a directory on the device instead of a server. It
 * stays uninitialized until initialize receives a cache path from the config. initialize then
 * builds a LocalTileSource rooted at that path with a trailing slash. Tile URLs and tile loaders
 * both resolve to file paths from that source.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.LocalTileSource
import java.io.File

/**
 * A layer that handles tiles from a user given local path.
 *
 */
class LocalPathTileLayer : TiledMapLayer() {

    /**
     * Assigned only in initialize; tile lookups before a successful initialize throw.
     */
    private lateinit var localPathBuilder: LocalTileSource
    /**
     * Returned by isOnline.
     */
    private var ready: Boolean = false
    private var enabled: Boolean = true

    init {
        baseUrl = null
        tileSize = 256
        // Cleared only at the end of initialize, after the tile source exists.
        setUninitialized(true)
    }

    private fun getLocalTilePath(tileX: Long, tileY: Long, zoom: Int): String {
        return localPathBuilder.getTileUrl(tileX, tileY, zoom)
    }

    /**
     * There is no base URL or tile key; tiles are found only by file path.
     */
    override fun getBaseTileUrl(tileX: Long, tileY: Long, zoom: Int): String? = null

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String = getLocalTilePath(tileX, tileY, zoom)

    override fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? = null

    override val isOnline: Boolean get() = ready

    override fun initialize(ctx: Context, initConfig: InitConfig, resultHolder: TileResultHolder?) {
        super.initialize(ctx, initConfig, resultHolder)

        // Without localCacheName the layer stays uninitialized and localPathBuilder stays unset.
        val cachePath = initConfig.localCacheName ?: run {
            resultHolder?.addError("An error occurred", "The path to the cache is not set!")
            return
        }

        val f = File(cachePath)
        // A missing directory only adds an error to resultHolder, and setup carries on.
        if (!f.exists()) {
            resultHolder?.addError("An error occurred", "The given dir ${f.absolutePath} does not exist!")
        }

        this.mapName = cachePath
        this.isLocalOnly = true
        this.isTiledOverlay = false

        val sb = StringBuilder(cachePath)
        // "/sdcard/tiles" becomes "/sdcard/tiles/", while paths already ending in / or \ are left
        // alone.
        if (!cachePath.endsWith("\\") && !cachePath.endsWith("/")) {
            sb.append("/")
        }

        localPathBuilder = LocalTileSource.DefaultTileSource(sb.toString(), initConfig.imageExtension)

        setUninitialized(false)
    }

    override var isEnabled: Boolean
        get() = enabled
        set(value) { enabled = value }

    override fun createTileLoader(tile: CachedTile): TileOverlayBase {
        // Reads the same file path that getTileUrl returns.
        return FileTileOverlay(tile, File(getLocalTilePath(tile.tileX, tile.tileY, tile.zoom)))
    }
}
