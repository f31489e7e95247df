package com.miberen.mapapp.lists

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.routes.RouteStore
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.RouteInfo
import sensors.WaypointItem

/** The routes and route folders of the current folder, from the route store. */
class RouteListViewModel(app: Application) : ItemListViewModel<RouteInfo>(app) {

    private val store = RouteStore.getOrCreate(app)

    override val itemsLiveData = MutableLiveData<ArrayList<RouteInfo>>()

    override val listTitle: String = resources.getString(R.string.routes)

    override fun query(selection: String, selectionArgs: Array<String>, orderBy: String) =
        store.queryRoutes(selection, selectionArgs, orderBy, null)

    /** Route length orders the shortest first; the other orders are the lists' own. */
    override fun sortItems(itemList: ArrayList<RouteInfo>, order: SortOrder) {
        if (order == SortOrder.RouteLength) itemList.sortBy { it.distance } else super.sortItems(itemList, order)
    }

    override fun refresh() = reload()

    /** A route is where it starts; a route without points at 0/0. */
    override fun getItemLocation(item: WaypointItem): GeoPoint3 = store.getFirstPoint(item.id) ?: GeoPoint(0.0, 0.0)

    override fun createFolder(name: String) {
        scope.launch {
            val id = store.createRoute(getApplication(), name)
            currentFolder?.let { folder ->
                store.setParentIds(listOf(RouteInfo(id, name).apply { parentId = folder.id }))
            }
            reload()
        }
    }

    override fun getItemsInFolder(id: Long, text: String?): List<WaypointItem> =
        store.queryRoutes("parentId=?", arrayOf(id.toString()), text, null)

    /** Deletes the route, or the folder with the routes in it. */
    override fun deleteItem(id: Long) {
        scope.launch {
            store.deleteRoutes((getItemsInFolder(id).map { it.id } + id).toLongArray())
            reload()
        }
    }

    override fun renameItem(id: Long, name: String) {
        scope.launch {
            store.getRoute(id)?.let {
                it.name = name
                store.updateRouteInfo(it)
            }
            reload()
        }
    }

    /** Moves the checked routes and folders (not the folder itself) into the folder [folderId]. */
    fun moveToFolder(folderId: Long) {
        val ids = checkedIds?.filter { it != folderId } ?: return
        scope.launch {
            store.setParentIds(ids.mapNotNull { store.getRoute(it) }.onEach { it.parentId = folderId })
            withContext(Dispatchers.Main) { clearSelection() }
            reload()
        }
    }

    /** Gives the route a new name and description. */
    fun renameRoute(id: Long, name: String, desc: String) {
        scope.launch {
            store.getRoute(id)?.let {
                it.name = name
                it.desc = desc
                store.updateRouteInfo(it)
            }
            reload()
        }
    }

    /** Answers the copy dialog: copies the route, [reversed] as the dialog's check box says. */
    fun setRouteChecked(id: Long, reversed: Boolean) {
        scope.launch {
            store.copyRoute(id, reversed)
            reload()
        }
    }

    /** Hands the one selected route (null if it is gone) to [callback] on the main thread. */
    fun loadRouteInfo(callback: (RouteInfo?) -> Unit) {
        val id = descendantIds.firstOrNull() ?: return
        scope.launch {
            val route = store.getRoute(id)
            withContext(Dispatchers.Main) { callback(route) }
        }
    }

    override fun formatSelectionCount(selectedItemCount: Int): String =
        resources.getQuantityString(R.plurals.tracking_routes_selected, selectedItemCount, selectedItemCount)
}
