/*
 * Base for ESRI layers, which are marked local-only on construction. initialize creates a "zyx"
 * URL source from the base URL via TileSourceFactory and stores it with setTileInfo. getTileUrl
 * builds keys from that stored source and returns null while none is set, e.g. when there is no
 * base URL.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import res.AppStrings

abstract class AtlESRITileCacheInfo(
    cacheInfoSuffixRid: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    atlId: String
) : AtlTileCacheInfo(cacheInfoSuffixRid, localCacheName, imgFileExt, maxZoom, true, atlId) {

    class ESSatTC : AtlESRITileCacheInfo(AppStrings.esri_satellite, "esriAerial", ".jpg", 19, "es_sat")

    class ESTopoTC : AtlESRITileCacheInfo(AppStrings.esri_topo, "esriTopo", ".png", 19, "es_top")

    class ESStreetTC : AtlESRITileCacheInfo(AppStrings.esri_street, "esriStreet", ".jpeg", 19, "es_str")

    init {
        setLocalOnly(true)
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return getTileInfo()?.buildKey(tx, ty, zoomLevel)
    }

    override fun initialize() {
        // Without a base URL no tile source is set.
        getBaseUrl()?.let {
            val info = TileSourceFactory.createUrlSource("zyx", it)
            setTileInfo(info)
        }
    }

    override fun createInfoView(ctx: Context, contentFrame: ViewGroup?, layoutInflater: LayoutInflater): View {
        return layoutInflater.inflate(LayoutRes.tile_cache_info_esri, contentFrame, false)
    }
}
