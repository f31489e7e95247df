/*
 * Holds the form state for defining a custom tile layer and publishes changes to data-binding
 * observers through its own PropertyChangeRegistry. Each bindable setter notifies only when the
 * value really changes. The tiling scheme and image extension are stored as indices into
 * string-array resources loaded at construction. A suggestion or the base URL can fill the form,
 * and addLayer builds a CustomTileCacheInfo, hands it to CacheDownloader and dispatches the new
 * layer's state. The temporary test tile file is replaced on each createTestTile call and deleted
 * when the model is cleared.
 */
package app.layer

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel
import app.geo.CoordinateFormats
import app.geo.HtmlFormatter
import app.geo.Logger
import app.routes.CacheDownloader
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.BR
import com.miberen.mapapp.CM
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TileResultHolder
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import sensors.BoundingBox
import java.io.File
import kotlin.math.max
import kotlin.math.min

class TileLayerViewModel(app: Application) : AndroidViewModel(app), Observable {

    /**
     * Setting an equal value sends no notification, so a bound view echoing the value back causes
     * no further change event.
     */
    var baseUrl: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.baseUrl)
            }
        }
    var urlSuffix: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.urlSuffix)
            }
        }
    /**
     * Looked up on every read; an index outside the array throws.
     */
    val tilingScheme: String
        get() = tilingSchemes[tilingSchemeIndex]

    /**
     * Loaded once from resources; tilingSchemeIndex must stay inside its bounds.
     */
    private val tilingSchemes: Array<String> = app.applicationContext.resources.getStringArray(LayoutIds.tiling_schemes)
    var tilingSchemeIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.tilingSchemeIndex)
            }
        }
    val imgExt: String
        get() = imgExtensions[imgExtIndex]

    private val imgExtensions: Array<String> = app.applicationContext.resources.getStringArray(LayoutIds.img_extensions)
    var imgExtIndex: Int = 0
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.imgExtIndex)
            }
        }
    var name: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.name)
            }
        }
    var localCacheName: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.localCacheName)
            }
        }
    /**
     * Unlike the neighbouring fields, minZoom and maxZoom notify no observers when changed.
     */
    var minZoom: Int = 0
    var maxZoom: Int = 20
    var cachable: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.cachable)
            }
        }
    var overlay: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.overlay)
            }
        }
    var termsRequired: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyFieldChanged(BR.termsRequired)
            }
        }
    private var termsOfUseHref: String? = null
    val termsOfUseText: CharSequence
        get() {
            val fTermsOfUseHref = termsOfUseHref
            // A null or blank href yields empty text, so no link is shown.
            return if (fTermsOfUseHref == null || fTermsOfUseHref.isBlank()) "" else HtmlFormatter.fromHtml("I accept the <a href=\"$termsOfUseHref\">Terms of use</a>")
        }
    /**
     * Changing visible also recomputes visibility and notifies both visibility and the terms text,
     * because bound views observe those ids rather than this flag.
     */
    var visible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                visibility = if (value) View.VISIBLE else View.GONE
                notifyFieldChanged(BR.visibility)
                notifyFieldChanged(BR.termsOfUseText)
            }
        }
    /**
     * Written only through the visible setter.
     */
    var visibility: Int = View.GONE
        private set
    var busy: Boolean = false
    var enabled: Boolean = false
    private var projection: BoundingBox? = null
    private val tileSize = 256
    private val tileMath = TileMath()

    /**
     * Remembers the last test tile file so it can be deleted on the next createTestTile or in
     * onCleared.
     */
    private var testImage: File? = null

    private val propertyRegistry = PropertyChangeRegistry()

    /**
     * Null until the fragment fetches suggestions and stores them here.
     */
    var suggestions: ArrayList<TiledOnlineLayerFragment.LayerSuggestion>? = null

    override fun onCleared() {
        testImage?.let {
            if (it.exists()) it.delete();
        }
        super.onCleared()
    }

    /**
     * Apply the given [LayerSuggestion]s info to this view model
     *
     * @param sug The suggestion info
     */
    fun applySuggestion(sug: TiledOnlineLayerFragment.LayerSuggestion) {
        // Null strings become empty; urlScheme is used directly as an index, so it must be a valid
        // position in the tiling scheme array.
        this.baseUrl = sug.baseUrl ?: ""
        this.urlSuffix = sug.urlSuffix ?: ""
        this.tilingSchemeIndex = sug.urlScheme
        this.minZoom = sug.minZoom
        this.maxZoom = sug.maxZoom
        this.name = sug.name ?: ""

        // Goes through setTermsOfUseHref so visibility and the terms text update together.
        setTermsOfUseHref(sug.termsOfUseHref)

        // A null or unknown extension leaves the current selection unchanged.
        selectImgExt(sug.imgExt)
    }

    fun hasLocalCache(ctx: Context): Boolean {
        return getLocalCacheFile(ctx).exists()
    }

    private fun selectImgExt(fileExt: String?) {
        if (fileExt == null) return

        val index = imgExtensions.indexOf(fileExt)
        if (index != -1) imgExtIndex = index
    }

    /**
     * Create a test tile source.
     */
    fun createTestTile(ctx: Context): Pair<CustomTileCacheInfo, TileResultHolder> {
        testImage?.let {
            if (it.exists()) it.delete();
        }

        // The current time in milliseconds serves as the test source's local cache name; testImage
        // points at that file in the storage root.
        val filename = System.currentTimeMillis().toString()
        testImage = File(AppStorageHelper.getStorageRoot(ctx), filename)

        // Always uses cache name "test", ".png" and caching on, whatever image extension and
        // cachable values the form holds.
        return buildTileSource(ctx, tilingScheme, baseUrl, urlSuffix, "test", filename, ".png", projection, minZoom, maxZoom, true, false)
    }

    fun getLocalCacheFile(ctx: Context): File {
        return File(AppStorageHelper.getStorageRoot(ctx), localCacheName)
    }

    /**
     * Build the tile source for the entered URL and  settings.
     */
    private fun buildTileSource(ctx: Context, scheme: String?, baseUrl: String, urlSuffix: String?, tileCacheName: String, localCacheName: String,
                                imgFileExt: String, projection: BoundingBox?, minZoom: Int, maxZoom: Int, cachable: Boolean, overlay: Boolean = false): Pair<CustomTileCacheInfo, TileResultHolder> {
        val ti = CustomTileCacheInfo()
        var fixedMinZoom = minZoom

        // Bing tiles start at zoom level 1
        if (tilingScheme == "Bing" && fixedMinZoom < 1) fixedMinZoom = 1

        // The tile size is fixed at 256 pixels.
        val tiParams = CustomTileCacheInfo.Config(scheme, baseUrl, urlSuffix, tileCacheName, localCacheName, imgFileExt, projection, fixedMinZoom, maxZoom, tileSize, cachable, overlay)
        val tileResultHolder = TileResultHolder()
        ti.initialize(ctx, tiParams, tileResultHolder)

        return Pair(ti, tileResultHolder)
    }

    /**
     * A cache name is required only when caching is on; for example, cachable false with a
     * non-blank name is enough once enabled and not busy.
     */
    fun isReadyToSave(): Boolean = !busy && enabled && !name.isBlank() && (!cachable || !localCacheName.isBlank())

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyRegistry.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback?) {
        propertyRegistry.remove(callback)
    }

    fun notifyFieldChanged(id: Int) {
        propertyRegistry.notifyCallbacks(this, id, null)
    }

    fun setTermsOfUseHref(termsUseHref: String?) {
        // Does nothing for the same href; otherwise visible becomes true only for a non-blank
        // href, so "  " hides the terms text.
        if (termsOfUseHref != termsUseHref) {
            termsOfUseHref = termsUseHref
            visible = termsOfUseHref?.isBlank() == false
            // Also notified here because visible does not change when one non-blank href replaces
            // another.
            notifyFieldChanged(BR.termsOfUseText)
        }
    }

    override fun toString(): String {
        val d = "BaseURL: $baseUrl"
        val u = "urlSuffix: $urlSuffix"
        val s = "tilingScheme: $tilingScheme"
        val z = "zoom: $minZoom - $maxZoom"
        val n = "Name: $name"
        val l = "LocalCacheName: $localCacheName"
        val i = "imgExtension: $imgExt"
        val c = "cachable: $cachable"
        val o = "overlay: $overlay"

        return "$d\n$u\n$s\n$z\n$n\n$l\n$i\n$c\n$o\n"
    }

    fun getTileUrl(ctx: Context, tcInfo: TiledMapLayer): String? {
        // Falls back to the default bounding box when no projection is set.
        val bbox = projection ?: BoundingBox.Companion.getDefault()

        val display = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        // Fits the box into a square of the shorter screen side, capped by maxZoom, then raised to
        // at least minZoom; for example, a fit of 3 with minZoom 5 gives zoom 5.
        val smallerScreenSize = min(outMetrics.heightPixels, outMetrics.widthPixels)

        var zoom = CoordinateFormats.Companion.getZoomToFit(bbox, smallerScreenSize, smallerScreenSize, 1f, maxZoom, tileSize)
        zoom = max(zoom, minZoom)

        val center = bbox.getCenter()

        // The tile under the box centre at that zoom is passed to the layer to build a sample tile
        // URL.
        val tileX = tileMath.lonToTileX(center.longitude, zoom, tileSize)
        val tileY = tileMath.latToTileY(center.latitude, zoom, tileSize)

        return tcInfo.getBaseTileUrl(tileX, tileY, zoom)
    }

    fun isHttpUrl(url: String?): Boolean {
        // Case-insensitive prefix check, so "HTTPS" also passes; null gives false.
        return url?.lowercase()?.startsWith("http") ?: false
    }

    fun deriveNameFromBaseUrl() {
        val aBaseUrl = baseUrl
        if (aBaseUrl.isBlank()) return

        // Takes the last non-empty path segment; for example, a base URL ending in "/topo/" gives
        // "topo" before CM.capitalize.
        val tokens = aBaseUrl.split("/").filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return

        // Only blank fields are filled, so values the user entered are kept; the cache name is
        // derived from the final name.
        if (name.isBlank()) {
            name = CM.capitalize(tokens.last())
        }
        if (localCacheName.isBlank()) {
            localCacheName = sanitizeName(name)
        }
    }

    /**
     * For example, "Open Topo_Map" becomes "OpenTopoMap".
     */
    private fun sanitizeName(name: String) = name.replace(" ", "").replace("_", "")

    fun addLayer(ctx: Context): Boolean {
        // Returns false without side effects when the form is incomplete.
        if (!isReadyToSave()) return false

        val tileSource = buildTileSource(ctx, tilingScheme, baseUrl, urlSuffix, name, localCacheName, imgExt, projection, minZoom, maxZoom, cachable, overlay)
        val tiledLayerCfg = tileSource.first as CustomTileCacheInfo? ?: return false

        try {
            // Any exception while creating the layer is logged and shown as a toast; a null result
            // from createTiledLayer also ends in false.
            val downloader = CacheDownloader.Companion.getInstance(ctx);
            val tcInfo = downloader.createTiledLayer(ctx, tiledLayerCfg, cachable, overlay, tiledLayerCfg.projectionId)
            if (tcInfo != null) {
                // Dispatches a LayerState carrying the new layer's id, the overlay flag, a title,
                // an info text with the layer's label, and the projection.
                BaseMapActivity2.dispatch(BaseMapActivity2.LayerState(tcInfo.id, overlay, ctx.getString(
                    StringIds2.new_layer_title), ctx.getString(StringIds2.new_layer_info, tcInfo.label), projection))
                Toast.makeText(ctx, StringIds2.layer_saved, Toast.LENGTH_SHORT).show()
                return true
            }
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }
}
