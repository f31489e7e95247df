package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.SQLiteDbCache
import com.miberen.mapapp.TileResultHolder
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.TileSourceLoader
import u.TileSourceMetadata
import app.wms.CapabilitiesLoader
import app.wms.WmsLayerConfig
import app.wms.WmsTiledLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.json.JSONArray
import org.json.JSONObject
import sensors.BoundingBox
import java.io.File

/**
 * The layer registry (layers.db): the tile layers and overlays the map can show. The built-in ones
 * come from the TileCacheInfo classes the app names (ActivityRegistry.getTileCacheInfoClasses and
 * getOverlayClasses), user layers are added later with their configuration. Each row has the
 * columns overlay, hidden, active and bulkdownload the screens filter on.
 */
class CacheDownloader private constructor(context: Context) : DatabaseProvider {

    private val appContext = context.applicationContext

    override val database: SQLiteDatabase = LayerDbHelper(appContext).writableDatabase

    private var layerChangeListener: TiledMapLayer.LoadListener? = null

    init {
        rebuildLayerLists(appContext)
    }

    private class LayerDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY NOT NULL," +
                    "key TEXT UNIQUE NOT NULL,className TEXT NOT NULL,label TEXT,desc TEXT," +
                    "builtin INTEGER DEFAULT 0,overlay INTEGER DEFAULT 0,hidden INTEGER DEFAULT 0," +
                    "active INTEGER DEFAULT 1,bulkdownload INTEGER DEFAULT 1,online INTEGER DEFAULT 1," +
                    "minZoom INTEGER DEFAULT 0,maxZoom INTEGER DEFAULT 18,projection INTEGER DEFAULT 3857," +
                    "north DOUBLE,east DOUBLE,south DOUBLE,west DOUBLE,config TEXT);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** One row of the registry. */
    open class LayerInfo(
        val id: Long,
        val key: String,
        val className: String,
        val label: String,
        val description: String?,
        private val builtIn: Boolean,
        val isOverlay: Boolean,
        val isHidden: Boolean,
        val isEnabled: Boolean,
        val isBulkDownload: Boolean,
        val isOnline: Boolean,
        val minZoom: Int,
        val maxZoom: Int,
        val projectionId: Int,
        val boundingBox: BoundingBox?
    ) {
        val layerId: Long get() = id
        val layerKey: String get() = key

        /** Only online layers that keep no tiles. */
        val isOnlineOnly: Boolean get() = isOnline && !isBulkDownload

        /** User layers can be changed and deleted. */
        val isWritable: Boolean get() = !builtIn

        fun isBuiltIn(): Boolean = builtIn
        fun isUserLayer(): Boolean = !builtIn
        fun getTcInfoClassName(): String = className

        override fun toString(): String = label
        override fun equals(other: Any?): Boolean = other is LayerInfo && other.id == id
        override fun hashCode(): Int = id.hashCode()
    }

    /** A user layer just added. */
    class TiledCacheLayerInfo(info: LayerInfo) : LayerInfo(
        info.id, info.key, info.className, info.label, info.description, info.isBuiltIn(), info.isOverlay,
        info.isHidden, info.isEnabled, info.isBulkDownload, info.isOnline, info.minZoom, info.maxZoom,
        info.projectionId, info.boundingBox
    ) {
        val name: String get() = label
    }

    // ------------------------------------------------------------- the built-in list

