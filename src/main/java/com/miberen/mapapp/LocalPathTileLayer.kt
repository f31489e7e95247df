package com.miberen.mapapp

import android.content.Context
import app.geo.LocalPathBuilder
import app.geo.LocalTileSource
import java.io.File

/**
 * A layer that handles tiles from a user given local path.
 *
 */
class LocalPathTileLayer : TiledMapLayer() {

    private lateinit var localPathBuilder: LocalPathBuilder
    private var ready: Boolean = false
    private var enabled: Boolean = true

    /**
     * Tiles come from disk only, so there is no base URL; the layer stays uninitialized until
     * initLayer finds a cache path.
     */
    init {
        baseUrl = null
        tileSize = 256
        uninitialized = true
    }

    private fun getLocalTilePath(tileX: Long, tileY: Long, zoom: Int): String {
        return localPathBuilder.buildPath(tileX, tileY, zoom)
    }

    override fun getBaseTileUrl(tileX: Long, tileY: Long, zoom: Int): String? = null

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String = getLocalTilePath(tileX, tileY, zoom)

    override fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? = null

    override fun isOnline(): Boolean = ready

    override fun initLayer(ctx: Context, initConfig: InitConfig, resultHolder: TileResultHolder?) {
        super.initLayer(ctx, initConfig, resultHolder)

        // Returning here leaves localPathBuilder unset, so tile paths must not be requested before
        // initLayer succeeds.
        val cachePath = initConfig.localCacheName ?: run {
            resultHolder?.setError("An error occurred", "The path to the cache is not set!")
            return
        }

        val f = File(cachePath)
        // A missing directory is reported through resultHolder, but setup still continues.
        if (!f.exists()) {
            resultHolder?.setError("An error occurred", "The given dir ${f.absolutePath} does not exist!")
        }

        this.mapName = cachePath
        this.localOnly = true
        this.tiledOverlay = false

        val sb = StringBuilder(cachePath)
        // Ensures a trailing separator so tile paths can be appended: "/maps" becomes "/maps/",
        // while "/maps/" or "C:\maps\" stay unchanged.
        if (!cachePath.endsWith("\\") && !cachePath.endsWith("/")) {
            sb.append("/")
        }

        localPathBuilder = LocalTileSource.DefaultTileSource(sb.toString(), initConfig.imageExtension)

        uninitialized = false
    }

    override fun isEnabled(): Boolean = enabled

    override fun createTileLoader(tile: CachedTile): TileOverlayBase {
        // Uses the same path as getTileUrl, so loaded tiles and reported URLs always match.
        val tmpFile = File(getLocalTilePath(tile.tileX, tile.tileY, tile.zoom))
        return FileTileOverlay(tile, tmpFile)
    }
}
