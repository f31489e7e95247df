package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A built-in online layer. Its tile server URL is looked up by [atlId] through the app's
 * tile-server lookup ([TileServerLookup]); when the lookup fails the [fallbackUrl] is used, if
 * there is one. Once the URL is known, [initialize] builds the tile source ([getTileInfo]) that
 * turns a tile into its URL. Tiles are kept in the tile cache under localCacheName.
 */
abstract class AtlTileCacheInfo(
    nameRid: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    localOnly: Boolean,
    val atlId: String,
    fallbackUrl: String? = null,
    overlay: Boolean = false
) : TiledMapLayer(null, nameRid, localCacheName, imgFileExt, maxZoom, 256, localOnly, overlay), IAtlTileCacheInfo {

    /** The lookup of this layer's tile server; it also holds the URL suffix the server gave. */
    private val tileCacheConfig = TileServerLookup(this, atlId, fallbackUrl)

    private var tileInfo: TileSourceInfo? = null

    init {
        if (overlay) {
            layerType = LayerType.Overlay
            isTransparent = true
        }
        setLoadPending(true)
    }

    fun getTileCacheConfig(): TileServerLookup = tileCacheConfig

    @JvmName("baseUrlOrNull")
    fun getBaseUrl(): String? = baseUrl

    fun getTileInfo(): TileSourceInfo? = tileInfo

    fun setTileInfo(info: TileSourceInfo?) {
        tileInfo = info
    }

    @JvmName("markLocalOnly")
    fun setLocalOnly(localOnly: Boolean) {
        isLocalOnly = localOnly
    }

    /** The URL of the tile, null while no tile source is set. */
    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? =
        tileInfo?.buildKey(tileX, tileY, zoomLevel)

    /** Tiles are fetched from the URL the tile source builds. */
    override fun getBaseTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = getTileUrl(tx, ty, zoomLevel)

    /** Builds the tile source from the base URL: an XYZ (OSM) scheme unless a layer says otherwise. */
    open fun initialize() {
        getBaseUrl()?.let {
            setTileInfo(TileSourceFactory.createUrlSource("osm", it, tileCacheConfig.suffix))
        }
    }

    override fun startDownload(ctx: Context, callback: LoadListener): Boolean =
        tileCacheConfig.fetchUrls(ctx, callback)

    override fun onTileServerReady() {
        initialize()
        setLoadPending(false)
    }

    override fun onTileServerError(msg: String?) {
        // with a fallback URL the lookup has made it the base URL
        if (getBaseUrl() != null) {
            initialize()
            setLoadPending(false)
        }
    }

    open fun createInfoView(ctx: Context, contentFrame: ViewGroup?, layoutInflater: LayoutInflater): View? = null

    override fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? =
        createInfoView(ctx, container, inflater)

    class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(
        R.string.osm_mapnik, "mapnik", ".png", 19, false, "osmmpnk", "https://tile.openstreetmap.org/"
    )

    class OpenTopoMapsTileCacheInfo : AtlTileCacheInfo(
        R.string.open_topo_map, "opentopomap", ".png", 17, false, "otm", "https://tile.opentopomap.org/"
    )

    class OutdoorsTCInfo : AtlTileCacheInfo(R.string.tf_outdoors, "tfOutdoors", ".png", 18, false, "tfout")

    class LandscapeTCInfo : AtlTileCacheInfo(R.string.tf_landscape, "tfLandscape", ".png", 18, false, "tflsc")

    class OCMTCInfo : AtlTileCacheInfo(R.string.open_cycle_map, "ocm", ".png", 18, false, "ocm")

    class AtlHillshadingOverlay : AtlTileCacheInfo(
        R.string.hillshading, "hillshading", ".png", 16, false, "hlshd", null, true
    )

    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo(
        R.string.open_sea_map, "openseamap", ".png", 18, false, "osmsea", "https://tiles.openseamap.org/seamark/", true
    )
}
