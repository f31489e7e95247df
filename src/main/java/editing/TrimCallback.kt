package editing

import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.geo.DialogHelper
import app.waypoints.BboxOverlay
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.CacheDownloadDialog
import com.miberen.mapapp.MapEventHandler
import com.miberen.mapapp.R
import sensors.BoundingBox

/**
 * The trim box mode: a box over the map whose corners can be dragged (the map's touch handler
 * passes the touches to the box overlay) marks the area whose tiles are then downloaded for the
 * shown layer. [startBox] gives the box in degrees (left west, top north, right east, bottom
 * south); without one the box covers the middle half of the shown map.
 */
class TrimCallback(private val activity: BaseMapActivity2, private val startBox: RectF?) : ActionMode.Callback {

    private var overlay: BboxOverlay? = null

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(R.string.basemap_trim_title)
        menu.add(0, MENU_DOWNLOAD, 0, R.string.basemap_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val box = startBox?.let { BoundingBox(it.top.toDouble(), it.right.toDouble(), it.bottom.toDouble(), it.left.toDouble()) }
            ?: activity.mapView.getBoundingBox().let { shown ->
                val dLat = (shown.north - shown.south) / 4
                val dLon = (shown.east - shown.west) / 4
                BoundingBox(shown.north - dLat, shown.east - dLon, shown.south + dLat, shown.west + dLon)
            }
        overlay = (MapEventHandler.getOverlayManager(activity)?.getOverlay(OVERLAY_BOUNDING_BOX) as BboxOverlay?)?.also {
            it.bbox = box
            it.mode = BboxOverlay.Mode.MASK
        }
        activity.mapView.refresh()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != MENU_DOWNLOAD) return false
        val box = overlay?.bbox ?: return false
        val layer = activity.mapView.tiledMapLayer ?: return false
        val dlg = CacheDownloadDialog()
        dlg.arguments = Bundle().apply {
            putParcelable("bbox", BoundingBox(box))
            putInt("minz", layer.minZoomLevel)
            putInt("maxz", layer.maxZoomLevel)
        }
        DialogHelper.show(activity, dlg)
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        MapEventHandler.getOverlayManager(activity)?.removeOverlay(OVERLAY_BOUNDING_BOX)
        overlay = null
        activity.gestureHandler?.setTrimActionMode(null)
        activity.mapView.refresh()
    }

    private companion object {
        const val MENU_DOWNLOAD = 1
        /** The overlay manager's id of the bounding box overlay with handles. */
        const val OVERLAY_BOUNDING_BOX = 15
    }
}
