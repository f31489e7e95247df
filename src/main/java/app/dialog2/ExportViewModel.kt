/*
 * Holds the export dialog's choices and carries out the export. The dialog sets the item kind, the
 * ids or pending waypoints, the single flag and the format, and reads back the allowed formats,
 * the title and the default file name. startExport runs export on the IO dispatcher inside
 * viewModelScope, then on the main side shows an error, names the saved path or shares the file.
 * Stored items are looked up by id in the track, route, shape or waypoint store according to the
 * kind; pending items are used only when no ids are set. A null file from export counts as
 * failure.
 */
package app.dialog2

import android.app.Application
import android.content.Context
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.export.AtlWaypointZipExporter
import app.export.CsvWaypointExporter
import app.export.GpxExporter
import app.export.KmlWaypointExporter
import app.geo.ErrorFormatter
import app.geo.FileUtils
import app.geo.Logger
import app.routes.RouteStore
import app.routes.ShapesManager
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import com.miberen.mapapp.ExportManager
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.ExportUtils.ExportFormat
import com.miberen.mapapp.R
import geo.ShareHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import theme.CommonStrings
import sensors.Waypoint
import sensors.WaypointItem
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * What the export dialog exports: the kind of items (dbItemType: 0 waypoints, 2 tracks, 3 routes,
 * 10 shapes), the stored items by id or waypoints not stored yet, and the chosen format. The
 * export writes the file in the app's export folder and offers it to other apps, or, for a single
 * export, only reports where it is.
 */
class ExportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Any code other than tracks, routes and shapes falls into the waypoint branches of export,
     * getSummary and getExportTitle, but gets no formats from getAvailableFormats.
     */
    private var exportType = TYPE_WAYPOINTS
    private val pendingItems = ArrayList<Parcelable>()
    /**
     * Null means the export uses pendingItems; setTrackIds sets these ids for every kind of item.
     */
    private var itemIds: LongArray? = null
    /**
     * When true, the finished file is only named in a toast instead of being shared.
     */
    private var singleExport = false
    private var format = ExportFormat.GPX

    fun getExportType(): Int = exportType

    fun setExportType(type: Int) {
        exportType = type
    }

    /** Waypoints handed over as objects (not stored); used when no ids are set. */
    fun getPendingItems(): ArrayList<Parcelable> = pendingItems

    fun setTrackIds(ids: LongArray?) {
        itemIds = ids
    }

    fun isSingleExport(): Boolean = singleExport

    fun setSingleExport(single: Boolean) {
        singleExport = single
    }

    fun getFormat(): ExportFormat = format

    fun setFormat(format: ExportFormat) {
        this.format = format
    }

    /**
     * Formats offered for the current kind; an unknown kind gives an empty list.
     */
    fun getAvailableFormats(): List<ExportFormat> = when (exportType) {
        TYPE_WAYPOINTS -> listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.CSV, ExportFormat.MIBEREN_WAYPOINT)
        TYPE_TRACKS -> listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ, ExportFormat.CSV)
        TYPE_ROUTES -> listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ)
        TYPE_SHAPES -> listOf(ExportFormat.JSON)
        else -> emptyList()
    }

    fun getExportTitle(ctx: Context): String = ctx.getString(R.string.exportTitle, ctx.getString(
        when (exportType) {
            TYPE_TRACKS -> R.string.export_type_tracks
            TYPE_ROUTES -> R.string.export_type_routes
            TYPE_SHAPES -> R.string.export_type_shapes
            else -> R.string.export_type_waypoints
        }
    ))

    /** The file name offered: the item's name for one item, else count, kind and time. */
    fun getSummary(ctx: Context): String {
        // Both the singular and the plural label go to buildItemLabel together with the named
        // items.
        val (singular, plural) = when (exportType) {
            TYPE_TRACKS -> R.string.export_item_track to R.string.export_type_tracks
            TYPE_ROUTES -> R.string.export_item_route to R.string.export_type_routes
            TYPE_SHAPES -> R.string.export_item_shape to R.string.export_type_shapes
            else -> R.string.export_item_waypoint to R.string.export_type_waypoints
        }
        return ExportUtils.buildItemLabel(ctx.getString(singular), ctx.getString(plural), namedItems(ctx))
    }

    /**
     * Without ids only the pending WaypointItem entries count. Tracks and shapes are wrapped as
     * WaypointItem with their id and name, and routes whose lookup returns null are dropped.
     */
    private fun namedItems(ctx: Context): List<WaypointItem> {
        val ids = itemIds ?: return pendingItems.filterIsInstance<WaypointItem>()
        return when (exportType) {
            TYPE_TRACKS -> TrackDatabase.getInstance(ctx).getTrackInfos(ids).orEmpty().map { WaypointItem(it.id, it.name, false) }
            TYPE_ROUTES -> ids.toList().mapNotNull { RouteStore.getInstance(ctx).getRoute(it) }
            TYPE_SHAPES -> ShapesManager.getInstance(ctx).getShapesByIds(ids).map { WaypointItem(it.id, it.name, false) }
            else -> WaypointDatabase.getInstance(ctx).getWaypoints(*ids)
        }
    }

    /**
     * Writes the items in the chosen format to [fileName] (the format's extension ensured; a
     * blank name takes [getSummary]) in the export folder. Null when there is nothing to export.
     */
    fun export(ctx: Context, fileName: String): File? {
        // A blank or whitespace-only name takes the summary; the name is sanitized before the
        // extension check.
        val name = ExportUtils.ensureExtension(FileUtils.sanitizeFileName(fileName.ifBlank { getSummary(ctx) }), format)
        // Only the folder is kept from the export file; a path without a parent throws here, and
        // startExport reports it.
        val dir = FileUtils.getExportFile(ctx, name).parentFile!!
        val ids = itemIds
        return when (exportType) {
            // Tracks, routes and shapes need ids; without them the result is null, which
            // startExport shows as an error.
            TYPE_TRACKS -> ids?.let { TrackDatabase.getInstance(ctx).exportTracks(ctx, format, dir, name, it) }
            TYPE_ROUTES -> ids?.let { RouteStore.getInstance(ctx).exportRoutes(ctx, format, dir, name, it) }
            TYPE_SHAPES -> ids?.let { exportShapes(ctx, File(dir, name), it) }
            else -> {
                val waypoints: List<Waypoint> = if (ids != null) WaypointDatabase.getInstance(ctx).getWaypoints(*ids) else pendingItems.filterIsInstance<Waypoint>()
                // This return leaves export itself with null, not only the when branch.
                if (waypoints.isEmpty()) return null
                // Formats outside these four throw; startExport catches the exception and shows
                // its message.
                val writer = when (format) {
                    ExportFormat.GPX -> GpxExporter(ctx.getString(AppStrings.gpxCreator))
                    ExportFormat.KML -> KmlWaypointExporter(ctx)
                    ExportFormat.CSV -> CsvWaypointExporter()
                    ExportFormat.MIBEREN_WAYPOINT -> AtlWaypointZipExporter()
                    else -> throw IllegalArgumentException("format $format")
                }
                ExportManager.write(writer, ctx, File(dir, name), waypoints)
            }
        }
    }

    /** One shape: its file as it is; several: their files in a zip. */
    private fun exportShapes(ctx: Context, out: File, ids: LongArray): File? {
        // Shapes whose stored path is not an existing file are skipped.
        val shapes = ShapesManager.getInstance(ctx).getShapesByIds(ids).map { File(it.path) }.filter { it.isFile }
        if (shapes.isEmpty()) return null
        // One file is copied to out, overwriting an existing file of that name.
        if (shapes.size == 1) return shapes[0].copyTo(out, true)
        // Several files go to a zip beside out, named after it: "shapes.json" becomes
        // "shapes.zip", and that zip, not out, is returned.
        val zip = File(out.parentFile, out.nameWithoutExtension + ".zip")
        // use closes the zip stream even when copying an entry throws.
        ZipOutputStream(zip.outputStream()).use { zos ->
            for (f in shapes) {
                zos.putNextEntry(ZipEntry(f.name))
                FileInputStream(f).use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return zip
    }

    /** Exports off the main thread, then shares the file (or, for a single export, names it). */
    fun startExport(activity: FragmentActivity, fileName: String) {
        // The coroutine keeps only the application context, not the activity.
        val ctx = activity.applicationContext
        // Read before launching, so a later setSingleExport does not change this run.
        val single = singleExport
        // viewModelScope cancels the work when the view model is cleared.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(export(ctx, fileName))
                } catch (e: Exception) {
                    // Every failure is logged, then carried to the main side as a Result.
                    Logger.report(e)
                    Result.failure(e)
                }
            }
            val file = result.getOrNull()
            when {
                // A null file means either nothing to export (a success holding null) or an
                // exception; only the latter gives a specific message, else the generic error
                // string is shown.
                file == null -> Toast.makeText(ctx, result.exceptionOrNull()?.let { ErrorFormatter.message(it) } ?: ctx.getString(CommonStrings.error_occurred), Toast.LENGTH_LONG).show()
                single -> Toast.makeText(ctx, ctx.getString(R.string.export_saved, file.absolutePath), Toast.LENGTH_LONG).show()
                else -> ShareHelper.share(ctx, file, null, file.name)
            }
        }
    }

    /**
     * Item kind codes held in exportType; 1 and 4 to 9 are not used here.
     */
    companion object {
        const val TYPE_WAYPOINTS = 0
        const val TYPE_TRACKS = 2
        const val TYPE_ROUTES = 3
        const val TYPE_SHAPES = 10
    }
}
