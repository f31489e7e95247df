package tasks

import android.app.Activity
import app.routes.WaypointDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Deletes waypoints off the main thread. The waypoint store tells its listeners (lists, map
 * overlays) of the deletion.
 */
class DeleteWaypointTask(activity: Activity) {

    private val appContext = activity.applicationContext

    fun execute(vararg ids: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            WaypointDatabase.getInstance(appContext).deleteWaypoints(ids)
        }
    }
}
