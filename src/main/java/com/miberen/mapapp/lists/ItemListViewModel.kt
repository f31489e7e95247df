/*
 * Holds the state behind a folder-based waypoint list and loads the current folder's items into
 * itemsLiveData. Setting currentFolder records the folder being left and calls reload. reload
 * queries the store on a background scope, adds distances to each item, sorts the list and posts
 * it on the main thread. Selection changes arrive through updateSelection, which keeps checked
 * folders and their contents in two sets and publishes a count summary. Subclasses supply the
 * store query, item locations, folder contents and the editing operations.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.geocode.ElevationLookup
import com.miberen.mapapp.AbstractItemListFragment
import com.miberen.mapapp.CoordFormatFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.BitmapCache
import app.geo.ConnectivityHelper
import app.geo.DistanceCalculator
import app.geo.LocationUtil
import app.geo.Logger
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.WaypointItem

/**
 * Base for folder-aware waypoint lists: keeps the current folder, sort order, per-folder scroll
 * positions and the checked selection, and loads the current folder; the store query and editing
 * are left to subclasses.
 */
abstract class ItemListViewModel<T : WaypointItem>(app: Application) : AndroidViewModel(app) {

    /**
     * Items of the current folder as posted by reload; changing sortOrder re-sorts this same list
     * in place and assigns it back so observers are notified again.
     */
    abstract val itemsLiveData: MutableLiveData<ArrayList<T>>

    abstract val listTitle: String

    // id of the folder shown before the current one; list positions are saved under it
    private var previousFolderId = -1L

    /**
     * Saved list position for each folder id, with -1 used for the root; written by savePosition
     * and read by getSavedPosition.
     */
    private val positionsByFolder = HashMap<Long, Int>()

    val folderSelected = MutableLiveData(false)

    /**
     * The old id is captured before the field is overwritten. Every assignment triggers reload,
     * even the same folder again, and null switches back to the root.
     */
    var currentFolder: WaypointItem? = null
        set(value) {
            previousFolderId = field?.id ?: -1L
            field = value
            folderSelected.value = value != null
            reload()
        }

    /**
     * If no items are loaded yet, only the field changes, and the next reload applies the new
     * order.
     */
    var sortOrder = SortOrder.Date
        set(value) {
            field = value
            itemsLiveData.value?.let {
                sortItems(it, value)
                itemsLiveData.value = it
            }
        }

    /**
     * The set last passed to updateSelection, or null after clearSelection; this class only stores
     * it.
     */
    var checkedIds: Set<Long>? = null

    val selectionSummary = MutableLiveData<String?>(null)

    /**
     * selectedIds holds only checked folders, while descendantIds holds checked non-folder items
     * plus every item getItemsInFolder returns for a checked folder.
     */
    val selectedIds = HashSet<Long>()
    val descendantIds = HashSet<Long>()
    /**
     * The cache is built on the first getDataSource call, not when the model is created.
     */
    private val lazyStore = lazy { BitmapCache(app.applicationContext) }

    /**
     * Map center, read from the shared preference keys "map.lat" and "map.lon".
     * */
    private val mapCenter: GeoPoint

    /**
     * The location of the device at creation time; may be null.
     * */
    private var deviceLocation: Location? = null

    private val locationFormatter = CoordFormatFactory.createFromDefaultPrefs(app.applicationContext)

    protected val resources = app.resources
    private val distanceCalculator = DistanceCalculator()

    val locationName = MutableLiveData("")
    val locationDescription = MutableLiveData<String?>(null)

    protected val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Missing preference keys are read as 0. The device location is read once here and is not
     * updated later.
     */
    init {
        val sp = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        val lat = GeoPoint.intToCoord(sp.getInt("map.lat", 0))
        val lon = GeoPoint.intToCoord(sp.getInt("map.lon", 0))
        mapCenter = GeoPoint(lat, lon)

        deviceLocation = LocationUtil.getCurrentLocation(app.applicationContext)

        deviceLocation?.let { loc ->
            val appCtx = app.applicationContext
            if (ConnectivityHelper.isConnected(appCtx)) {
                // When the lookup returns a null or blank name, the callback falls back to the
                // formatted coordinates, just as the offline branch does.
                ElevationLookup.lookupName(
                    appCtx,
                    loc.latitude,
                    loc.longitude
                ) { name ->
                    locationDescription.value = if (name.isNullOrBlank()) {
                        locationFormatter.formatLocationWithType(appCtx, loc)
                    } else {
                        name
                    }
                }
            } else {
                locationDescription.value = locationFormatter.formatLocationWithType(appCtx, loc)
            }
        }
    }

    override fun onCleared() {
        // Cancelling the scope first stops pending reload coroutines, so none of them posts items
        // into a cleared model.
        scope.cancel()
        super.onCleared()
    }

    fun hasLocation(): Boolean {
        return deviceLocation != null
    }

    fun getSavedPosition(): Int {
        // Returns -1 when nothing is stored for the current folder; the root is stored under key
        // -1.
        return positionsByFolder[currentFolder?.id ?: -1L] ?: -1
    }

