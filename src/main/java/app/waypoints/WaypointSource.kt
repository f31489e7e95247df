package app.waypoints

import android.content.Context
import android.net.Uri
import app.export.ImportOptions
import com.miberen.mapapp.ExportUtils.ExportFormat
import com.miberen.mapapp.ImportProgress
import org.json.JSONObject
import sensors.TrackPoint
import sensors.WaypointItem
import java.io.File

/**
 * A store of tracks: their points, folders, import, export and JSON form.
 */
interface WaypointSource {
    fun getTrackPoints(trackId: Long): ArrayList<TrackPoint>?

    fun importTrack(ctx: Context, format: ExportFormat?, uri: Uri, name: String?, importOptions: ImportOptions?, progress: ImportProgress?): LongArray?

    fun toJson(vararg trackIDs: Long): JSONObject

    fun getFolders(): ArrayList<WaypointItem>

    fun exportTracks(ctx: Context, format: ExportFormat, toDir: File, fileName: String?, items: LongArray): File?
}
