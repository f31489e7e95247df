package com.miberen.mapapp

/**
 * The Google-style layers: tiles asked for as x, y and z query parameters of the looked-up URL.
 */
abstract class AtlGoogleTileCacheInfo(
    nameRid: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    atlId: String
) : AtlTileCacheInfo(nameRid, localCacheName, imgFileExt, maxZoom, false, atlId) {

    class GRoadTC : AtlGoogleTileCacheInfo(R.string.google_road, "gRoad", ".png", 20, "grd")

    class GTerrTC : AtlGoogleTileCacheInfo(R.string.google_terrain, "gTerrain", ".jpg", 20, "gter")

    class GSatTC : AtlGoogleTileCacheInfo(R.string.google_satellite, "gSat", ".jpg", 20, "gsat")

    override fun initialize() {
        getBaseUrl()?.let {
            setTileInfo(TileSourceFactory.createUrlSource("google", it, getTileCacheConfig().suffix))
        }
    }
}