    fun savePosition(pos: Int) {
        // Writes under the folder shown before the last currentFolder change, while
        // getSavedPosition reads under the current one. Calling this after switching folders
        // therefore saves the position of the folder just left.
        positionsByFolder[previousFolderId] = pos
    }

    fun findItemById(id: Long): T? {
        return itemsLiveData.value?.find { it.id == id }
    }

    protected open fun sortItems(itemList: ArrayList<T>, order: SortOrder) {
        // The distance keys match those written by addDistances. TrackLength and RouteLength fall
        // through to date order unless a subclass overrides this method.
        val comparator = when (order) {
            SortOrder.DistanceDeviceLocation -> AbstractItemListFragment.DistanceComparator("dist")
            SortOrder.DistanceMapCenter -> AbstractItemListFragment.DistanceComparator("distMapCenter")
            SortOrder.Name -> AbstractItemListFragment.NameComparator()
            else -> AbstractItemListFragment.DateComparator()
        }

        itemList.sortWith(comparator)
    }

    abstract fun formatSelectionCount(selectedItemCount: Int): String

    /**
     * Example: checking a folder that holds 3 items adds 1 id to selectedIds and 3 ids to
     * descendantIds, giving the summary formatSelectionCount(3).
     */
    fun updateSelection(checkedIds: Set<Long>, item: WaypointItem?) {
        if (checkedIds.isEmpty()) {
            selectedIds.clear()
            descendantIds.clear()
            selectionSummary.value = null
        } else {
            // With a null item both sets stay unchanged and only the summary is computed again.
            item?.let { it ->
                if (checkedIds.contains(it.id)) {
                    Logger.debug("item selected: ${it.id}")
                    if (it.isFolder()) {
                        selectedIds.add(it.id)
                        descendantIds.addAll(getItemsInFolder(it.id).map { t -> t.id })
                    } else {
                        descendantIds.add(it.id)
                    }
                } else {
                    Logger.debug("item de-selected: ${it.id}")
                    if (it.isFolder()) {
                        selectedIds.remove(it.id)
                        descendantIds.removeAll(getItemsInFolder(it.id).map { t -> t.id }.toSet())
                    } else {
                        descendantIds.remove(it.id)
                    }
                }
            }

            // The count covers descendantIds only, so checking an empty folder gives
            // formatSelectionCount(0) rather than null.
            if (selectedIds.isEmpty() && descendantIds.isEmpty()) {
                selectionSummary.value = null
            } else {
                selectionSummary.value = formatSelectionCount(descendantIds.size)
            }
        }
        this.checkedIds = checkedIds
    }

    fun clearSelection() {
        selectedIds.clear()
        descendantIds.clear()
        checkedIds = null
        selectionSummary.value = null
    }

    protected fun addDistances(itemList: List<WaypointItem>) {
        if (itemList.isNotEmpty()) {
            for (item in itemList) {
                // Folders get no distances. "dist" is written only when a device location exists,
                // while "distMapCenter" is always written.
                if (!item.isFolder()) {
                    val pt = getItemLocation(item)
                    deviceLocation?.let { loc ->
                        item.putDistance(
                            "dist",
                            distanceCalculator.distanceFromLocation(loc, pt)
                        )
                    }
                    item.putDistance(
                        "distMapCenter",
                        distanceCalculator.distanceFromCenter(mapCenter, pt)
                    )
                }
            }
        }
    }

    /**
     * Checked folder ids come first, then item ids.
     */
    fun getAllSelectedIds(): ArrayList<Long> {
        return ArrayList<Long>().apply {
            addAll(selectedIds)
            addAll(descendantIds)
        }
    }

    /** Loads the items of the current folder (the root without one), folders first, in the sort order. */
    fun reload() {
        // Parent id and order are read before launch, so the background query works on a snapshot
        // even if either changes in the meantime.
        val parentId = currentFolder?.id ?: -1L
        val order = sortOrder
        scope.launch {
            val items = query("parentId=?", arrayOf(parentId.toString()), "itemType DESC, time DESC")
            addDistances(items)
            // sortWith is stable, so items the comparator treats as equal keep the order the query
            // returned.
            sortItems(items, order)
            // LiveData.value may only be set on the main thread.
            withContext(Dispatchers.Main) { itemsLiveData.value = items }
        }
    }

    /** The store's items matching [selection], in [orderBy]. */
    protected abstract fun query(selection: String, selectionArgs: Array<String>, orderBy: String): ArrayList<T>

    fun getDataSource() = lazyStore.value

    abstract fun getItemLocation(item: WaypointItem): GeoPoint3

    abstract fun createFolder(name:String)

    abstract fun getItemsInFolder(id: Long, text: String? = null): List<WaypointItem>

    abstract fun deleteItem(id: Long)

    abstract fun renameItem(id: Long, name: String)

    abstract fun refresh()

    companion object {
        const val MAX_LIST_ITEMS = 8
    }

    enum class SortOrder {
        Date,
        Name,
        DistanceDeviceLocation,
        DistanceMapCenter,
        TrackLength,
        RouteLength
    }
}
