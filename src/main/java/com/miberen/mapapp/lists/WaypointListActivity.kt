/*
 * Shows waypoints and folders in a selectable list, backed by WaypointListViewModel. Each emission
 * of itemsLiveData builds a fresh WaypointAdapter, and the old adapter's pending thumbnail loads
 * are cancelled first. Each emission of selectionSummary starts, retitles or finishes a contextual
 * action mode, whose actions act on viewModel.descendantIds. Row binding reads photos from
 * WaypointDatabase and decodes thumbnails in coroutines into the view model's bitmap cache. The
 * sort order is restored in onCreate and saved in onPause under the same preference key.
 */
package com.miberen.mapapp.lists

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.collection.LongSparseArray
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordFormat
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.SelectableAdapter
import com.miberen.mapapp.ThumbnailSizeProvider
import com.miberen.mapapp.TrackingPermissionHelper
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import app.geo.BitmapCache
import app.geo.DateFormatter
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.PhotoHelper
import app.geo.UnitConverter
import geo.bindText
import app.geo.openInMaps
import app.geo.openNavigation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.WaypointDatabase
import sensors.Waypoint
import java.io.File

class WaypointListActivity : BaseItemListActivity() {

    /**
     * Nothing in this class assigns it, so getDbItemType always returns 0.
     */
    private var dbItemType = 0

    private val viewModel by viewModels<WaypointListViewModel>()

    override fun getDbItemType(): Int = dbItemType
    override fun getListViewModel(): WaypointListViewModel = viewModel

