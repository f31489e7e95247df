/*
 * Runs the action mode for adding a waypoint. Creating it adds one Save item and shows the map
 * centre as the subtitle. refresh recomputes that subtitle from the current centre and coordinate
 * settings. Save stores a waypoint at the centre and ends the mode.
 */
package editing

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R

/**
 * The add-waypoint mode: shows the map centre in the coordinate format of the settings and
 * stores a waypoint there.
 */
class SelectionCallback(private val activity: BaseMapActivity2) : ActionMode.Callback {

    /**
     * Set only between onCreateActionMode and onDestroyActionMode, so refresh does nothing outside
     * that span.
     */
    private var mode: ActionMode? = null

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        this.mode = mode
        mode.setTitle(R.string.basemap_add_waypoint)
        menu.add(0, MENU_ADD, 0, R.string.basemap_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Relies on mode being set two lines above; otherwise refresh would return before writing
        // the first subtitle.
        refresh()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != MENU_ADD) return false
        activity.addWaypointAtMapCenter()
        // Finishing the mode leads to onDestroyActionMode, which clears mode.
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        this.mode = null
        activity.gestureHandler?.setSelectionActionMode(null)
    }

    /** Shows the map centre again, in the coordinate format now set. */
    fun refresh() {
        val m = mode ?: return
        val center = activity.mapView.getMapCenter()
        // The format is read from the default preferences on every call, so a changed coordinate
        // setting shows on the next refresh.
        val format = CoordFormatFactory.createFromPrefs(activity, PreferenceManager.getDefaultSharedPreferences(activity))
        m.subtitle = format.formatLatLon(center.latitude, center.longitude)
    }

    private companion object {
        const val MENU_ADD = 1
    }
}
