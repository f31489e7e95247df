/*
 * Base for Bing map layers: each subclass fixes the name resource, local cache folder name, image
 * extension, max zoom 19 and layer id. initialize must run before tiles are requested, because it
 * builds the Bing URL source from the base URL and the tile cache config's suffix. getTileUrl then
 * asks that source for a key per tile and zoom level.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.geo.Logger
import res.AppStrings

abstract class AtlBingTileCacheInfo(
    nameRid: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    atlId: String,
    useLocalCache: Boolean
) : AtlTileCacheInfo(nameRid, localCacheName, imgFileExt, maxZoom, false, atlId) {

    class BAerialTC : AtlBingTileCacheInfo(AppStrings.bing_aerial, "ve_aerial", ".jpg", 19, "baerl", true)

    class BRoadTC : AtlBingTileCacheInfo(AppStrings.bing_road, "ve_road", ".png", 19, "brd", true)

    private val useLocalCache: Boolean
    private var tileUrlBuilder: BaseTileUrlSource.BingTileUrlSource? = null

    init {
        this.useLocalCache = useLocalCache
    }

    /**
     * Returns null until initialize has built the URL source.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return tileUrlBuilder?.buildKey(tx, ty, zoomLevel)
    }

    override fun initialize() {
        // With no base URL, only a debug message is logged and getTileUrl keeps returning null.
        if (getBaseUrl() != null) {
            val baseURL = getBaseUrl()!!
            val locale = getTileCacheConfig().suffix
            tileUrlBuilder = BaseTileUrlSource.BingTileUrlSource(baseURL, locale, true)
        } else {
            Logger.d("AtlBingTileCacheInfo: baseURL is null !!!")
        }
    }

    override fun createInfoView(ctx: Context, contentFrame: ViewGroup?, layoutInflater: LayoutInflater): View? {
        return layoutInflater.inflate(LayoutRes.tile_cache_info_bing, contentFrame, false)
    }
}
