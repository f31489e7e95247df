/*
 * Serves as the shared base screen for lists of stored items and their folders. It sets up a
 * RecyclerView, a folder header, a last-location strip and optional ads, then routes menu, dialog,
 * back-key and wizard events to the ItemListViewModel that each subclass supplies. Data flows one
 * way from the model's LiveData into the views through observers registered in onCreate, and user
 * actions write back through sortOrder, currentFolder, createFolder, renameItem and deleteItem.
 * Menu item ids 128 to 134 link onCreateOptionsMenu, onOptionsItemSelected and
 * onPrepareOptionsMenu, while the action codes 129 and 5 link each name dialog to its branch in
 * onNameResult.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AdsController
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TrackingServiceConnector
import com.miberen.mapapp.wizard.WizardLauncher
import app.dialog2.ExportDialogFragment
import app.dialog2.FolderSelectDialog
import app.dialog2.NameInputDialogFragment
import app.dialog2.ConfirmDialog
import app.geo.DialogHelper
import app.geo.LocationUtil
import app.geo.ViewAnimator2
import sensors.WaypointItem
import theme.AnimRes
import theme.BoolResIds
import theme.CommonStrings

/**
 * Base activity implementation for listing and handling db items.
 */
abstract class BaseItemListActivity : BaseActivity(),
    NameInputDialogFragment.NameResultListener, ConfirmDialog.ConfirmListener, FolderSelectDialog.FolderSelectCallback {

    private lateinit var frameLayout: FrameLayout
    protected lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var folderHeaderContainer: View
    private lateinit var leftBorderView: View
    private lateinit var tvHolderHeader: TextView
    private lateinit var folderUpView: AppCompatImageView
    private lateinit var locationContainer: View
    private lateinit var tvLastLocation: TextView

    private var adsController: AdsController? = null

    /**
     * Owned by subclasses; onSubActivityResult finishes it after a confirmed delete so the
     * selection UI closes before the list refreshes.
     */
    protected var actionMode: ActionMode? = null
    /**
     * A new connector is created in every onResume and unbound in onPause, so it is only
     * meaningful between those two calls; subclasses can read it but not replace it.
     */
    protected var locationTracker: TrackingServiceConnector? = null
        private set
    /**
     * Assigned only in onCreateOptionsMenu, so reading it before the menu is built throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var orderByMenu: SubMenu

    /**
     * The returned value picks the wizard in launchWizard and is passed to the export dialog;
     * values other than 0, 2 and 3 make the add action do nothing.
     */
    protected abstract fun getDbItemType(): Int
    abstract fun getListViewModel(): ItemListViewModel<*>
    /**
     * Calls getListViewModel on every access rather than caching, so the subclass decides whether
     * the same instance comes back.
     */
    private val viewModel: ItemListViewModel<*> get() = getListViewModel()

    abstract fun refreshItems()
    abstract fun openItem(id: Long)

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * which the Activity Result API requires.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onWizardResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = viewModel
        setContentView(ResourceIds.list_activity)

        frameLayout = findViewById(R.id.frame_layout)

        recyclerView = findViewById(R.id.recycler_view)
        // A boolean resource chooses between a two-column grid and a single-column list.
        recyclerView.layoutManager = if (resources.getBoolean(BoolResIds.use_grid_layout)) {
            GridLayoutManager(this, 2)
        } else LinearLayoutManager(this)

        tvEmpty = findViewById(android.R.id.empty)
        model.locationName.observe(this) { locName ->
            tvEmpty.text = locName
        }

        folderHeaderContainer = findViewById(R.id.folder_cardview)
        leftBorderView = findViewById(R.id.view_folder_full_screen_card_left_border)
        tvHolderHeader = findViewById(R.id.tv_hdr)
        folderUpView = findViewById(R.id.imv_folder_up)
        // The clicked view is ignored; clearing currentFolder returns the list to the root level.
        folderUpView.setOnClickListener { onFolderUpClicked(model, it) }

        // The emitted value is not used; the observer reads currentFolder instead, showing the
        // header when it is non-null and hiding it when it is null.
        model.folderSelected.observe(this) {
            val folder = model.currentFolder
            if (folder != null) {
                showFolderHeader(folder)
            } else {
                hideFolderHeader()
            }
        }
        locationContainer = findViewById(R.id.track_location_container)
        tvLastLocation = findViewById(R.id.tv_track_last_location)
        model.locationDescription.observe(this) { locAddrName ->
            if (!locAddrName.isNullOrBlank()) {
                tvLastLocation.text = locAddrName
                ViewAnimator2.showWithFade(this, locationContainer)
            }
        }

        // Ads are set up only when the launching intent carries show_ads=true; otherwise
        // adsController stays null and the later resume, pause, destroy and close calls are
        // skipped by the safe calls.
        if (intent.getBooleanExtra("show_ads", false)) {
            adsController = ActivityRegistry.getAdsProviderFactory(applicationContext).createAdsController(applicationContext)
            adsController?.also { ads ->
                if (ads.isAdsEnabled()) {
                    // The banner is attached only if the layout still holds the stub, but attach
                    // runs whenever ads are enabled.
                    findViewById<ViewStub?>(R.id.stub_ads)?.also { stub ->
                        ads.attachBanner(this, stub, null)
                    }
                    ads.attach(this)
                }
            }
        }
    }

    private fun onWizardResult(activityResult: ActivityResult) {
        // Only RESULT_OK results reach the wizard handler, and cancelled wizards are dropped; the
        // fixed REQUEST_CODE is supplied because the result launcher does not carry one.
        if (activityResult.resultCode == RESULT_OK) {
            WizardLauncher.handleActivityResult(this, WizardLauncher.REQUEST_CODE, activityResult.resultCode, activityResult.data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adsController?.unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The order values 0, 2 and 4 place add, new folder and the sort submenu in that sequence.
        menu.add(Menu.NONE, 128, 0, StringIds2.add).setIcon(DrawableIds.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 129, 2, StringIds2.new_folder).setIcon(DrawableIds.ic_new_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val smSort = menu.addSubMenu(Menu.NONE, 130, 4, StringIds2.sort_order)
        smSort.add(Menu.NONE, 131, 0, StringIds2.date)
        smSort.add(Menu.NONE, 132, 0, CommonStrings.name)
        smSort.add(Menu.NONE, 133, 0, StringIds2.distance_to_location)
        smSort.add(Menu.NONE, 134, 0, StringIds2.distance_to_map_center)
        smSort.item.setIcon(DrawableIds.ic_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Kept so subclasses can change the sort entries after the menu exists.
        orderByMenu = smSort

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Id 130, the sort submenu parent, is not handled here and falls through to super.
            128 -> {
                launchWizard()
                true
            }

            129 -> {
                // Action 129 comes back through onNameResult, which creates a folder with the
                // entered name.
                NameInputDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", this@BaseItemListActivity.getString(StringIds2.new_folder))
                        putString("name.hint", this@BaseItemListActivity.getString(CommonStrings.name))
                        putString("name.sug", this@BaseItemListActivity.getString(StringIds2.new_folder))
                        putInt("action", 129)
                    }
                }.run { DialogHelper.show(this@BaseItemListActivity, this) }
                true
            }

            131 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.Date
                true
            }

            132 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.Name
                true
            }

            133 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.DistanceDeviceLocation
                true
            }

            134 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.DistanceMapCenter
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Disables the entry for the active order so it cannot be picked again. For example, with
     * sortOrder Name, item 132 is disabled, 131 and 134 are enabled, and 133 is enabled only if
     * the model has a location. New folder is hidden while inside a folder.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val sortOrder = viewModel.sortOrder

        menu.findItem(129)?.isVisible = !isFolderSelected()
        menu.findItem(131)?.isEnabled = sortOrder != ItemListViewModel.SortOrder.Date
        menu.findItem(132)?.isEnabled = sortOrder != ItemListViewModel.SortOrder.Name
        menu.findItem(133)?.also {
            it.isEnabled = sortOrder != ItemListViewModel.SortOrder.DistanceDeviceLocation && viewModel.hasLocation()
        }
        menu.findItem(134)?.also {
            it.isEnabled = sortOrder != ItemListViewModel.SortOrder.DistanceMapCenter
        }

        return true
    }

    private fun launchWizard() {
        when (getDbItemType()) {
            0 -> WizardLauncher.launchNew(this, activityResultLauncher)
            2 -> WizardLauncher.launchImport(this, activityResultLauncher)
            3 -> WizardLauncher.launchEdit(this, activityResultLauncher)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is always consumed and handled by onHomePressed, so inside a folder it
        // leaves the folder instead of closing the screen.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onHomePressed()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        locationTracker = TrackingServiceConnector(this)
        adsController?.resume()
    }

    override fun onPause() {
        super.onPause()
        locationTracker?.unbind()
        adsController?.pause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the wizard can continue once the requested permission is answered.
        WizardLauncher.handlePermissionResult(this, requestCode)
    }

    override fun onHomePressed() {
        // Back works in two steps: from a folder it returns to the root list, and from the root it
        // closes ads and finishes.
        if (isFolderSelected()) {
            viewModel.currentFolder = null
        } else {
            adsController?.close(this)
            finish()
        }
    }

    /**
     * Check if we have to filter.
     *
     * @return `true` if we have to filter,
     * `false` if we have a "root" call.
     */
    private fun isFolderSelected() = viewModel.currentFolder != null

    private fun onFolderUpClicked(viewModel: ItemListViewModel<*>, view: View?) {
        viewModel.currentFolder = null
    }

    /**
     * When the filter is on, add a special header.
     */
    private fun showFolderHeader(folder: WaypointItem) {
        // The root list position is saved before the folder contents replace it, so
        // scrollToCurrentPosition can restore it later.
        saveScrollPosition()

        val inAnim = ViewAnimator2.loadAnimation(this, AnimRes.anim_in).apply {
            // start on the first frame
            startTime = -1L
        }
        // One animation instance is shared by the list frame, the border and the header, so all
        // three move together.
        frameLayout.animation = inAnim
        leftBorderView.animation = inAnim
        leftBorderView.visibility = View.VISIBLE
        folderHeaderContainer.animation = inAnim
        folderHeaderContainer.visibility = View.VISIBLE
        tvHolderHeader.text = folder.name
    }

    private fun hideFolderHeader() {
        val outAnim = ViewAnimator2.loadAnimation(this, AnimRes.anim_out)
        val inAnim = ViewAnimator2.loadAnimation(this, AnimRes.anim_in).apply {
            // start on the first frame
            startTime = -1L
        }
        // The list animates in while the border and header animate out and are removed from
        // layout.
        frameLayout.animation = inAnim
        leftBorderView.animation = outAnim
        leftBorderView.visibility = View.GONE
        folderHeaderContainer.animation = outAnim
        folderHeaderContainer.visibility = View.GONE
    }

    /**
     * Show the export dialog
     *
     * @param showExportOnly If set, the dialog is marked as export only.
     */
    fun showExportDialog(showExportOnly: Boolean) {
        // When the model reports no descendant ids, no dialog is shown.
        val descendantIds = viewModel.descendantIds
        if (!descendantIds.isNullOrEmpty()) {
            val exportDlg = ExportDialogFragment().apply {
                arguments = Bundle().apply {
                    if (showExportOnly) {
                        // The key is added only when true, so for a normal dialog it is absent
                        // rather than false.
                        putBoolean("export_only", true)
                    }
                    putInt("dbItemType", getDbItemType())
                    putLongArray("dbItemIDs", descendantIds.toLongArray())
                }
            }
            DialogHelper.show(this, exportDlg)
        }
    }

    fun showFolderPicker(basePathName: String) {
        val fsd = FolderSelectDialog().apply {
            arguments = Bundle().apply {
                putLong("folderId", -1L)
                putString("title", this@BaseItemListActivity.getString(StringIds2.select_folder))
                putString("base_path_name", basePathName)
            }
        }
        DialogHelper.show(this, fsd)
    }

    override fun onNameResult(action: Int, name: String, itemIds: LongArray?, extras: Bundle?) {
        when (action) {
            // create a new folder
            129 -> {
                viewModel.createFolder(name)
            }

            // rename the selected item
            5 -> {
                // Only the first id is renamed; a null or empty array skips the rename.
                itemIds?.firstOrNull()?.also { itemId ->
                    viewModel.renameItem(itemId, name)
                }
            }
        }
    }

    override fun onDialogCancelled(action: Int) {
        //NOP
    }

    /**
     * Supplies folder contents to FolderSelectDialog, sorted by itemType in descending order and
     * then by name.
     */
    override fun getFolderItems(folderId: Long): List<WaypointItem> {
        return viewModel.getItemsInFolder(folderId, "itemType DESC, name")
    }

    override fun onSubActivityResult(requestCode: Int, intent: Intent?) {
        // Request code 2 is the confirmed delete: the selected folders and items go, then the list refreshes.
        if (requestCode == ListActionModeCallback.MENU_ID_DELETE) {
            // Each selected id is deleted one at a time; the action mode is ended before the
            // refresh so the list redraws without the selection state.
            viewModel.getAllSelectedIds().forEach { viewModel.deleteItem(it) }
            actionMode?.finish()
            viewModel.refresh()
        }
    }

    override fun onSecondaryResult(requestCode: Int, intent: Intent?) {
        // NOP
    }

    override fun onSelectionChanged(selectionCount: Int) {
        //NOP
    }

    /**
     * Save the current scroll position.
     */
    protected fun saveScrollPosition() {
        val llm = recyclerView.layoutManager

        // Both layout managers set in onCreate match the first branch, because GridLayoutManager
        // extends LinearLayoutManager.
        when (llm) {
            is LinearLayoutManager -> viewModel.savePosition(llm.findFirstVisibleItemPosition())
            is GridLayoutManager -> viewModel.savePosition(llm.findFirstVisibleItemPosition())
        }
    }

    /**
     * When we have a saved scroll position, then scroll
     * to this position.
     */
    protected fun scrollToCurrentPosition() {
        val llm = recyclerView.layoutManager
        val savedPosition = viewModel.getSavedPosition()
        // NO_POSITION means nothing was saved, so the list stays where it is.
        if (savedPosition != RecyclerView.NO_POSITION) {
            when (llm) {
                is LinearLayoutManager -> llm.scrollToPosition(savedPosition)
                is GridLayoutManager -> llm.scrollToPosition(savedPosition)
            }
        }
    }

    fun showRenameDialog(id: Long) {
        // An id the model cannot find shows no dialog; action 5 sends the entered name back to the
        // rename branch of onNameResult.
        viewModel.findItemById(id)?.also { item ->
            NameInputDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt("action", 5)
                    putLongArray("itemIds", longArrayOf(item.id))
                    putString("name.sug", item.name)
                    putString("name.hint", this@BaseItemListActivity.getString(CommonStrings.name))
                }
            }.also { nif ->
                DialogHelper.show(this, nif)
            }
        }
    }

    /**
     * Load the sort order preference for the given preference key.
     *
     * @param prefKey The key.
     * @return The sort order or `null` if not yet stored.
     */
    protected fun loadOrderPreference(prefKey: String): ItemListViewModel.SortOrder? {
        // getPreferences uses a file private to this activity class, so each subclass keeps its
        // own stored orders.
        getPreferences(Context.MODE_PRIVATE).also { prefs ->
            val ordinal = prefs.getInt(prefKey, -1)
            if (ordinal != -1) {
                // The stored int is an enum ordinal, so reordering SortOrder changes what
                // already-saved values mean.
                val sortOrder = ItemListViewModel.SortOrder.entries[ordinal]
                // A stored device-location order is downgraded when there is no current fix; for
                // example, DistanceDeviceLocation with a null location returns DistanceMapCenter.
                return if (sortOrder == ItemListViewModel.SortOrder.DistanceDeviceLocation && LocationUtil.getCurrentLocation(this) == null) {
                    ItemListViewModel.SortOrder.DistanceMapCenter
                } else sortOrder
            }
        }
        return null
    }

    companion object {
        const val hiddenVisibility = View.GONE
    }
}
