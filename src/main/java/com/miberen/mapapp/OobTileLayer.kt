package com.miberen.mapapp

import android.content.Context
import sensors.BoundingBox

/**
 * Base tile layer that has no tile URLs and needs no download.
 *
 * @param oobTileAssetName name of the OOB tile image asset
 */
abstract class OobTileLayer protected constructor(oobTileAssetName: String = "tile_oob_256.png") :
    CachedTileLayer(oobTileAssetName) {

    /**
     * Returned by createBbox and replaced whenever onBboxChanged reports a new box.
     */
    private var bounds: BoundingBox

    protected var defaultBounds: BoundingBox? = null

    private var bboxReported = false

    init {
        setUninitialized(true)
        isLocalOnly = false
        // defaultBounds was set to null just above and cannot have been assigned by a subclass
        // yet. So bounds starts as BoundingBox.createDefault(); createBbox checks defaultBounds later.
        bounds = defaultBounds ?: BoundingBox.createDefault()
    }

    override fun onBboxChanged(bbox: BoundingBox) {
        bounds = bbox
        bboxReported = true
    }

    /**
     * A null URL and a null tile key mean nothing is fetched or keyed for this layer.
     */
    override fun getBaseTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return null
    }

    /**
     * Reports success at once without calling the callback.
     */
    override fun startDownload(ctx: Context, callback: TiledMapLayer.LoadListener): Boolean {
        /* no download required */
        return true
    }

    override fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? {
        return null
    }

    override fun createBbox(): BoundingBox {
        return if (bboxReported) bounds else defaultBounds ?: bounds
    }

    /**
     * Init config of an OOB tile layer.
     *
     * @param bbox the [BoundingBox]
     * @param label a human readable label for this tile layer
     * @param minZoom the minimum zoom level
     * @param maxZoom the maximum zoom level
     * @param tileSize the tile size in pixels, 256 by default
     */
    class OobTileInfo(
        val cacheKey: String?,
        private val bbox: BoundingBox,
        label: String,
        imageExtension: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int = 256,
        private val suffix: String? = null,
    ) :
            TiledMapLayer.InitConfig(
                "",
                label,
                null,
                imageExtension,
                minZoom,
                maxZoom,
                tileSize,
                false,
                false,
            )
}
