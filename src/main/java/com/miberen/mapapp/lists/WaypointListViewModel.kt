/*
 * Backs the waypoint list with the waypoint database. Queries, folder creation, deletion and
 * renaming run in the view model's scope, and each ends with reload() so that itemsLiveData shows
 * the change. Folders are waypoints flagged isFolder, and their children point to them through
 * parentId.
 */
package com.miberen.mapapp.lists

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.routes.WaypointDatabase
import com.miberen.mapapp.R
import kotlinx.coroutines.launch
import sensors.GeoPoint3
import sensors.Waypoint
import sensors.WaypointItem

/** The waypoints and waypoint folders of the current folder, from the waypoint store. */
class WaypointListViewModel(app: Application) : ItemListViewModel<Waypoint>(app) {

    private val store = WaypointDatabase.getOrCreate(app)

    override val itemsLiveData = MutableLiveData<ArrayList<Waypoint>>()

    override val listTitle: String = resources.getString(R.string.waypoints)

    override fun query(selection: String, selectionArgs: Array<String>, orderBy: String) =
        store.query(selection, selectionArgs, orderBy, null)

    override fun refresh() = reload()

    /**
     * Waypoints carry their own coordinates, so the item is its own location; the cast throws for
     * any other WaypointItem.
     */
    override fun getItemLocation(item: WaypointItem): GeoPoint3 = item as Waypoint

    override fun createFolder(name: String) {
        scope.launch {
            // A folder has no position, so it is stored at 0/0 with the time it was made.
            store.addWaypoint(Waypoint(name, 0.0, 0.0, System.currentTimeMillis()).apply {
                isFolder = true
                // At the top level, with no current folder, parentId is -1.
                parentId = currentFolder?.id ?: -1L
            })
            reload()
        }
    }

    override fun getItemsInFolder(id: Long, text: String?): List<WaypointItem> =
        store.query("parentId=?", arrayOf(id.toString()), text, null)

    /** Deletes the waypoint, or the folder with the waypoints in it. */
    override fun deleteItem(id: Long) {
        scope.launch {
            // For a plain waypoint the query finds no children, so only its own id remains.
            val ids = getItemsInFolder(id).map { it.id } + id
            store.deleteWaypoints(ids.toLongArray())
            reload()
        }
    }

    override fun renameItem(id: Long, name: String) {
        scope.launch {
            store.getWaypoint(id)?.let {
                it.name = name
                store.updateWaypoint(it)
            }
            reload()
        }
    }

    override fun formatSelectionCount(selectedItemCount: Int): String =
        resources.getQuantityString(R.plurals.tracking_waypoints_selected, selectedItemCount, selectedItemCount)

    /** Ends the selection. */
    fun clearAll() = clearSelection()
}