    /**
     * Brings the registry in line with the TileCacheInfo classes the app names: new classes are
     * added, rows of classes no longer named are removed, user layers stay as they are.
     */
    fun rebuildLayerLists(ctx: Context) {
        val registry = ActivityRegistry.get(ctx)
        val wanted = LinkedHashMap<String, Boolean>()
        registry.tileCacheInfoClasses.forEach { wanted[it.name] = false }
        registry.overlayClasses.forEach { wanted[it.name] = true }

        database.beginTransaction()
        try {
            val known = HashSet<String>()
            database.query(TABLE, arrayOf("className"), "builtin=1", null, null, null, null).use { c ->
                while (c.moveToNext()) known.add(c.getString(0))
            }
            known.filter { it !in wanted }.forEach {
                database.delete(TABLE, "builtin=1 AND className=?", arrayOf(it))
            }
            var nextId = nextFreeId()
            wanted.forEach { (className, overlay) ->
                if (className in known) return@forEach
                val layer = instantiate(className) ?: return@forEach
                val cv = layerValues(ctx, layer, overlay)
                cv.put("_id", nextId++)
                cv.put("key", className)
                cv.put("className", className)
                cv.put("builtin", 1)
                database.insert(TABLE, null, cv)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun nextFreeId(): Long =
        database.rawQuery("SELECT ifnull(max(_id) + 1, 0) FROM $TABLE", null).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    private fun layerValues(ctx: Context, layer: TiledMapLayer, overlay: Boolean) = ContentValues().apply {
        put("label", layer.getLabel(ctx))
        put("desc", layer.getDescription(ctx))
        put("overlay", if (overlay || layer.isTiledOverlay) 1 else 0)
        put("online", if (layer.isOnline) 1 else 0)
        put("bulkdownload", if (layer.cachePrefix != null) 1 else 0)
        put("minZoom", layer.minZoomLevel)
        put("maxZoom", layer.maxZoomLevel)
        put("projection", layer.projectionId)
    }

    // ------------------------------------------------------------- user layers

    /**
     * Adds a user layer configured like [layer] (its class, URL, cache name, zoom range, tile size)
     * and returns its row.
     */
    fun addUserLayer(ctx: Context, layer: TiledMapLayer, cacheable: Boolean, overlay: Boolean, bbox: BoundingBox?): LayerInfo? {
        val config = JSONObject().apply {
            put("baseUrl", layer.baseUrl ?: "")
            put("label", layer.getLabel(ctx))
            put("cache", layer.cachePrefix?.trimEnd('/'))
            put("ext", layer.imageExtension)
            put("minZoom", layer.minZoomLevel)
            put("maxZoom", layer.maxZoomLevel)
            put("tileSize", layer.tileSize)
            put("cacheable", cacheable)
            put("overlay", overlay)
            // a custom online layer also needs its tiling scheme and URL suffix to build its URLs
            if (layer is CustomTileCacheInfo) {
                put("scheme", layer.scheme)
                put("urlSuffix", layer.urlSuffix)
            }
        }
        val id = nextFreeId()
        val cv = layerValues(ctx, layer, overlay).apply {
            put("_id", id)
            put("key", "user.$id")
            put("className", layer.javaClass.name)
            put("builtin", 0)
            put("bulkdownload", if (cacheable) 1 else 0)
            put("config", config.toString())
            if (bbox != null) {
                put("north", bbox.north); put("east", bbox.east); put("south", bbox.south); put("west", bbox.west)
            }
        }
        if (database.insert(TABLE, null, cv) == -1L) return null
        return getLayerInfo(id)
    }

    fun createTiledLayer(ctx: Context, layer: TiledMapLayer, cacheable: Boolean, overlay: Boolean, @Suppress("UNUSED_PARAMETER") projection: Int): LayerInfo? =
        addUserLayer(ctx, layer, cacheable, overlay, null)

    fun createCacheLayer(ctx: Context, layer: TiledMapLayer, cacheable: Boolean, overlay: Boolean, bbox: BoundingBox?): TiledCacheLayerInfo? =
        addUserLayer(ctx, layer, cacheable, overlay, bbox)?.let { TiledCacheLayerInfo(it) }

    /**
     * Registers the WMS [layer] of a server, requested as [config] says, as a user layer (its zoom
     * range and bounds those of [layer]); the list of the layers added.
     */
    fun registerLayer(ctx: Context, layer: CapabilitiesLoader.Layer, config: WmsLayerConfig): List<LayerInfo> {
        val name = layer.getName() ?: return emptyList()
        val ext = "." + config.imgFormat.substringAfter('/').substringBefore(';').replace("jpeg", "jpg")
        val tiled = WmsTiledLayer()
        tiled.initialize(ctx, TiledMapLayer.InitConfig(
            WmsTiledLayer.buildBaseUrl(config, name), config.getLabel() ?: name, config.getLocalCacheName(), ext,
            layer.getMinZoom(), layer.getMaxZoom(), 256, true, config.isOverlay()
        ), null)
        val bbox = layer.bbox?.let { BoundingBox.parse(it) }
        return listOfNotNull(addUserLayer(ctx, tiled, true, config.isOverlay(), bbox))
    }

    /**
     * Registers the tile file [file] (MBTiles, metadata [ts]) as a user layer named [name]; its
     * row, null if it could not be added.
     */
    fun createLayerInfo(file: File, name: String, ts: TileSourceMetadata): LayerInfo? {
        val layer = MBTilesTCInfo()
        layer.initialize(appContext, TiledMapLayer.InitConfig(
            "", name, file.absolutePath, ts.format?.let { ".$it" }, ts.minZoom, ts.maxZoom, ts.tileSize, true, ts.type == "overlay"
        ), null)
        return addUserLayer(appContext, layer, false, ts.type == "overlay", ts.bbox ?: ts.defaultBbox)
    }

    /**
     * The layer [layerId]; if it can't be had and [orDefault] is set, the first active base layer
     * (a preview's background).
     */
    fun createLayer(ctx: Context, layerId: Long, orDefault: Boolean, errHolder: TileResultHolder?): TiledMapLayer? =
        getLayer(ctx, layerId, errHolder)
            ?: if (orDefault) getLayers(true).asSequence().mapNotNull { getLayer(ctx, it.id, errHolder) }.firstOrNull() else null

    fun updateLayer(layerId: Long, values: ContentValues): Boolean =
        database.update(TABLE, values, "_id=?", arrayOf(layerId.toString())) > 0

    fun deleteLayer(layerId: Long): Boolean = database.delete(TABLE, "_id=?", arrayOf(layerId.toString())) > 0

    fun isLayerActive(layerId: Long): Boolean = getLayerInfo(layerId)?.isEnabled ?: false

    fun setLayerActive(layerId: Long, active: Boolean) =
        updateLayer(layerId, ContentValues().apply { put("active", if (active) 1 else 0) })

    fun setUsableAsOverlay(layerId: Long, overlay: Boolean) =
        updateLayer(layerId, ContentValues().apply { put("overlay", if (overlay) 1 else 0) })

    fun setLayerChangeListener(listener: TiledMapLayer.LoadListener?) {
        layerChangeListener = listener
    }

    /** Writes the user layers as JSON (layers.json) into [dir]. */
    fun exportLayers(dir: File): File {
        val arr = JSONArray()
        database.query(TABLE, null, "builtin=0", null, null, null, "_id").use { c ->
            while (c.moveToNext()) {
                arr.put(JSONObject().apply {
                    put("id", c.getLong(c.getColumnIndexOrThrow("_id")))
                    put("className", c.getString(c.getColumnIndexOrThrow("className")))
                    put("label", c.getString(c.getColumnIndexOrThrow("label")))
                    put("overlay", c.getInt(c.getColumnIndexOrThrow("overlay")) == 1)
                    put("config", c.getString(c.getColumnIndexOrThrow("config"))?.let { JSONObject(it) })
                })
            }
        }
        return File(dir, "layers.json").also { it.writeText(JSONObject().put("layers", arr).toString(2)) }
    }

    // ------------------------------------------------------------- queries

    fun queryLayers(selection: String?, selectionArgs: Array<String>?): ArrayList<LayerInfo> {
        val list = ArrayList<LayerInfo>()
        database.query(TABLE, null, selection, selectionArgs, null, null, "builtin DESC, _id").use { c ->
            while (c.moveToNext()) list.add(fromCursor(c))
        }
        return list
    }

    fun getLayerInfo(layerId: Long): LayerInfo? = queryLayers("_id=?", arrayOf(layerId.toString())).firstOrNull()

    fun findLayerInfo(className: String): LayerInfo? = queryLayers("className=?", arrayOf(className)).firstOrNull()

    /**
     * The visible, active layers ([overlays]: the overlays); without a connection ([online]
     * false) those that only work online are left out.
     */
    fun getLayers(online: Boolean, overlays: Boolean = false): List<LayerInfo> =
        queryLayers("hidden=0 AND active=1 AND overlay=?", arrayOf(if (overlays) "1" else "0"))
            .filter { online || !it.isOnlineOnly }

    /** The keys of the layers that have tiles stored in the tile cache. */
    fun getLayers(): List<String> = getCachedLayerInfos().map { it.key }

    /** The registered layers whose class cannot be loaded. */
    fun getLayers(@Suppress("UNUSED_PARAMETER") ctx: Context): List<LayerInfo> =
        queryLayers(null, null).filter { instantiate(it.className) == null }

    /** Base layers ([overlays] false) or overlays; [showAll] includes the hidden ones. */
    fun getLayerList(showAll: Boolean, overlays: Boolean = false, excludedId: Long? = null): ArrayList<LayerInfo> =
        queryLayers(
            (if (showAll) "" else "hidden=0 AND ") + "overlay=? AND _id<>?",
            arrayOf(if (overlays) "1" else "0", (excludedId ?: Long.MIN_VALUE).toString())
        )

    fun getTiledLayers(showAll: Boolean): ArrayList<LayerInfo> = getLayerList(showAll)

    fun getOverlayLayers(showAll: Boolean, @Suppress("UNUSED_PARAMETER") includeUser: Boolean): ArrayList<LayerInfo> =
        getLayerList(showAll, true)

    /** The built-in layers; [visibleOnly] leaves out the hidden ones. */
    fun getLayerInfos(visibleOnly: Boolean): ArrayList<LayerInfo> =
        queryLayers("builtin=1" + if (visibleOnly) " AND hidden=0" else "", null)

    /** The user layers; [visibleOnly] leaves out the hidden ones, [overlays] false the overlays. */
    fun getTmsLayerInfos(visibleOnly: Boolean, overlays: Boolean): ArrayList<LayerInfo> =
        queryLayers("builtin=0" + (if (visibleOnly) " AND hidden=0" else "") + if (overlays) "" else " AND overlay=0", null)

    /** The layers with tiles in their folder of the tile cache. */
    fun getCachedLayerInfos(): ArrayList<LayerInfo> =
        queryLayers(null, null).filterTo(ArrayList()) { info ->
            val prefix = cachePrefixOf(info) ?: return@filterTo false
            File(AppStorageHelper.getTileCacheRoot(appContext), prefix).list()?.isNotEmpty() == true
        }

    private fun cachePrefixOf(info: LayerInfo): String? =
        configOf(info.id)?.optString("cache")?.takeIf { it.isNotEmpty() }
            ?: instantiate(info.className)?.cachePrefix?.trimEnd('/')

    private fun configOf(layerId: Long): JSONObject? =
        database.query(TABLE, arrayOf("config"), "_id=?", arrayOf(layerId.toString()), null, null, null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) JSONObject(c.getString(0)) else null
        }

    // ------------------------------------------------------------- layer instances

    /** A map layer for the row, with the user configuration applied; null if it can't be made. */
    fun getLayer(ctx: Context, layerId: Long, errHolder: TileResultHolder? = null): TiledMapLayer? {
        val info = getLayerInfo(layerId) ?: return null
        val layer = instantiate(info.className) ?: return null
        configOf(layerId)?.let { cfg ->
            if (layer is CustomTileCacheInfo) layer.initialize(ctx, CustomTileCacheInfo.Config(
                cfg.optString("scheme"), cfg.optString("baseUrl"), cfg.optString("urlSuffix").takeIf { it.isNotEmpty() },
                cfg.optString("label", info.label), cfg.optString("cache").takeIf { it.isNotEmpty() },
                cfg.optString("ext").takeIf { it.isNotEmpty() }, info.boundingBox,
                cfg.optInt("minZoom"), cfg.optInt("maxZoom", 18), cfg.optInt("tileSize", 256),
                cfg.optBoolean("cacheable", true), cfg.optBoolean("overlay")
            ), errHolder)
            else TiledMapLayer.InitConfig(
                cfg.optString("baseUrl"), cfg.optString("label", info.label),
                cfg.optString("cache").takeIf { it.isNotEmpty() }, cfg.optString("ext").takeIf { it.isNotEmpty() },
                cfg.optInt("minZoom"), cfg.optInt("maxZoom", 18), cfg.optInt("tileSize", 256),
                cfg.optBoolean("cacheable", true), cfg.optBoolean("overlay")
            ).let { c ->
                // a tile file layer opens its file as it is set up
                if (layer is TileSourceLoader) layer.load(ctx, c, errHolder) else layer.initialize(ctx, c, errHolder)
            }
        }
        // The layer's id travels in expirationMillis: the map screen and the layer lists read it there.
        layer.expirationMillis = layerId
        // a base layer the row marks usable as overlay (setUsableAsOverlay) is both
        if (info.isOverlay && layer.layerType == TiledMapLayer.LayerType.BaseLayer) layer.layerType = TiledMapLayer.LayerType.BaseLayerAndOverlay
        layerChangeListener?.let { if (!layer.isLoaded) layer.startDownload(ctx, it) }
        return layer
    }

    fun getLayer(ctx: Context, layerId: Long, @Suppress("UNUSED_PARAMETER") withConfig: Boolean): TiledMapLayer? = getLayer(ctx, layerId)

    fun getLayer(ctx: Context, key: String?): TiledMapLayer? {
        key ?: return null
        val info = queryLayers("key=?", arrayOf(key)).firstOrNull() ?: return null
        return getLayer(ctx, info.id)
    }

    fun getTiledMapLayer(ctx: Context, layerId: Long): TiledMapLayer? = getLayer(ctx, layerId)

    fun getTiledLayer(ctx: Context, layerId: Long): TiledMapLayer? = getLayer(ctx, layerId)

    fun getTiledMapLayerById(ctx: Context, layerId: Long): TiledMapLayer? = getLayer(ctx, layerId)

    fun createTiledMapLayer(ctx: Context, layerId: Long): TiledMapLayer? = getLayer(ctx, layerId)

    fun findLayer(ctx: Context, layerId: Long): TiledMapLayer? = getLayer(ctx, layerId)

    /** A new instance of a layer class (no-argument constructor). */
    fun <T : TiledMapLayer> create(@Suppress("UNUSED_PARAMETER") ctx: Context, clazz: Class<T>): T? = try {
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    } catch (e: Exception) {
        null
    }

    private fun instantiate(className: String): TiledMapLayer? = try {
        val clazz = Class.forName(className)
        if (TiledMapLayer::class.java.isAssignableFrom(clazz)) {
            clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as TiledMapLayer
        } else null
    } catch (e: Exception) {
        null
    } catch (e: LinkageError) {
        null
    }

    private fun fromCursor(c: Cursor): LayerInfo {
        fun col(name: String) = c.getColumnIndexOrThrow(name)
        val bbox = if (c.isNull(col("north"))) null else
            BoundingBox(c.getDouble(col("north")), c.getDouble(col("east")), c.getDouble(col("south")), c.getDouble(col("west")))
        return LayerInfo(
            c.getLong(col("_id")), c.getString(col("key")), c.getString(col("className")),
            c.getString(col("label")) ?: "", c.getString(col("desc")), c.getInt(col("builtin")) == 1,
            c.getInt(col("overlay")) == 1, c.getInt(col("hidden")) == 1, c.getInt(col("active")) == 1,
            c.getInt(col("bulkdownload")) == 1, c.getInt(col("online")) == 1, c.getInt(col("minZoom")),
            c.getInt(col("maxZoom")), c.getInt(col("projection")), bbox
        )
    }

    companion object : SQLiteDbCache<CacheDownloader>(::CacheDownloader) {
        private const val DB_NAME = "layers.db"
        private const val DB_VERSION = 1
        private const val TABLE = "layers"

        /** The companion itself, for callers writing CacheDownloader.instance.get(ctx). */
        val instance: CacheDownloader.Companion get() = this
    }
}
