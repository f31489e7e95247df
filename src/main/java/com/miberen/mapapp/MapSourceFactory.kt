package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * A factory for a new map source.
 */
interface MapSourceFactory {
    /**
     * Each implementation must supply both urls and name, since the interface gives no defaults.
     */
    val urls: Array<String>

    val name: String

    /**
     * Create the map source from the given input file.
     *
     * @param ctx the current context.
     * @param file the input file.
     * @param coordSys the coordinate system to use.
     */
    fun createCache(ctx: Context, file: File, coordSys: CoordSystemLibrary): MapItem?

    class ProviderConfig(val enabled: Boolean = true, val label: String? = null)
}
