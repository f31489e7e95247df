/*
 * Base for tile layers drawn from a local file. initialize requires a LocalRenderedConfig: it
 * stores that config's file and bounds, passes the bounds to onBboxChanged, marks the layer
 * initialized, and reports a missing file to an optional result holder. acceptsFile filters
 * candidate files by matching their extension against the superclass's urls list. isFileOutdated
 * compares a file's modification time with a timestamp set from outside. Subclasses supply the
 * view and the layer config.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.geo.CoordinateFormats
import app.geo.FileUtils
import sensors.BoundingBox
import java.io.File
import java.util.Locale

abstract class LocalRenderedTileLayer protected constructor(oobTileAssetName: String = "tile_oob_black_256.png") : OobTileLayer(
    oobTileAssetName), MapSourceFactory {

    /**
     * Passes label as both of the first two InitConfig arguments, along with fixed true and false
     * flags. getFile returns the file name string, while getFilePath returns the File given here.
     */
    class LocalRenderedConfig(
        private val ctx: Context,
        private val fileName: String?,
        label: String,
        private var file: File?,
        cacheName: String?,
        fileExtension: String?,
        private val bounds: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int,
        private val attributionText: String?,
        private var info: String?
    ) :
        TiledMapLayer.InitConfig(label, label, cacheName, fileExtension, minZoom, maxZoom, tileSize, true, false) {

        private var tileListener: CoordinateFormats? = null

        /**
         * Returns the bounds as given, which may be null. initialize replaces null with a default
         * box.
         */
        fun getProjection(): BoundingBox? {
            return bounds
        }

        fun getFile(): String? {
            return fileName
        }

        fun getAttribution(): String? {
            return attributionText
        }

        /**
         * Get the currently used file for the tile source
         */
        fun getFilePath(): File? {
            return file
        }

        fun setTileListener(p: CoordinateFormats) {
            this.tileListener = p
        }
    }

    private var storedBounds: BoundingBox? = null
    /**
     * Falls back to a default box until initialize has stored one.
     */
    val projectionBounds: BoundingBox
        get() = storedBounds ?: BoundingBox.createDefault()

    private var configChangedListener: TileLayerConfig.ConfigChangedListener? = null

    protected fun getConfigChangedListener(): TileLayerConfig.ConfigChangedListener? {
        return configChangedListener
    }

    fun setConfigChangedListener(configChangedListener: TileLayerConfig.ConfigChangedListener) {
        this.configChangedListener = configChangedListener
    }

    /**
     * Get the currently used file for the tile source if applicable
     *
     * @return null if source type does not need a file
     */
    var file: File? = null
        private set

    /**
     * -1 marks the value as unset; isFileOutdated returns false while it is 0 or below.
     */
    private var lastModifiedMillis: Long = -1

    fun setLastModifiedMillis(l: Long) {
        lastModifiedMillis = l
    }

    override fun acceptsFile(ctx: Context, file: File): Boolean {
        if (file != null && file.exists() && file.isFile) {
            val fileExt: String = FileUtils.getExtension(file) ?: return false

            // A null urls list accepts any file that has an extension. Otherwise "Map.MBTiles"
            // becomes ".mbtiles" and must match an entry exactly, so entries need a leading dot
            // and lowercase letters.
            val extensions = urls
            if (extensions == null) return true

            val ext = ".${fileExt.lowercase(Locale.ROOT)}"
            for (candidate in extensions) {
                if (candidate == ext) {
                    return true
                }
            }
        }
        return false
    }

    init {
        // Runs after the OobTileLayer constructor, so every instance starts transparent.
        isTransparent = true
    }

    /**
     * Sets up the layer from the given init config.
     *
     * @param ctx the Context to be used
     * @param initConfig the config to use; must be a [LocalRenderedConfig]
     * @param resultHolder an optional [TileResultHolder] to get feedback from the task
     */
    override fun initialize(ctx: Context,
                                initConfig: TiledMapLayer.InitConfig,
                                resultHolder: TileResultHolder?) {
        super.initialize(ctx, initConfig, resultHolder)

        // The type is checked only after super.initialize has already received the config.
        if (initConfig !is LocalRenderedConfig) {
            throw IllegalArgumentException("Init config must be of type LocalRenderedTCInitConfig !")
        }

        val config = initConfig
        // A null file name leaves file null. Whether the file exists is checked only further down,
        // and only for reporting.
        file = if (config.getFile() != null) File(config.getFile()) else null
        storedBounds = config.getProjection() ?: BoundingBox.createDefault()

        onBboxChanged(projectionBounds)

        setUninitialized(false)

        // A missing file is reported only when a holder is given. The layer is already marked
        // initialized either way.
        if (resultHolder != null) {
            file?.let { f ->
                if (!f.exists()) {
                    resultHolder.addError("File not found", "File ${f.absolutePath} could not be found!")
                }
            }
        }
    }

    abstract fun createView(
        ownerAct: Activity,
        inflater: LayoutInflater): View

    abstract fun getLayerConfig(): TileLayerConfig

    fun isFileOutdated(ctx: Context, f: File): Boolean {
        // With lastModifiedMillis=2000, a file modified at 1500 is outdated. One modified at
        // exactly 2000 is not.
        return lastModifiedMillis > 0 && f.lastModified() < lastModifiedMillis
    }
}
