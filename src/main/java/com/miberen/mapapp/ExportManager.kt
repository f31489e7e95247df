package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * A writer of one export format: writes the given items into [outFile].
 */
interface ExportManager {

    /** Returns the written file, or null when nothing could be written. */
    fun export(ctx: Context, outFile: File, items: List<*>, name: String? = null): File?

    companion object {
        /** Writes [items] with [writer] into [file]. */
        fun write(writer: ExportManager, ctx: Context, file: File, items: List<*>): File? =
            writer.export(ctx, file, items)
    }
}
