/*
 * Gives KML writers a single-object entry point that wraps the item in a list, or an empty list
 * for null, before calling export.
 */
package app.export

import android.content.Context
import com.miberen.mapapp.ExportManager
import java.io.File

abstract class KmlWriterBase : ExportManager {
    open fun exportObject(ctx: Context, outFile: File, item: Any?): File? {
        return export(ctx, outFile, listOfNotNull(item))
    }
}
