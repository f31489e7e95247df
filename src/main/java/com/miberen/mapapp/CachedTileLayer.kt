package com.miberen.mapapp

import android.content.Context
import android.graphics.BitmapFactory
import java.io.IOException
import app.geo.Logger
import sensors.BoundingBox

/**
 * A tiled map layer that is restricted to a bounding box. Tiles outside of that box
 * are served from a bundled asset.
 */
abstract class CachedTileLayer : TiledMapLayer {

    protected var appContext: Context? = null
        private set

    /**
     * The name of the bitmap to use if out of bounds...
     */
    protected var oobTileAssetName = "tile_oob_256.png"

    /**
     * These three are scratch objects shared by every call on this instance, so bounds checks on
     * one layer must not run concurrently.
     */
    private val tileMath = TileMath()
    private val latLonReuse = DoubleArray(2)
    private val bboxReuse = BoundingBox()

    protected constructor(oobTileAssetName: String = "tile_oob_256.png") {
        this.oobTileAssetName = oobTileAssetName
    }

    protected constructor(
        mapName: String?,
        prefId: Int,
        localCacheName: String,
        imgFileExt: String,
        tileSize: Int
    ) : super(mapName, prefId, localCacheName, imgFileExt, tileSize)

    /**
     * Set the application Context.
     */
    fun setAppContext(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * @return `true` if the tile with the given x/y-indices and zoom-level is inside the defined bounding box, `false` if not
     */
    open fun isTileInBounds(tileX: Long, tileY: Long, zoom: Int): Boolean {
        // The box is rebuilt through createBbox() on every check, so a change in the subclass's
        // box takes effect on the next tile.
        return intersectsBbox(createBbox(), tileX, tileY, zoom)
    }

    /**
     * Checks if the tile with the given x/y-indices and zoom-level intersects the given
     * bounding box.
     *
     * @param bbox The bounding box to use as reference.
     * @param tileX The tile's x-index
     * @param tileY The tile's y-index
     * @param zoom The tile's zoom level.
     * @return `true` if the tile intersects the bounding box, `false` if not
     */
    protected fun intersectsBbox(bbox: BoundingBox, tileX: Long, tileY: Long, zoom: Int): Boolean {
        // This is the tile's corner at its own indices; the indices one step further give the
        // opposite corner.
        computeLatLon(tileX, tileY, zoom, latLonReuse)
        var lat1 = latLonReuse[0]
        var lon1 = latLonReuse[1]
        if (bbox.contains(lat1, lon1)) return true

        computeLatLon(tileX + 1, tileY + 1, zoom, latLonReuse)
        var lat2 = latLonReuse[0]
        var lon2 = latLonReuse[1]
        if (bbox.contains(lat2, lon2)) return true

        // These are the two remaining corners, built by mixing the latitude and longitude of the
        // first two.
        if (bbox.contains(lat2, lon1)) return true
        if (bbox.contains(lat1, lon2)) return true

        // If no tile corner lies in the box, the box may still sit inside the tile or cross it, so
        // the tile's full extent is tested for overlap.
        bboxReuse[lat1, lon2, lat2] = lon1
        return bbox.intersects(bboxReuse)
    }

    /**
     * @return `true` if the lon/lat location is inside this cache layers bounding box.
     * Can be used to determine if to use this or the default map layer.
     */
    open fun isLatLonInBounds(lon: Double, lat: Double, zoom: Int): Boolean {
        return isTileInBounds(
            tileMath.lonToTileX(lon, zoom, tileSize),
            tileMath.latToTileY(lat, zoom, tileSize),
            zoom
        )
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        // Every out-of-bounds tile gets the same URL, the cache prefix followed by "oob", e.g.
        // "x/" gives "x/oob".
        return if (!isTileInBounds(tileX, tileY, zoom)) {
            val sb = StringBuilder()
            if (cachePrefix != null) {
                sb.append(cachePrefix)
            }
            sb.append("oob")
            sb.toString()
        } else super.getTileUrl(tileX, tileY, zoom)
    }

    override fun getBaseTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        // Out-of-bounds tiles have no base URL.
        return if (!isTileInBounds(tileX, tileY, zoom)) {
            null
        } else super.getBaseTileUrl(tileX, tileY, zoom)
    }

    override fun initialize(
        ctx: Context,
        initConfig: InitConfig,
        resultHolder: TileResultHolder?
    ) {
        super.initialize(ctx, initConfig, resultHolder)
        // Only the application context is kept, so the layer never holds on to an Activity.
        appContext = ctx.applicationContext
    }

    override fun createTileLoader(tile: CachedTile): TileOverlayBase? {
        // Before initialization every tile goes to the normal loader; the asset loader needs
        // appContext, which init sets.
        return if (!isInitialized || isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
            super.createTileLoader(tile)
        } else {
            OobTileLoadTask(appContext!!, tile, oobTileAssetName)
        }
    }

    override fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? {
        // All out-of-bounds tiles share mapName as their key, so one entry serves them all.
        return if (!isTileInBounds(tileX, tileY, zoom)) {
            mapName
        } else super.getTileKey(tileX, tileY, zoom)
    }


    /**
     * Return the [BoundingBox] for this layer
     */
    abstract fun createBbox(): BoundingBox

    /**
     * Get the [BoundingBox] for this layer
     */
    open val bbox: BoundingBox
        get() = createBbox()

    protected abstract fun onBboxChanged(bbox: BoundingBox)

    /**
     * Compute the LatLon for the given tile location and zoom.
     */
    protected fun computeLatLon(tileX: Long, tileY: Long, zoom: Int, latLon: DoubleArray) {
        // Index 0 holds the latitude and index 1 the longitude, as intersectsBbox reads them.
        latLon[0] = tileMath.tileYToLat(tileY, zoom, tileSize)
        latLon[1] = tileMath.tileXToLon(tileX, zoom, tileSize)
    }

    /**
     * A tile loader task that loads an "out of bounds" tile. Out of bounds means that the loader is loading a tile outside the (configured) bounding box.
     */
    class OobTileLoadTask(ctx: Context, tile: CachedTile, private val assetName: String) :
        TileFileLoader(tile) {
        private val assets = ctx.assets

        /**
         * If the asset does not decode, no load state is sent, but finishLoading still runs.
         */
        override fun run() {
            Logger.debug("OOB Runnable run() ...")

            try {
                // The stream is closed by use on every path.
                assets.open(assetName).use { iStream ->
                    BitmapFactory.decodeStream(iStream)?.let {
                        fsProvider.putTile(tile, BitmapTile(it))
                        // 1: tile loaded
                        fsProvider.notifyLoadState(loadCallback, 1, tile)
                    }
                }
            } catch (e: IOException) {
                Logger.report(e)
                // 2: tile load failed
                fsProvider.notifyLoadState(loadCallback, 2, tile)
            } catch (e: OutOfMemoryError) {
                Logger.report(e)
                // Out of memory is reported through its own callback instead of the failed state.
                fsProvider.notifyOutOfMemory(loadCallback, tile)
            } finally {
                // The tile is always marked finished, even after an error.
                fsProvider.finishLoading(tile)
            }
        }
    }

    companion object
}
