package editing

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.dialog2.NameInputDialogFragment
import app.geo.DialogHelper
import app.geo.MeasureValue
import app.geo.UnitConverter
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.R

/**
 * The measuring mode: its title is the length of the measured line, its subtitle the area the
 * points close (from three points on); save asks for a name, under which the activity stores the
 * measurement ([ACTION_SAVE]).
 */
class MeasureCallback(private val activity: BaseMapActivity2) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(0, ACTION_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val handler = activity.gestureHandler?.getMeasureHandler() ?: return false
        mode.title = UnitConverter.formatDistance(handler.getDistance(), null).formatWithValue(activity)
        mode.subtitle = if (handler.getPoints().size < 3) null
        else UnitConverter.formatArea(handler.getArea(), null, MeasureValue()).formatWithValue(activity)
        return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != ACTION_SAVE) return false
        val args = Bundle().apply {
            putString("title", activity.getString(R.string.save))
            putString("name.hint", activity.getString(R.string.name))
            putInt("action", ACTION_SAVE)
        }
        DialogHelper.show(activity, NameInputDialogFragment().apply { arguments = args })
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.gestureHandler?.setMeasureActionMode(null)
        activity.gestureHandler?.endMeasurement()
    }

    companion object {
        /** The save item, and the action code the name for the measurement comes back under. */
        const val ACTION_SAVE = 2320
    }
}