    /**
     * Sends all descendant ids to the registry's viewer class as a long array; when there are
     * none, nothing is started.
     */
    override fun refreshItems() {
        val itemIds = viewModel.descendantIds

        if (itemIds.isNotEmpty()) {
            startActivity(Intent(this, ActivityRegistry.getInstance(this).viewerClass).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                putExtra("wps_ids", itemIds.toLongArray())
            })
        }
    }

    /**
     * Uses the extra key "wpId", while the details and edit actions below use "wp.id" for other
     * activities.
     */
    override fun openItem(itemId: Long) {
        Intent(this, EditWaypointActivity::class.java).apply {
            putExtra("wpId", itemId)
        }.also {
            startActivity(it)
        }
    }

    /** Moves the checked items (not the chosen folder itself) into [folderId]. */
    override fun onFolderSelected(folderId: Long) {
        val db = WaypointDatabase.getInstance(this)
        // The chosen folder is dropped from the ids so it cannot be moved into itself; a null
        // checkedIds leaves everything unchanged.
        val ids = viewModel.checkedIds?.filter { it != folderId } ?: return
        // The waypoints are loaded, given the new folder id and written back in one update call;
        // then the selection is cleared and the list reloaded so the moved rows disappear from the
        // current view.
        val wps = db.getWaypoints(*ids.toLongArray())
        wps.forEach { it.setFolderId(folderId) }
        db.updateWaypoints(wps)
        viewModel.clearSelection()
        viewModel.reload()
    }

    /**
     * Binds waypoint and folder rows. Its caches and coroutine scope live only as long as this
     * adapter, which setupAdapter replaces on every data change.
     */
    private class WaypointAdapter(
        ctx: Context,
        private val viewModel: ItemListViewModel<*>,
        waypoints: List<Waypoint>,
        selectionChangeListener: SelectableAdapter.SelectionListener<Waypoint>,
        checkedIds: Set<Long>?
    ) : SelectableAdapter<Waypoint, WaypointViewHolder>(ctx, waypoints, selectionChangeListener, checkedIds) {

        private val waypointIconProvider = MapIconProvider(ctx)
        private val distanceFormatter = MeasureValue()
        /**
         * Keyed by waypoint id and filled lazily in onBindViewHolder, so each place string is
         * formatted at most once per adapter.
         */
        private val placeTextCache = LongSparseArray<String>()
        private val placeFormatter: CoordFormat = CoordFormatFactory.createFromDefaultPrefs(ctx)
        private val waypointDatabase = WaypointDatabase.getInstance(ctx)
        /**
         * Bound to Dispatchers.Main so completion work touches views on the UI thread; once
         * cancelLoads cancels it, later launches in this scope do not run.
         */
        private val thumbnailScope = CoroutineScope(Dispatchers.Main)

        // ids of waypoints whose thumbnails are currently being loaded
        private val loadingIds = HashSet<Long>()

        fun cancelLoads() {
            thumbnailScope.cancel()
        }

        /**
         * The position is captured at launch, so notifyItemChanged rebinds whichever row held that
         * position when the load began.
         */
        private fun startThumbnailLoad(
            context: Context,
            wpId: Long,
            position: Int,
            thumb: File,
            cache: BitmapCache,
        ) {
            synchronized(loadingIds) { loadingIds.add(wpId) }
            thumbnailScope.launch {
                // Only the thumbnail decoding runs on the IO dispatcher. thumbnailScope uses
                // Dispatchers.Main, so the cache write, notifyItemChanged and the loadingIds
                // removal all run on the main thread.
                val bitmap = withContext(Dispatchers.IO) {
                    PhotoHelper.loadThumbnail(context, thumb, "thumb_wp_", ThumbnailSizeProvider.sizeFor(context))
                }
                // A null result leaves the cache empty, so the next bind of that row will try the
                // load again.
                if (bitmap != null) {
                    cache.put(wpId.toString(), bitmap)
                    notifyItemChanged(position)
                }
                // Removing the id lets the rebind triggered above read the freshly cached bitmap
                // instead of returning early.
                synchronized(loadingIds) { loadingIds.remove(wpId) }
            }
        }

        /**
         * Returns true only when a cached bitmap was placed in imageView. Example: the first bind
         * finds no cache entry, starts a load and returns false, so the icon is shown; after
         * decoding, notifyItemChanged rebinds, the cache hits and the photo replaces the icon.
         */
        private fun bindCachedPhoto(wp: Waypoint, imageView: ImageView, position: Int): Boolean {
            if (wp.id in loadingIds) return false
            // Only the first photo is considered; a missing file or an empty photo list falls back
            // to the icon.
            val photos = waypointDatabase.getPhotos(wp.id)
            if (photos.isNotEmpty()) {
                val file = File(photos.first().path)
                Logger.debug("${wp.name} : containsPhoto $file")
                if (file.exists()) {
                    val cache = viewModel.getDataSource()
                    val bmp = cache.get(wp.id.toString())

                    if (bmp == null) {
                        imageView.tag = wp.id
                        startThumbnailLoad(context, wp.id, position, file, cache)
                    } else {
                        imageView.setImageBitmap(bmp)
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Rows are recycled, so every view whose visibility a folder row changes is set again on
         * each bind.
         */
        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            val wp = items[position]
            val isFolder = wp.isFolder

            // Reset because the folder branch hides bottomView and nothing else below restores it.
            holder.bottomView.visibility = View.VISIBLE
            holder.photoView.also { siv ->
                if (isFolder) {
                    siv.setImageResource(R.drawable.ic_folder_24px)
                    holder.bottomView.visibility = View.GONE
                    holder.detailView.visibility = View.GONE
                    holder.distanceView.visibility = View.GONE
                    holder.trackIcon.visibility = View.GONE
                    holder.photoIcon.visibility = View.GONE
                } else if (!bindCachedPhoto(wp, siv.imageView, position)) {
                    val icon = waypointIconProvider.getIcon(wp.iconType)
                    // Clearing the drawable when there is no icon stops a recycled row from
                    // keeping the previous row's image.
                    if (icon != null) holder.photoView.setImageResource(icon.resId) else holder.photoView.setImageDrawable(null)
                }
            }
            holder.titleView.text = DateFormatter.formatDateTime(wp.time)
            holder.subtitleView.text = wp.name
            holder.timeView.bindText(wp.description)
            // These also run for folders, so they replace the GONE set in the folder branch with
            // the waypoint's track and photo flags.
            holder.trackIcon.visibility = if (wp.isTrack) View.VISIBLE else View.GONE
            holder.photoIcon.visibility = if (wp.hasPhoto) View.VISIBLE else View.GONE

            if (!isFolder) {
                // LongSparseArray.get returns null for an absent key, which marks a place string
                // not yet formatted.
                if (placeTextCache.get(wp.id) == null) {
                    val desc = placeFormatter.formatPlaceWithType(context, wp)
                    placeTextCache.put(wp.id, desc)
                }

                holder.detailView.text = placeTextCache.get(wp.id)
                holder.detailView.visibility = View.VISIBLE
            } else {
                holder.detailView.visibility = View.GONE
            }

            // The "dist" extra is read as a Double; a value of another type would make the cast
            // throw.
            if (wp.hasExtra("dist")) {
                wp.getExtra("dist").also {
                    val d = UnitConverter.formatDistance(it as Double, distanceFormatter)
                    holder.distanceView.text = d.format(context)
                }
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // Selection state is applied last, after all text and icons are bound.
            bindSelection(holder, wp.id, position, holder.photoView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val itemView = inflater.inflate(R.layout.waypoint_list_item, parent, false)
            return WaypointViewHolder(itemView)
        }
    }

    /**
     * Looks up every row view once at creation so binding does no view searches.
     */
    private class WaypointViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        val photoView: SelectableImageView = itemView.findViewById(R.id.list_item_photo)
        val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        val subtitleView: TextView = itemView.findViewById(R.id.list_item_subtitle)
        val timeView: TextView = itemView.findViewById(R.id.list_item_time)
        val bottomView: TextView = itemView.findViewById(R.id.list_item_bottom)
        val detailView: TextView = itemView.findViewById(R.id.list_item_detail)
        val distanceView: TextView = itemView.findViewById(R.id.list_item_distance)
        val trackIcon: ImageView = itemView.findViewById(R.id.list_item_track_icon)
        val photoIcon: ImageView = itemView.findViewById(R.id.list_item_photo_icon)

        /**
         * Forwards the selected state only to the text views; the photo and the two small icons
         * are not updated here.
         */
        override fun onSelectionChanged(selected: Boolean) {
            titleView.isSelected = selected
            subtitleView.isSelected = selected
            timeView.isSelected = selected
            distanceView.isSelected = selected
            detailView.isSelected = selected
            bottomView.isSelected = selected
        }
    }

    /**
     * Contextual actions for the current selection; edit (210) comes through menuEntries to the
     * base class, and the other four items are added directly in onCreateActionMode.
     */
    private inner class SelectionActionModeCallback(title: String? = null) :
        ListActionModeCallback(this@WaypointListActivity, recyclerView, title) {
        private val menuItems = listOf(ListActionModeCallback.MenuEntry(210, R.string.edit))

        override val menuEntries: List<ListActionModeCallback.MenuEntry>
            get() = menuItems

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)
            menu.add(0, 200, 0, R.string.navigate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 201, 0, R.string.open_in_native_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 202, 0, R.string.external_navigation).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 211, 0, R.string.measure).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // The navigate, native-map, external-navigation and edit actions act on the first selected id,
            // so they are enabled only when exactly one item is selected. Measure is shown only
            // for exactly two.
            val hasOne = getListViewModel().descendantIds.size == 1
            // getListViewModel() and wia.viewModel return the same instance, so both counts read
            // the same selection.
            val wia = this@WaypointListActivity
            menu.findItem(200)?.isEnabled = hasOne
            menu.findItem(201).isEnabled = hasOne
            menu.findItem(202).isEnabled = hasOne
            menu.findItem(210).isEnabled = hasOne
            menu.findItem(211)?.isVisible = wia.viewModel.descendantIds.size == 2
            return super.onPrepareActionMode(actionMode, menu)
        }

        /**
         * Each known id runs its action and reports the click as handled; unknown ids go to the
         * base callback.
         */
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                200 -> {
                    startTracking()
                    true
                }

                202 -> {
                    startExternalNavigation()
                    true
                }

                201 -> {
                    openInNativeMap()
                    true
                }

                210 -> {
                    // Opens AddWaypointFromCoordinatesActivity for the first selected id; with no
                    // selection nothing is started, but the click is still reported as handled.
                    viewModel.descendantIds.firstOrNull()?.also { wpId ->
                        val wia = this@WaypointListActivity
                        Intent(wia, AddWaypointFromCoordinatesActivity::class.java).apply {
                            putExtra("wp.id", wpId)
                            wia.startActivity(this)
                        }
                    }
                    true
                }

                211 -> {
                    startMeasureIntent()
                    true
                }

                else -> super.onActionItemClicked(actionMode, menuItem)
            }
        }

        /**
         * Does nothing while locationTracker or its bound service is null; the activity finishes
         * only when the helper reports that navigation started.
         */
        private fun startTracking() {
            locationTracker?.boundService?.also { trackingService ->
                val act = this@WaypointListActivity
                val listViewModel = act.getListViewModel()
                // first() relies on the action being enabled only with exactly one selected id; an
                // empty list would throw.
                val wp = listViewModel.findItemById(listViewModel.descendantIds.first()) ?: return@also
                if (TrackingPermissionHelper.startWaypointNavigation(act, trackingService, wp)) {
                    act.finish()
                }
            }
        }

        private fun startExternalNavigation() {
            val listViewModel = getListViewModel()
            // Like startTracking, this needs a non-empty selection, and an id that no longer
            // matches an item ends the call without effect.
            val wp = listViewModel.findItemById(listViewModel.descendantIds.first()) ?: return
            val wia = this@WaypointListActivity
            wp.openNavigation(wia)
        }

        private fun openInNativeMap() {
            val listViewModel = getListViewModel()
            val wp = listViewModel.findItemById(listViewModel.descendantIds.first()) ?: return

            val wia = this@WaypointListActivity
            wp.openInMaps(wia)
        }
    }

    /**
     * Builds a new adapter for each list emission, carrying over the view model's checked ids so
     * the selection survives the swap.
     */
    private fun setupAdapter(wpts: List<Waypoint>) {
        val listener = object : SelectableAdapter.SelectionListener<Waypoint> {
            override fun onItemClicked(id: Long) {
                // Ids with no matching item are ignored.
                val clickedItem = viewModel.findItemById(id) ?: return

                this@WaypointListActivity.let { wia ->
                    if (clickedItem.isFolder) {
                        // A folder click only changes currentFolder; a waypoint click opens its
                        // details screen.
                        viewModel.currentFolder = clickedItem
                    } else {
                        Intent(wia, WaypointDetailsActivity::class.java).apply {
                            putExtra("wp.id", clickedItem.id)
                        }.also { intent ->
                            wia.startActivity(intent)
                        }
                    }
                }
            }

            // Always false, whichever item is passed.
            override fun canSelectItem(clickedItem: Waypoint): Boolean = false

            // The view model keeps the selection; invalidating the action mode reruns
            // onPrepareActionMode so item enablement follows the new count.
            override fun onSelectionChanged(checkedIDs: Set<Long>, element: Waypoint?) {
                viewModel.updateSelection(checkedIDs, element)
                actionMode?.invalidate()
            }
        }

        // The scroll position is saved before the adapter is replaced and restored after, so
        // rebuilding the list does not jump to the top.
        saveScrollPosition()
        val adapter = WaypointAdapter(this, viewModel, wpts, listener, viewModel.checkedIds).also {
            it.clickMode = SelectableAdapter.ClickMode.LongCLickToSwitchSelectionMode
            it.multiSelect = true
        }
        (recyclerView.adapter as? WaypointAdapter)?.cancelLoads()
        recyclerView.adapter = adapter
        scrollToCurrentPosition()
    }

    /**
     * Same launch path as refreshItems but with "measure_wps" as the view type; the measure action
     * is shown only when two ids are selected.
     */
    private fun startMeasureIntent() {
        val itemIds = viewModel.descendantIds
        if (itemIds.isNotEmpty()) {
            startActivity(Intent(this, ActivityRegistry.getInstance(this).viewerClass).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "measure_wps")
                putExtra("wps_ids", itemIds.toLongArray())
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The saved order is applied before the observers are registered.
        loadOrderPreference("wpListSortOrder")?.also {
            viewModel.sortOrder = it
        }

        // A new list also changes whether clear-selection is visible, so the options menu is
        // invalidated before the adapter is rebuilt.
        viewModel.itemsLiveData.observe(this) {
            invalidateOptionsMenu()
            setupAdapter(it)
        }
        viewModel.selectionSummary.observe(this) { summary ->
            if (summary != null) {
                // Starts an action mode only if none is active; later summaries retitle it and
                // refresh its items.
                actionMode = actionMode ?: startSupportActionMode(SelectionActionModeCallback())
                actionMode?.title = summary
                actionMode?.invalidate()
            } else {
                // A null summary means nothing is selected, so the mode is closed and its
                // reference dropped.
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    /**
     * The order values 1 and 6 place these items among whatever the base menu adds.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 100, 1, R.string.add_waypoint)
            .setIcon(R.drawable.ic_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, 101, 6, R.string.menu_clear_selection).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            100 -> {
                val wia = this
                // When a folder is open its id is passed as "folderId"; at the top level no folder
                // extra is sent.
                Intent(wia, AddWaypointFromCoordinatesActivity::class.java).also { intent ->
                    viewModel.currentFolder?.also { folder ->
                        intent.putExtra("folderId", folder.id)
                    }

                    val transAnim = ActivityOptions.makeSceneTransitionAnimation(wia)
                    wia.startActivity(intent, transAnim.toBundle())
                }

                true
            }

            101 -> {
                viewModel.clearAll()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Stores the ordinal under the key that onCreate passes to loadOrderPreference.
     */
    override fun onPause() {
        super.onPause()
        getPreferences(Context.MODE_PRIVATE).edit()?.also { editor ->
            editor.putInt("wpListSortOrder", viewModel.sortOrder.ordinal)
            editor.apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // findItem results are dereferenced without null checks, so items 133 and 101 must exist
        // in the menu by this point.
        menu.findItem(133).isVisible = viewModel.hasLocation()
        // A null or empty list hides clear-selection.
        menu.findItem(101).isVisible = viewModel.itemsLiveData.value?.isNotEmpty() ?: false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen, so changes made in other activities appear in the
        // list.
        viewModel.reload()
    }

    /**
     * Thumbnail coroutines are cancelled before the activity is torn down, so none of them
     * notifies the adapter afterwards.
     */
    override fun onDestroy() {
        (recyclerView.adapter as? WaypointAdapter)?.cancelLoads()
        super.onDestroy()
    }

    companion object
}
