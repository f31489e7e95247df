package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import geo.Projection
import java.io.File
import model.Legend
import com.miberen.mapapp.NavItem.AnnotationItem
import style.PaintStyle

/**
 * Base class for a single tile based map layer.
 */
open class TiledMapLayer {

    protected constructor(): super() {
        // A constructor body runs after all property initializers, so this true replaces the false
        // default declared further down.
        uninitialized = true
    }

    protected constructor(
        baseUrl: String?,
        labelResId: Int,
        localCacheName: String,
        imgFileExt:String,
        maxZoomLevel: Int,
        tileSize: Int = 256,
        cacheable: Boolean = true,
        isTiledOverlay: Boolean = false
    ) {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        // The trailing slash lets the zoom level be appended directly. For example, "osm" gives
        // "osm/", and a tile URL becomes "osm/5/17/11".
        this.cachePrefix = "$localCacheName/"
        this.maxZoomLevel = maxZoomLevel
        this.imageExtension = imgFileExt
        this.tileSize = tileSize
        // isLocalOnly takes the cacheable argument, and isOnline is its negation. So cacheable =
        // true makes isOnline false.
        this.isLocalOnly = cacheable
        this.isTiledOverlay = isTiledOverlay
    }

    var isPersistent = false
        protected set

    /**
     * The layer's base-url.
     */
    open var baseUrl: String? = null

    /**
     * The layer's type.
     */
    enum class LayerType {
        BaseLayer,
        Overlay,
        BaseLayerAndOverlay,
    }

    /**
     * How the `Layer` retrieves missing tiles.
     */
    enum class RetrieveMode {
        None,

        TileRetrieve,
    }

    /**
     * The layer's retry policy.
     */
    enum class RetryPolicy {

        Endless,

        NoRetry,
    }

    var retryPolicy: RetryPolicy = RetryPolicy.Endless

    var retrieveMode: RetrieveMode = RetrieveMode.None

    /**
     * The file cache prefix.
     */
    var cachePrefix: String? = null
        private set

    /**
     * The tile expiration time in millis, -1 by default.
     */
    var expirationMillis = -1L

    val labelIndex = 0

    val copyright: String? = null

    protected val attribution: String? = null
    /**
     * Open so subclasses can supply their own bounds. initialize() also overwrites it from
     * InitConfig.
     */
    open var minZoomLevel = 0

    /**
     * The parent layer, if any.
     */
    var parentLayer: TiledMapLayer? = null

    var isTransparent = false
        protected set

    var isExclusive = false
        protected set

    /**
     * The layers projection.
     */
    val projection: Projection? = null

    private var loaded = false

    open var maxZoomLevel = 0

    /**
     * The tile-size in px, default is 256
     */
    var tileSize = 256

    /**
     * @return `true` if this layer can be displayed online, `false` if not.
     */
    open val isOnline: Boolean
        get() = !isLocalOnly

    var layerType = LayerType.BaseLayer

    var opacity = 100.0f
    open var isEnabled = false

    open var imageExtension: String? = null
        protected set

    private var label = ""
    private var labelResId = -1

    /**
     * @return the layer's translated label. Returns the non-translated label in case no id was set.
     */
    open fun getLabel(ctx: Context): String {
        // -1 means no string resource. The raw label is then returned, and it stays "" until
        // initialize() sets it.
        return if (labelResId != -1) ctx.getString(labelResId) else label
    }

    open fun getMinZoomAt(zoom: Int): Int = 0

    open fun getMaxZoomAt(zoom: Int): Int = 0

    /**
     * Try to load the image.
     *
     * @param tile    The cached tile.
     * @param mapTileRetrieverExecutor The mapTileRetrieverExecutor.
     * @param loadCallback The load callback.
     */
    open fun loadTile(
        tile: CachedTile,
        mapTileRetrieverExecutor: TileCache,
        loadCallback: LoadCallback
    ): TileRetrieveRunnable? = null

    /**
     * Check if the `Layer` has been initialized.
     *
     * @return `true` when `Layer` has been initialized, `false` if not.
     */
    val isInitialized: Boolean
        get() = !uninitialized

    /**
     * @return `true` if the layer is loaded `false` if not.
     */
    val isLoaded: Boolean
        get() = loaded

    /**
     * Returns the tile file-path.
     */
    open fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? = "$cachePrefix$zoomLevel/$tileX/$tileY"

    /**
     * Returns the tile's base-url.
     */
    open fun getBaseTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = "$baseUrl$zoomLevel/$tx/$ty"

