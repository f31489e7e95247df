/*
 * Resolves the tile server base URL for a map layer through an asynchronous layer request and
 * reports the outcome to a LoadListener. On success the first result element sets url, suffix and
 * the layer's baseUrl, every element is kept as a ServerEntry, and loading is cleared. Empty
 * results, JSON errors and request errors all go through reportError, which switches to the
 * fallback URL when one was given. isLoading stays true until a success or a fallback is applied.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.ErrorFormatter
import com.miberen.mapapp.TiledMapLayer.LoadListener
import com.miberen.mapapp.TiledMapLayer.LoadListener.ErrorCode
import org.json.JSONException
import org.json.JSONObject
import theme.CommonStrings

/**
 * Look a tileserver url and handle the results if needed.
 *
 */
class TileServerLookup {
    /**
     * When this is null, errors leave url unset and loading true.
     */
    private val fallbackUrl: String?
    var url: String? = null
        private set
    var suffix: String? = null
        private set
    private val layer: TiledMapLayer
    private var loading: Boolean
    val isLoading: Boolean
        get() = loading
    private val entries: ArrayList<ServerEntry>
    /**
     * Layer ids sent in the request; the public constructor wraps its single id in an array.
     */
    private val layerIds: Array<String>

    constructor(tcInfo: TiledMapLayer, atlLayerId: String, fallbackUrl: String?) {
        this.layerIds = arrayOf(atlLayerId)
        this.layer = tcInfo
        this.fallbackUrl = fallbackUrl
        loading = true
        entries = ArrayList()
    }

    private constructor(info: TiledMapLayer, atlLayerIds: Array<String>, fallbackUrl: String?){
        this.layerIds = atlLayerIds
        this.layer = info
        this.fallbackUrl = fallbackUrl
        loading = true
        entries = ArrayList()
    }

    /**
     * With a fallback URL, the lookup finishes with that URL and the error code says the fallback
     * is in use. Without one, only ERR_UNKNOWN is reported and loading remains true. In both cases
     * the layer is told of the error when it implements IAtlTileCacheInfo.
     */
    private fun reportError(callback: LoadListener, msg: String?) {
        val errorCode: ErrorCode
        if (fallbackUrl != null) {
            this.url = fallbackUrl
            layer.baseUrl = fallbackUrl
            loading = false
            errorCode = ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK
        } else {
            errorCode = ErrorCode.ERR_UNKNOWN
        }
        callback.onLoadError(layer, errorCode, msg)
        (layer as? IAtlTileCacheInfo)?.onTileServerError(msg)
    }

    /**
     * Fetch the urls from the tileserver.
     */
    fun fetchUrls(ctx: Context, callback: LoadListener): Boolean {
        // Without network nothing is requested, loading is left unchanged, and the listener gets a
        // retry code.
        if (!ElevationApi.isNetworkAvailable(ctx)) {
            callback.onLoadError(layer, ErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        val that = this
        // The result is handled in the callbacks, so fetchUrls returns before url is known, and it
        // returns true on every path.
        ElevationApi.requestAsync(ctx, ElevationApi.buildLayerParams(ctx, *layerIds),
                { obj: JSONObject ->
                    try {
                        val arResult = obj.getJSONArray("result")
                        // An empty result array is reported through reportError.
                        if (arResult.length() > 0) {
                            var i = 0
                            val len = arResult.length()
                            while (i < len) {
                                val jsonEl = arResult.getJSONObject(i)

                                val baseUrl = jsonEl.getString("tsUrl")
                                val tileSuffix = if (jsonEl.has("suffix")) jsonEl.getString("suffix") else null

                                // Only the first element sets the URL and suffix; with three
                                // elements, for example, the second and third are stored in
                                // entries only.
                                if(i == 0){
                                    that.url = baseUrl
                                    layer.baseUrl = baseUrl
                                    that.suffix = tileSuffix
                                }

                                // entries is not cleared anywhere shown, so each successful fetch
                                // adds to the entries of earlier fetches.
                                entries.add(ServerEntry(jsonEl, baseUrl, tileSuffix))

                                i++
                            }

                            if (layer is IAtlTileCacheInfo) {
                                layer.onTileServerReady()
                            }

                            loading = false
                            callback.onLayerLoaded(layer, null)
                        } else {
                            that.reportError(callback, ctx.getString(CommonStrings.defaultErrorMessage))
                        }
                    } catch (e: JSONException) {
                        val msg = ErrorFormatter.describe(e)
                        that.reportError(callback, msg)
                    }
                },
                object : ErrorCallback {
                    override fun onError(errorCode: ErrorCallback.ErrorCode, errorDescr: String?) {
                        // A null description is replaced by the default error message before
                        // reporting.
                        val descr = errorDescr ?: ctx.getString(CommonStrings.defaultErrorMessage)
                        that.reportError(callback, descr)
                    }
                }
        )

        return true
    }

    /**
     * Keeps one result element together with its base URL and optional suffix; all fields are
     * private.
     */
    class ServerEntry(
            private val result: org.json.JSONObject,
            private val baseUrl: String,
            private val suffix: String?)
}
