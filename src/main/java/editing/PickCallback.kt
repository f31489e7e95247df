package editing

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.R

/**
 * The pick mode: the map is moved under its centre, and the point picked there opens in the
 * point sheet (coordinates, address, what can be done with it).
 */
class PickCallback(private val activity: BaseMapActivity2) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(R.string.basemap_pick_location)
        menu.add(0, MENU_PICK, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != MENU_PICK) return false
        val center = activity.mapView.getMapCenter()
        mode.finish()
        activity.gestureHandler?.showGeoPointSheet(center)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.gestureHandler?.setPickActionMode(null)
    }

    private companion object {
        const val MENU_PICK = 1
    }
}