    /**
     * Whether the layer accepts the given file.
     *
     * @param file file to be accepted.
     * @return `true` if the file has been accepted `false` if not.
     */
    open fun acceptsFile(ctx: Context, file: File): Boolean = false

    open fun startDownload(ctx: Context, callback: LoadListener): Boolean {
        return false
    }

    interface LoadListener {
        fun onLayerLoaded(layer: TiledMapLayer, message: String?)
        fun onLoadError(layer: TiledMapLayer, errorCode: ErrorCode, message: String?)

        enum class ErrorCode {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }
    }

    /**
     * Sets the uninitialized state of this `Layer`.
     *
     * @param v `true` for state is not initialized, `false` if not.
     */
    protected fun setUninitialized(v: Boolean) {
        uninitialized = v
    }

    /** A layer whose tile source is still being looked up is not loaded yet. */
    protected fun setLoadPending(pending: Boolean) {
        loaded = !pending
    }

    /**
     * `true` if the `Layer` is not initialized yet, `false` if it is.
     */
    private var uninitialized = false

    /**
     * Written by the constructor and by initialize(), and read by isOnline.
     */
    var isLocalOnly = false
        protected set

    open fun createTileLoader(tile: CachedTile): TileOverlayBase? = TileFileLoader(tile)

    var isTiledOverlay = false

    open fun onReset() {

    }

    /**
     * Default cap of 8192 bytes. Subclasses override it for other limits.
     */
    open val maxImageBytes: Int
        get() = 8192

    /**
     * Sets the cache prefix.
     */
    protected var mapName: String
        get() = cachePrefix ?: ""
        set(value) {
            cachePrefix = value
        }

    open fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? = null

    open val legend: Legend?
        get() = null

    open fun getDescription(ctx: Context): String? = null

    open val paintStyle: PaintStyle?
        get() = null

    /**
     * retryable defaults to false, so a code alone marks the error as not worth retrying.
     */
    class LoadError(val code: Int, val retryable: Boolean = false)

    open fun getCacheInfo(ctx: Context) : LoadError? = null

    open fun getTileInfoList(ctx: Context): List<NavItem>? {
        val annotation = getCacheInfo(ctx)
        // Wraps a non-null cache info in a one-element list. No info gives null, not an empty
        // list.
        return if (annotation != null) listOf(AnnotationItem(annotation)) else null
    }

    open var isVisibleInMenu = true

    /**
     * Falls back to EPSG 3857, Web Mercator, when no projection is set.
     */
    val projectionId: Int
        get() = projection?.epsgCode ?: 3857

    open fun getTileDataSource(ctx: Context): TileDataSource? = null

    /**
     * Example: cachePrefix "osm/", zoom 5, x 17, y 11, extension ".png" gives
     * "tilecache/osm/5/17/11.png". The extension is appended as is, so it must carry its own dot.
     */
    open fun getTileKey(tileX: Long, tileY: Long, zoomLevel: Int): String? = buildTileFolderPath(tileX, tileY, zoomLevel).append(imageExtension).toString()

    private fun buildTileFolderPath(tileX: Long, tileY: Long, zoomLevel: Int) = StringBuilder("tilecache/").apply {
        append(cachePrefix)
        append("$zoomLevel/$tileX/$tileY")
    }

    open fun initialize(
        ctx: Context, initConfig: InitConfig, errorReport: TileResultHolder?
    ) {
        baseUrl = initConfig.baseUrl
        label = initConfig.label
        // A null localCacheName leaves cachePrefix null, whereas the constructor always builds
        // "name/".
        cachePrefix = initConfig.localCacheName?.let { "$it/" }
        minZoomLevel = initConfig.minZoomLevel
        maxZoomLevel = initConfig.maxZoomLevel
        imageExtension = initConfig.imageExtension
        tileSize = initConfig.tileSize
        isLocalOnly = initConfig.isCacheable
        isTiledOverlay = initConfig.isTiledOverlay
        // Cleared only after every field has been copied from initConfig.
        uninitialized = false
    }

    open class InitConfig(
        val baseUrl: String,
        val label: String,
        val localCacheName: String?,
        val imageExtension: String?,
        val minZoomLevel: Int,
        val maxZoomLevel: Int,
        val tileSize: Int,
        val isCacheable: Boolean,
        val isTiledOverlay: Boolean
    )

    /**
     * Returns the raw label, not the resource-translated one from getLabel. For layers built with
     * a resource id it stays "".
     */
    override fun toString() = label

    companion object
}
