package com.miberen.mapapp

import android.content.Context
import app.routes.CacheDownloader
import app.routes.CachedMapRepository

/**
 * Factory to create a [TiledMapLayer] instance from a
 * given [CachedMapRepository.BlockDownloadInfo].
 */
object TiledMapLayerFactory {

    /**
     * Try to get a [TiledMapLayer] from the given [CachedMapRepository.BlockDownloadInfo].
     * If that is not possible, we'll get the class via the
     * 'className' property and create an instance via reflections.
     *
     * @param ctx The current [Context].
     * @param blkDlInfo The given [CachedMapRepository.BlockDownloadInfo].
     * @return The [TiledMapLayer] instance or, if insufficient data is available, 'null'.
     */
    fun createLayer(ctx: Context, blkDlInfo: CachedMapRepository.BlockDownloadInfo): TiledMapLayer? {
        // Lookup order is layer key first, then layer info found by class name, then reflection.
        // It returns null when the key finds nothing and className is null. A layer info match
        // whose key yields no layer returns null without trying reflection.
        val cacheDownloader = CacheDownloader.getOrCreate(ctx)

        // see if we can use the layer key to find the layer
        return cacheDownloader.getLayer(ctx, blkDlInfo.layerKey) ?: blkDlInfo.className?.let { className ->

            // check if we got a layer info matching the class name
            cacheDownloader.findLayerInfo(className)?.let { layerInfo ->
                return cacheDownloader.getLayer(ctx, layerInfo.layerKey)
            }

            // otherwise load the class by its name and let the registry create an instance
            @Suppress("UNCHECKED_CAST")
            val clazz = try {
                Class.forName(className) as Class<TiledMapLayer>
            } catch (e: ClassNotFoundException) {
                return null
            }
            // A class name that cannot be loaded yields null. The
            // cast is unchecked, so the class type is not verified at this point.
            return cacheDownloader.create(ctx, clazz)
        }
    }
}
