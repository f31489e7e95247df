/*
 * Provides a map tile layer whose tile addresses come from a TileSourceInfo that is set only after
 * startDownload finishes. startDownload checks the network, then asks the server on an IO thread
 * for the layer's source, or builds a local one through createTileSource when the server gives no
 * usable answer. The outcome is applied and reported back on the main thread. Until a source is
 * set, tile addresses and zoom limits fall back to null and 0.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.TiledMapLayer.LoadListener
import com.miberen.mapapp.TiledMapLayer.LoadListener.ErrorCode
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * An empty string goes to CachedTileLayer as its first argument; tile addresses come from the tile
 * source through getBaseTileUrl.
 */
abstract class AtlasTileLayer(
    tileSize: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    val atlId: String,
    oobTileAssetName: String = "tile_oob_white_256.png"
) : CachedTileLayer("", tileSize, localCacheName, imgFileExt, maxZoom) {

    private var tileSource: TileSourceInfo? = null

    /**
     * Subclasses turn this off through setServerSourceEnabled so that startDownload skips the
     * server and goes straight to createTileSource.
     */
    private var serverSourceEnabled = true
    protected val enabled: Boolean
        get() = serverSourceEnabled

    /**
     * The layer stays hidden from the menu until a download attempt finishes or fails on the
     * network check.
     */
    init {
        this.oobTileAssetName = oobTileAssetName
        isVisibleInMenu = false
    }

    /**
     * Both zoom limits read 0 until a tile source has been set.
     */
    override fun getMinZoomAt(zoom: Int): Int = tileSource?.getPixelSize(zoom) ?: 0
    override fun getMaxZoomAt(zoom: Int): Int = tileSource?.getStatus(zoom) ?: 0
    protected fun setServerSourceEnabled(value: Boolean) {
        serverSourceEnabled = value
    }

    protected fun setTileSource(ts: TileSourceInfo?) {
        tileSource = ts
    }

    /**
     * Gives null while no source is loaded or when the tile is outside the layer's bounds;
     * otherwise the source builds the key from x, y and zoom.
     */
    override fun getBaseTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        val ts = tileSource ?: return null
        if (!isTileInBounds(tileX, tileY, zoom)) return null
        return ts.buildKey(tileX, tileY, zoom)
    }

    /**
     * Gives true on every path; results arrive only through the callback.
     */
    override fun startDownload(ctx: Context, callback: LoadListener): Boolean {
        if (!ElevationApi.isNetworkAvailable(ctx)) {
            isVisibleInMenu = true
            callback.onLoadError(this, LoadListener.ErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }
        // Runs on the main thread so that the callbacks and the source and menu updates happen
        // there, while the fetch and parsing move to IO.
        CoroutineScope(Dispatchers.Main).launch {
            // tile source built locally when the server one is not available
            var fallback: TileSourceInfo? = null
            // an error found on IO, reported back on the main thread
            var error: ErrorCode? = null
            val ts: TileSourceInfo? = withContext(Dispatchers.IO) {
                try {
                    if (enabled) {
                        val params = ElevationApi.buildLayerParams(ctx, atlId)
                        val json = ElevationApi.fetchText(ctx, params)
                        if (json != null) {
                            val j = JSONObject(json)
                            if (ElevationApi.isResultOk(j)) {
                                // The source is built from the JSON only when a cache prefix
                                // exists; its cache folder is the prefix under the app storage
                                // root.
                                cachePrefix?.let { prefix ->
                                    val cacheDir = File(AppStorageHelper.getStorageRoot(ctx), prefix)
                                    return@withContext TileSourceFactory
                                        .fromJsonResult(j, cacheDir)
                                }
                                return@withContext null
                            }
                        }
                        // This is reached when the fetch returns null or the result is not OK.
                        fallback = createTileSource()
                        if (fallback == null) error = ErrorCode.ERR_NO_NETWORK_RETRY
                    } else {
                        fallback = createTileSource()
                    }
                } catch (e: JSONException) {
                    error = ErrorCode.ERR_UNKNOWN
                } catch (e: ConnectException) {
                    fallback = createTileSource()
                    if (fallback == null) error = ErrorCode.ERR_NO_NETWORK_RETRY
                } catch (e: Exception) {
                    error = ErrorCode.ERR_UNKNOWN
                }
                // Paths that do not return early give null; their result leaves the block through
                // the captured fallback and error variables.
                null
            }
            // Any error is reported before a loaded or fallback source is applied.
            error?.let { callback.onLoadError(this@AtlasTileLayer, it, null) }
            ts?.let {
                setTileSource(it)
                setLoadPending(false)
                callback.onLayerLoaded(this@AtlasTileLayer, it.name)
            } ?: fallback?.let {
                setTileSource(it)
                setLoadPending(false)
                callback.onLoadError(
                    this@AtlasTileLayer,
                    ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK,
                    "Using fallback URL Builder"
                )
            }
            // Runs after every outcome, so the layer shows in the menu even when loading failed.
            isVisibleInMenu = true
        }
        return true
    }

    protected abstract fun createTileSource(): TileSourceInfo?
}
