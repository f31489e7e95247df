package waypoints

import android.content.Context
import android.net.Uri
import app.export.ImportOptions
import com.miberen.mapapp.ExportUtils.ExportFormat
import com.miberen.mapapp.ImportProgress
import org.json.JSONObject
import sensors.WaypointItem
import java.io.File

/**
 * A store of routes: the list of routes and folders, import, export and JSON form.
 */
interface WaypointProvider {
    fun listRoutes(): List<WaypointItem>

    fun importFromUri(ctx: Context, fmt: ExportFormat?, uri: Uri, name: String?, options: ImportOptions?, progress: ImportProgress?): LongArray?

    fun exportRoutes(ctx: Context, exportFormat: ExportFormat, targetFolder: File, fileName: String?, routeIds: LongArray): File?

    fun exportJson(vararg itemIds: Long): JSONObject
}
