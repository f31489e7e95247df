/*
 * Supplies this variant's settings to the shared map app base: tile cache and overlay class lists,
 * a tile cache class lookup by key, the ad provider, the license handler, the map activity, the
 * market link and the route providers. Most getters return values built once when the instance is
 * constructed. The ad provider is instead built on first request and then reused.
 */
package com.miberen.mapapp

import ads.AdsIds
import ads.AdsStrings
import android.app.Application
import android.content.Context
import android.net.Uri
import app.route2.RouteProvider
import app.route2.WebServiceRouteProvider
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo

class TeneriffaMapAppSpecifics : MapAppSpecifics() {

    /**
     * Parsed once, and the same Uri is returned by each getMarketUri call.
     */
    private val marketUri = Uri.parse("market://details?id=com.example.teneriffa")

    private var cachedProvider: AdsController? = null

    override fun getTileCacheInfoClass(key: String): Class<*>? {
        // Only these two keys are recognised; any other key yields null, so callers must handle a
        // missing class.
        return if (key == "tc.mpsfrg") {
            MapsforgeTileCacheInfo::class.java
        } else if (key == "tc.mbtiles") {
            MBTilesTCInfo::class.java
        } else null
    }

    override fun getAdsProvider(ctx: Context): AdsProvider {
        // The first call builds an AdManager from the given context and ad config and stores it;
        // once it is stored, later calls return it without using their ctx argument.
        return cachedProvider ?: synchronized(this) {
            AdManager(ctx, AdsIds.config, ctx.getString(AdsStrings.config)).apply {
                cachedProvider = this
            }
        }
    }

    override fun getLicenseHandler(application: Application): LicenseHandler {
        // The cast throws ClassCastException if LicenseChecker.get returns something other than a
        // LicenseHandler.
        return LicenseChecker.get(application) as LicenseHandler
    }

    override fun getAppVariant(): Int {
        return 8
    }

    override fun getMapActivityClass(): Class<*> {
        return TeneriffaMapsActivity::class.java
    }

    override fun getTileCacheInfoClasses(): Array<Class<*>> {
        return tcInfoClasses
    }

    override fun getOverlayClasses(): Array<Class<*>> {
        return overlayInfoTCInfoClasses
    }

    override fun getMarketUri(): Uri {
        return marketUri
    }

    /** Routes come from the app's own web service. */
    override fun getRouteProviders(): List<RouteProvider> = routeProviders

    private val routeProviders = listOf<RouteProvider>(WebServiceRouteProvider())

    /**
     * Region-specific raster and aerial caches come first, followed by the general Atl, ESRI,
     * Google and Bing sources.
     */
    private val tcInfoClasses = arrayOf<Class<*>>(
        TeneriffaMTNRasterTileCacheInfo::class.java,
        TeneriffaAerialTileCacheInfo::class.java,

        AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java,
        AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java,
        AtlTileCacheInfo.OutdoorsTCInfo::class.java,
        AtlTileCacheInfo.LandscapeTCInfo::class.java,
        AtlTileCacheInfo.OCMTCInfo::class.java,
        AtlEarthAtNightTileCacheInfo::class.java,

        // ESRI TileCacheInfo objects
        AtlESRITileCacheInfo.ESTopoTC::class.java,
        AtlESRITileCacheInfo.ESStreetTC::class.java,
        AtlESRITileCacheInfo.ESSatTC::class.java,

        // Google TileCacheInfo objects
        AtlGoogleTileCacheInfo.GRoadTC::class.java,
        AtlGoogleTileCacheInfo.GTerrTC::class.java,
        AtlGoogleTileCacheInfo.GSatTC::class.java,

        // Bing TileCacheInfo objects
        AtlBingTileCacheInfo.BRoadTC::class.java,
        AtlBingTileCacheInfo.BAerialTC::class.java
    )

    private val overlayInfoTCInfoClasses =
        arrayOf<Class<*>>(
            AtlTileCacheInfo.AtlHillshadingOverlay::class.java,
            SpainCatastralOverlay::class.java,
            AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java
        )

}
