/*
 * Shows the cached map downloads from CachedMapRepository in a one- or two-column grid and lets
 * the user act on one selected entry at a time. loadCachedMaps reads all entries on an IO
 * coroutine and then either installs a BulkDownloadAdapter or shows the empty text. Adapter
 * selection flows through onSelectionChanged into checkedIds and a contextual action mode, whose
 * items open dialogs, activities or background tasks. Dialog answers come back through onConfirm,
 * onNameResult, onActivityResultAction or a fragment result listener, matched by action codes or a
 * request key. The DownloadController and the repository listener are attached in onResume and
 * released in onPause. While a task listed in TASK_CLASS_NAMES runs, a non-cancelable progress
 * dialog is shown and the list is disabled.
 */
package com.miberen.mapapp

import tasks.BackgroundTask
import tasks.BlockActionTask
import tasks.CancelAllTask
import tasks.TrackPointBuilder
import app.geo.ActivityState
import app.geo.DateFormatter
import app.geo.ErrorFormatter
import app.geo.FileUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.PhotoHelper
import utils.TextViewUtils
import app.geo.TrackingHelper
import app.geo.UnitConverter
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import app.dialog2.CheckBoxDialogFragment
import app.dialog2.ConfirmDialog
import app.dialog2.NameInputDialogFragment
import com.miberen.mapapp.lrt.DownloadController
import com.miberen.mapapp.lrt.TaskProgressFragment
import com.miberen.mapapp.lrt.TaskManager
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import sensors.BoundingBox
import sensors.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import theme.CommonBools
import theme.CommonStrings
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import kotlin.math.min
import com.miberen.mapapp.SelectableAdapter.SelectionListener
import com.miberen.mapapp.SelectableAdapter.ClickMode
import com.miberen.mapapp.TrackChangeListener.ChangeType

/**
 * The "bulk-download" list view.
 */
class BulkDownloadFragment : Fragment(), SelectionListener<CachedMapRepository.BlockDownloadInfo>, ConfirmDialog.ConfirmListener,
    CheckBoxDialogFragment.Callback, NameInputDialogFragment.NameResultListener, TrackChangeListener,
    DownloadController.DownloadListener {

    private lateinit var container: RelativeLayout
    /**
     * Used for displayedChild switching in loadCachedMaps, and as the post target that moves task
     * callbacks onto the UI thread.
     */
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * A new instance is created in every onResume and released in onPause. Menu and action
     * handlers that call it assume onResume has already run; before that, the lateinit access
     * throws.
     */
    private lateinit var longTaskHelper: DownloadController

    /**
     * Stays null while the list is empty, so every use goes through a safe call.
     */
    private var adapter: BulkDownloadAdapter? = null

    private var listEnabled = true
    /**
     * Block id to preselect after the next successful load; -1 means none. It comes from the
     * arguments or the saved state and is reset to -1 once applied.
     */
    private var selectedBlkDlId = -1L
    private var thumbSize = 0

    /**
     * actionMode and actionModeCallback are set together in updateActionMode and cleared together
     * in finishActionMode and onDestroyActionMode.
     */
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionModeCallback? = null

    /**
     * Latest selection reported by the adapter. It seeds ActionModeCallback.selectedIds and
     * supplies the id saved in onSaveInstanceState.
     */
    private var checkedIds: Set<Long> = HashSet()

    /**
     * The first access calls requireContext, so it must happen while the fragment is attached. The
     * application context keeps the repository from holding the activity.
     */
    private val blkManager: CachedMapRepository by lazy {
        CachedMapRepository.getOrCreate(requireContext().applicationContext)
    }

    private val layerManager: CacheDownloader by lazy {
        CacheDownloader.getOrCreate(requireContext().applicationContext)
    }

    /**
     * Reacts only to task ids in TASK_CLASS_NAMES. UI work is posted to viewSwitcher so that it
     * runs on the main thread whatever thread calls the listener.
     */
    private val taskListener = object : TaskManager.TaskListener {
        override fun onTaskStarted(task: BackgroundTask) {
            if (task.getTaskId() in TASK_CLASS_NAMES) {
                viewSwitcher.post {
                    showTaskProgress(task)
                }
            }
        }

        // Progress updates are not handled by this fragment.
        override fun onTaskProgress(taskId: String, progress: Long, maxProgress: Long, msg: CharSequence) {}

        override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) {
            if (taskId !in TASK_CLASS_NAMES) {
                return
            }
            // The list is reloaded before the dialog is removed. loadCachedMaps launches its own
            // coroutine, so this call returns at once.
            loadCachedMaps()
            viewSwitcher.post {
                // Closes the progress dialog and re-enables the list, then shows the task's
                // closing message.
                removeProgressFragment()
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Looks the dialog up by the tag that showTaskProgress uses. The list is re-enabled even when
     * no dialog is found.
     */
    private fun removeProgressFragment() {
        val fm = childFragmentManager

        fm.findFragmentByTag("pgr_frg")?.let {
            fm.beginTransaction().remove(it).commit()
        }
        setListEnabled(true)
    }

    /**
     * Passes the task id, title and message to TaskProgressFragment through its arguments. The
     * dialog cannot be cancelled, and the list stays disabled until removeProgressFragment runs.
     */
    private fun showTaskProgress(task: BackgroundTask) {
        val fragment = TaskProgressFragment()
        fragment.isCancelable = false

        val data = Bundle().apply {
            putString("task.id", task.getTaskId())
            putString("task.title", task.getTitle(requireContext()))
            putString("task.msg", task.getMessage())
            putString("action_bt_txt", getString(CommonStrings.details))
            putBoolean("task.intermediate", false)
        }

        fragment.arguments = data
        fragment.show(childFragmentManager, "pgr_frg")
        setListEnabled(false)
    }

    /**
     * Load the cached maps via a coroutine to not block the UI thread.
     */
    private fun loadCachedMaps() {
        // The scope is not tied to the fragment's lifecycle, so after the IO read returns, the
        // activity and context are checked again before any view is touched.
        CoroutineScope(Dispatchers.Main).launch {
            val cachedMaps = withContext(Dispatchers.IO) {
                blkManager.getAll()
            }

            if (!ActivityState.isAlive(activity))
                return@launch

            val ctx = context ?: return@launch

            // Shows the switcher's second child once data has arrived, whether or not it is empty.
            viewSwitcher.displayedChild = 1

            // On a null or empty result, the adapter is dropped and tvEmpty is shown.
            if (cachedMaps != null && cachedMaps.isNotEmpty()) {
                // A single click selects an item, and at most one item can be selected.
                BulkDownloadAdapter(ctx, cachedMaps, this@BulkDownloadFragment).apply {
                    clickMode = ClickMode.SingleClickSelect
                    isMultiSelect = false
                }.also { a ->
                    adapter = a
                    recyclerView.adapter = a
                    tvEmpty.visibility = View.GONE

                    // the preselected id is applied only once
                    if (selectedBlkDlId != -1L) {
                        a.selectedIds.add(selectedBlkDlId)
                        // Runs the same path as a user selection, so the action mode opens for the
                        // preselected block.
                        onCheckedChanged(setOf(selectedBlkDlId), null)
                        selectedBlkDlId = -1L
                    }
                }
            } else {
                adapter = null
                recyclerView.adapter = null
                tvEmpty.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called for a clicked item; this implementation never consumes the click.
     */
    fun handleItemClick(clickedItem: CachedMapRepository.BlockDownloadInfo): Boolean {
        return false
    }

    /**
     * Any BLK_DOWNLOAD change triggers a full reload; other change types are ignored.
     */
    override fun onBulkAction(type: ChangeType, ids: LongArray) {
        if (type == ChangeType.BLK_DOWNLOAD) {
            loadCachedMaps()
        }
    }

    /**
     * clickedItem is not read. The stored set drives both the action mode and the saved instance
     * state.
     */
    fun onCheckedChanged(checkedIDs: Set<Long>, @Suppress("UNUSED_PARAMETER") clickedItem: CachedMapRepository.BlockDownloadInfo?) {
        checkedIds = checkedIDs
        updateActionMode(checkedIDs)
    }

    /**
     * Action code 3 renames the first id in itemIds, storing the trimmed name in the "name"
     * column. Other ids in the array are ignored.
     */
    override fun onNameResult(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == 3 && itemIds != null && itemIds.isNotEmpty()) {
            CachedMapRepository.getOrCreate(requireContext()).updateBlock(
                itemIds[0],
                ContentValues().apply { put("name", name.trim()) })
        }

    }

    /**
     * Handles code 1, the delete dialog raised from the action mode, whose passthrough bundle
     * carries the block id. With the checkbox off, only the block record is deleted. With it on,
     * the block goes to startMapTask, after a second confirmation if other blocks intersect it.
     */
    override fun onConfirm(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        if (actionCode != 1) {
            return
        }

        if (passthroughBundle == null) {
            return
        }

        if (!passthroughBundle.containsKey("com.miberen.mapapp.blkDlId"))
            return

        val blkDlInfoId: Long = passthroughBundle.getLong("com.miberen.mapapp.blkDlId", -1L)
        // -1 is the default returned for a missing id, so the call stops here rather than acting
        // on a non-existent block.
        if (blkDlInfoId == -1L) return

        val blkMan = CachedMapRepository.getOrCreate(requireContext())

        if (!checkBoxState) {
            blkMan.deleteBlock(blkDlInfoId)
            return
        }

        try {
            // getIntersecting may throw. The catch below reports the error in a dialog instead of
            // starting a task.
            val intersects = blkMan.getIntersecting(blkDlInfoId)
            if (intersects == null || intersects.isEmpty()) {
                startMapTask(blkDlInfoId, null)
            } else {
                // The second dialog targets this fragment with code 2. Its returnData carries the
                // block id and the intersecting ids, which onActivityResultAction passes on to
                // startMapTask.
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", this@BulkDownloadFragment.getString(CommonStrings.delete))
                        putString("msg", this@BulkDownloadFragment.getString(StringIds2.msg_intersecting_maps))
                        putString("bt.pos.txt", this@BulkDownloadFragment.getString(CommonStrings.proceed))
                        putParcelable(
                            "returnData", Intent().apply {
                                putExtra("com.miberen.mapapp.blkDlId", blkDlInfoId)
                                putExtra("com.miberen.mapapp.intersectingIDs", intersects)
                            })
                    }
                    setTargetFragment(this@BulkDownloadFragment, 2)
                    DialogHelper.show(this@BulkDownloadFragment, this, true)
                }
            }
        } catch (other: Exception) {
            // Error dialog with only a positive button, built from the formatted exception text.
            ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString("title", this@BulkDownloadFragment.getString(CommonStrings.error))
                    putString("msg", ErrorFormatter.format(other))
                    putBoolean("bt.neg.visible", false)
                }
            }.also {
                DialogHelper.show(this, it, true)
            }
        }
    }

    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: CachedMapRepository.BlockDownloadInfo?) {
        onCheckedChanged(checkedIDs, clickedItem)
    }

    /**
     * The adapter's permission to select is delegated to handleItemClick, which returns false.
     */
    override fun canSelect(clickedItem: CachedMapRepository.BlockDownloadInfo): Boolean {
        return handleItemClick(clickedItem)
    }

    override fun onDialogCancelled(actionCode: Int) {}

    override fun onDialogDismissed(actionCode: Int) {}

    /**
     * Code 2 is the answer from the intersecting-maps confirmation in onConfirm. Code 4 opens the
     * download progress screen for the block whose id arrives in the _ID extra.
     */
    override fun onActivityResultAction(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            2 -> {
                if (returnData == null || !returnData.hasExtra("com.miberen.mapapp.blkDlId"))
                    return

                val blkDlId = returnData.getLongExtra("com.miberen.mapapp.blkDlId", -1L)
                if (blkDlId == -1L)
                    return

                startMapTask(
                    blkDlId,
                    if (returnData.hasExtra("com.miberen.mapapp.intersectingIDs")) returnData.getLongArrayExtra("com.miberen.mapapp.intersectingIDs") else null
                )
            }

            4 -> {
                val ctx = context ?: return
                // A null returnData and a missing extra both collapse to -1 and end the call.
                val updateBlkDlId = returnData?.getLongExtra(BaseColumns._ID, -1L) ?: -1L
                if (updateBlkDlId == -1L)
                    return

                val blkDlInfo = CachedMapRepository.getOrCreate(ctx.applicationContext)
                    .getBlockInfo(updateBlkDlId) ?: return

                openDownloadProgressFor(blkDlInfo)
            }
        }
    }

    fun onResultIgnored(actionCode: Int, returnData: Intent?) {}

    override fun onItemClicked(clickedItemId: Long) {

    }

    companion object {

        /**
         * Task ids this fragment reacts to. A task whose getTaskId() is not an exact match here is
         * ignored by taskListener and by onTaskFinished.
         */
        private val TASK_CLASS_NAMES = arrayListOf(
            TileDownloadTask.TAG,
            "com.miberen.mapapp.CacheMapTrackOrRouteLongRunningTask",
            "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
            "com.miberen.mapapp.lrt.FakeTask"
        )
    }

    /**
     * Removes the changed ids from the adapter in place instead of reloading. The update is posted
     * to recyclerView so that it runs on the UI thread.
     */
    override fun onBulkActionPosted(type: ChangeType, ids: LongArray) {
        if (type == ChangeType.BLK_DOWNLOAD) {
            recyclerView.post {
                adapter?.removeItems(ids.toTypedArray())
            }
        }
    }

    /**
     * If the controller still holds a current task from TASK_CLASS_NAMES, its progress dialog is
     * shown again.
     */
    override fun onTaskFinished() {
        val task = longTaskHelper.currentTask
        if (task != null && task.getTaskId() in TASK_CLASS_NAMES) {
            viewSwitcher.post {
                showTaskProgress(task)
            }
        }
    }

    /**
     * Saved state wins over the arguments. If a saved state exists without the key, the
     * preselection is reset to -1 even when the arguments held an id; for example, argument 7 plus
     * an empty saved bundle gives -1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.selectedBlkDlId = arguments?.getLong("selected_blkDlId", -1L) ?: -1L
        savedInstanceState?.let {
            selectedBlkDlId = if (it.containsKey("selected_blkDlId")) {
                it.getLong("selected_blkDlId")
            } else {
                -1
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_bulk_downloads_v1, container, false)

        thumbSize = resources.getDimensionPixelSize(R.dimen.thumb_size)

        this.container = v.findViewById(R.id.container)
        viewSwitcher = v.findViewById(R.id.view_switcher)

        recyclerView = v.findViewById(android.R.id.list)
        // Uses two columns when the wide resource flag is true, otherwise one.
        recyclerView.layoutManager = GridLayoutManager(context, if (resources.getBoolean(CommonBools.wide)) 2 else 1)

        tvEmpty = v.findViewById<TextView>(android.R.id.empty).apply {
            setText(StringIds2.no_cached_maps)
        }

        return v
    }

    /**
     * Options 1 and 2 start CancelAllTask, 3 enqueues a tile download, 4 copies the database file
     * and 5 deletes map thumbnails. Each handled id returns true, even when nothing was started.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val ctx = requireActivity()

        return when (item.itemId) {
            1 -> {
                val task = CancelAllTask(ctx)
                longTaskHelper.startTask(ctx, parentFragmentManager, task, true)
                true
            }

            2 -> {
                // Same task as option 1, but with extra constructor arguments.
                val task = CancelAllTask(ctx, 1, 1, 250)
                longTaskHelper.startTask(ctx, parentFragmentManager, task, true)
                true
            }

            5 -> {
                val thumbDir = PhotoHelper.getThumbsDir(requireContext())
                // Matches only files whose names start with "thumb_map_". listFiles returns null
                // if the directory cannot be listed, and then no toast is shown.
                val deleteFiles = thumbDir.listFiles { file ->
                    file?.name?.startsWith("thumb_map_") == true
                }
                deleteFiles?.let {
                    for (file in it) {
                        file.delete()
                    }
                    // The count is the number of matched files.
                    Toast.makeText(context, "${it.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                }
                true
            }

            3 -> {
                val context = requireContext()
                // Reads the stored layer id, falling back to -1. If no layer is found, nothing is
                // started.
                val mapLayerID = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong("map.layer.id", -1L)
                val layer = layerManager.findLayer(ctx, mapLayerID)
                if (layer != null) {
                    val bbox = BoundingBox(51.0, 7.0, 50.0, 6.0)
                    val task = TileDownloadTask(ctx, layer, bbox, 2, 16)
                    // tryEnqueue refuses a task when one is already running. The progress dialog
                    // is shown only for an accepted task.
                    if (longTaskHelper.tryEnqueue(task)) {
                        showTaskProgress(task)
                    } else {
                        Toast.makeText(context, StringIds2.task_already_running, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }

            4 -> {
                try {
                    // Copies the "bulkdownloads.db" database file to a fixed directory. An
                    // IOException is reported through Logger and nothing is shown to the user.
                    val f = ctx.getDatabasePath("bulkdownloads.db")
                    val sharedDirPath = "/mnt/shared/genymotion_shared"
                    val copy = File(sharedDirPath, f.name)

                    FileUtils.copyFile(f, copy)
                } catch (e: IOException) {
                    Logger.report(e)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Undoes what onResume sets up: the repository listener is detached and the controller
     * released. Both are rebuilt on the next resume.
     */
    override fun onPause() {
        super.onPause()

        val ctx = requireActivity()
        val blocksMan = CachedMapRepository.getOrCreate(ctx)
        blocksMan.setListener(null)

        longTaskHelper.release()
    }

    override fun onResume() {
        super.onResume()
        val ctx = requireActivity()

        // This fragment then receives onBulkAction and onBulkActionPosted from the repository
        // until onPause.
        CachedMapRepository.getOrCreate(ctx).setListener(this)

        longTaskHelper = DownloadController(ctx, taskListener, this)

        // Reloads on every resume, so changes made in other screens appear when the user returns.
        loadCachedMaps()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Because selection is single, checkedIds holds at most one id, and last() saves that id
        // for onCreate to restore.
        if (checkedIds.isNotEmpty()) {
            outState.putLong("selected_blkDlId", checkedIds.last())
        }
    }

    /**
     * Enable or disable the list.
     */
    private fun setListEnabled(enabled: Boolean) {
        listEnabled = enabled
        recyclerView.isEnabled = enabled
    }

    private fun showError(e: Exception) {
        Toast.makeText(context, ErrorFormatter.format(e), Toast.LENGTH_LONG).show()
    }

    /**
     * Any exception from opening the progress screen is logged and shown as a toast instead of
     * being propagated.
     */
    private fun openDownloadProgressFor(blkInfo: CachedMapRepository.BlockDownloadInfo) {
        try {
            openDownloadProgress(blkInfo)
        } catch (other: Exception) {
            Logger.report(other)
            showError(other)
        }
    }

    private fun openDownloadProgress(blkInfo: CachedMapRepository.BlockDownloadInfo) {
        val act = activity
        // Does nothing when the activity is gone.
        if (!ActivityState.isAlive(act))
            return

        val tileInfo = CachedMapRepository.getOrCreate(act!!).getTileInfo(act, blkInfo)
        // tileInfo is only checked for null. The restart activity receives just the block id.
        if (tileInfo == null) {
            Toast.makeText(act, "tcInfo is null!", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(act, BulkDownloadProgressFragmentActivity::class.java)
        // Only the block id is passed under "toRestart_blDlInfoId".
        intent.putExtra("toRestart_blDlInfoId", blkInfo.getId())
        startActivity(intent)
    }

    /**
     * Returns silently if the activity is gone or the block no longer exists. Otherwise it starts
     * a TrackPointBuilder with the intersecting ids, which may be null, through the activity's
     * fragment manager.
     */
    private fun startMapTask(blkId: Long, intersectingIDs: LongArray?) {
        val ctx = activity
        if (ctx != null && ActivityState.isAlive(ctx)) {
            val repo = CachedMapRepository.getOrCreate(ctx)
            val blockDownloadInfo = repo.getBlockInfo(blkId) ?: return

            val task = TrackPointBuilder(ctx, blockDownloadInfo, intersectingIDs)
            longTaskHelper.startTask(ctx, ctx.supportFragmentManager, task, true)
        }
    }

    /**
     * As an inner class it reads checkedIds and adapter directly. Every action uses only
     * selectedIds[0], which updateActionMode keeps current.
     */
    inner class ActionModeCallback : ActionMode.Callback {

        /**
         * Seeded from the selection at creation; updateActionMode replaces it on each selection
         * change.
         */
        var selectedIds: LongArray = checkedIds.toLongArray()

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // With no selection, the click is not handled.
            if (selectedIds.isEmpty()) return false

            when (item.itemId) {
                1 -> {
                    // The checkbox starts checked ("res.cb.state" true). The block id travels in
                    // the passthrough bundle, and target code 1 routes the answer to onConfirm.
                    val cbdlg = CheckBoxDialogFragment().apply {
                        arguments = Bundle().apply {
                            putString("msg", this@BulkDownloadFragment.getString(StringIds2.msg_delete_cached_map))
                            putString("bt.pos.txt", this@BulkDownloadFragment.getString(CommonStrings.delete))
                            putString("cb.text", this@BulkDownloadFragment.getString(StringIds2.delete_cached_tiles))
                            putBoolean("res.cb.state", true)

                            putParcelable(
                                "com.miberen.mapapp.ptbundle", Bundle().apply {
                                    putLong("com.miberen.mapapp.blkDlId", selectedIds[0])
                                })
                        }
                    }
                    cbdlg.setTargetFragment(this@BulkDownloadFragment, 1)
                    DialogHelper.show(this@BulkDownloadFragment, cbdlg, true)
                    return true
                }

                2 -> {
                    val ctx = activity
                    val ci = Intent(ctx, CacheCoverageFragmentActivity::class.java)
                    ci.putExtra(BaseColumns._ID, selectedIds[0])
                    startActivity(ci)
                    return true
                }

                // Rename uses the fragment result API under the key "rename" instead of a target
                // fragment. Both !! operators assume the fragment is attached and the block still
                // exists; otherwise a NullPointerException is thrown.
                3 -> {
                    val blkMan = CachedMapRepository.getOrCreate(activity!!)
                    val blockDownloadInfo = blkMan.getBlockInfo(selectedIds[0])!!
                    val nameInputDialogFragment = NameInputDialogFragment().apply {
                        arguments = Bundle().apply {
                            putString("requestKey", "rename")
                            putString("name.sug", blockDownloadInfo.name)
                            putString("name.hint", this@BulkDownloadFragment.getString(CommonStrings.name))
                            putLongArray("itemIds", selectedIds)
                        }
                    }
                    val fm: FragmentManager = parentFragmentManager
                    // The listener is bound to viewLifecycleOwner, so it is dropped when this
                    // fragment's view is destroyed.
                    fm.setFragmentResultListener("rename", viewLifecycleOwner) { key, bundle ->
                        onRenameResult(blkMan, key, bundle)
                    }
                    DialogHelper.showDialog(fm, nameInputDialogFragment, true)
                    return true
                }

                4 -> {
                    val blkDlInfo = blkManager.getBlockInfo(selectedIds[0])
                    val ctx = activity
                    // The progress screen opens only if the block exists, the activity is alive
                    // and TrackingHelper.tryStart accepts the block id with code 4.
                    if (blkDlInfo != null && ctx != null && ActivityState.isAlive(ctx) && TrackingHelper.tryStart(ctx, blkDlInfo.getId(), 4)) {
                        openDownloadProgressFor(blkDlInfo)
                    }
                    return true
                }

                5 -> {
                    val bdi = blkManager.getBlockInfo(selectedIds[0])
                    // Without bounds there is nothing to show, so the click is consumed and
                    // nothing is opened.
                    if (bdi?.getBounds() != null) {
                        val cls = ActivityRegistry.getInstance(context).activityClass
                        val ci = Intent(activity, cls).apply {
                            action = Intent.ACTION_VIEW
                            // SINGLE_TOP reuses the target activity if it is already on top, which
                            // then receives the intent through onNewIntent.
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                            putExtra("blkDlId", bdi.getId())
                        }
                        startActivity(ci)
                    }
                    return true
                }

                6 -> {
                    val ci = Intent(activity, CachedMapDetailsFragmentActivity::class.java)
                    ci.putExtra("blk_id", selectedIds[0])
                    startActivity(ci)
                    return true
                }

                7 -> {
                    val ctx = activity
                    if (ctx != null) {
                        // Runs BlockActionTask on the first selected block only.
                        val task = BlockActionTask(ctx, longArrayOf(selectedIds[0]))
                        longTaskHelper.startTask(ctx, parentFragmentManager, task, true)
                    }
                    return true
                }
            }
            return false
        }

        /**
         * A missing name or an empty id list is ignored. Only the first id is renamed, with the
         * name trimmed.
         */
        private fun onRenameResult(blkMan: CachedMapRepository, key: String, bundle: Bundle) {
            when (key) {
                "rename" -> {
                    val name = bundle.getString("name") ?: return
                    val itemIds = bundle.getLongArray("itemIds")
                    if (itemIds == null || itemIds.isEmpty()) return
                    blkMan.updateBlock(
                        itemIds[0],
                        ContentValues().apply { put("name", name.trim()) })
                }
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The order of add calls sets the display order; the second argument is the item id
            // matched in onActionItemClicked.
            menu.add(Menu.NONE, 5, Menu.NONE, StringIds2.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 2, Menu.NONE, StringIds2.coverage).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 6, Menu.NONE, CommonStrings.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 1, Menu.NONE, CommonStrings.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 4, Menu.NONE, StringIds2.restart_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 3, Menu.NONE, StringIds2.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Clears the adapter's selection and drops both references, so the next selection starts a
         * new action mode.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            adapter?.clearSelection()
            actionMode = null
            actionModeCallback = null
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

    }

    /**
     * finish() also leads to onDestroyActionMode, which clears the same fields; clearing them here
     * keeps the state consistent right away.
     */
    private fun finishActionMode() {
        if (actionMode != null) {
            actionMode?.finish()
            actionMode = null
            actionModeCallback = null
        }
    }

    /**
     * Starts the action mode on the first non-empty selection and then keeps selectedIds and the
     * title in step; for example, one selected id gives the title "1". An empty set ends the mode.
     * The cast requires the host activity to be an AppCompatActivity.
     */
    private fun updateActionMode(checkedIDs: Set<Long>) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                val callback = ActionModeCallback()
                actionMode = (activity as AppCompatActivity).startSupportActionMode(callback)
                actionModeCallback = callback
            }
            actionModeCallback?.selectedIds = checkedIDs.toLongArray()
            actionMode?.apply {
                title = checkedIDs.size.toString()
                // invalidate makes the framework call onPrepareActionMode again for the updated
                // selection.
                invalidate()
            }
        } else {
            finishActionMode()
        }
    }

    /**
     * Caches the row's views. onSelectionChanged marks every text view as selected so that
     * selector-based styling follows the selection.
     */
    private class BulkDownloadViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvDescription: TextView = itemView.findViewById(R.id.tv_description)
        val tvOverlay: TextView = itemView.findViewById(R.id.tv_overlay)
        val tvProgress: TextView = itemView.findViewById(R.id.tv_progress)
        val thumbView: SelectableImageView = itemView.findViewById(R.id.iv_thumb)
        val tvInfo: TextView = itemView.findViewById(R.id.tv_info)
        val tvTileCount: TextView = itemView.findViewById(R.id.tv_tile_count)
        val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        val tvZoom: TextView = itemView.findViewById(R.id.tv_zoom)
        val tvNote: TextView = itemView.findViewById(R.id.tv_note)

        override fun onSelectionChanged(selected: Boolean) {
            tvDate.isSelected = selected
            tvName.isSelected = selected
            tvDescription.isSelected = selected
            tvOverlay.isSelected = selected
            tvProgress.isSelected = selected
            tvInfo.isSelected = selected
            tvTileCount.isSelected = selected
            tvSize.isSelected = selected
            tvZoom.isSelected = selected
            tvNote.isSelected = selected
        }
    }

    private class BulkDownloadAdapter(
        ctx: Context,
        cachedMapItems: ArrayList<CachedMapRepository.BlockDownloadInfo>,
        selectionListener: SelectionListener<CachedMapRepository.BlockDownloadInfo>
    ) : SelectableAdapter<CachedMapRepository.BlockDownloadInfo, BulkDownloadViewHolder>(ctx, cachedMapItems, selectionListener) {

        /**
         * The % pattern multiplies by 100 and keeps at most one decimal; 0.456 gives "45.6%".
         */
        private val percentFormat = DecimalFormat("###.#%")
        private val blkManager = CachedMapRepository.getOrCreate(ctx)

        // redraws the affected item (or all items) once a thumbnail has been rendered
        private val thumbLoader = MapThumbLoader(ctx) { success: Boolean, position: Int ->
            if (success) {
                // A position of -1 identifies no single row, so the whole list is redrawn.
                if (position != -1) {
                    notifyItemChanged(position)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
        private val thumbSize = ctx.resources.getDimensionPixelSize(R.dimen.thumb_size)
        /**
         * Keyed by block id. Only computed centers are cached, so a block without bounds is
         * checked again on every bind.
         */
        private val centerCache = HashMap<Long, GeoPoint>()

        /**
         * Returns the cached center, or computes it from the block's bounds; returns null when the
         * block has no bounds.
         */
        private fun getCenter(info: CachedMapRepository.BlockDownloadInfo): GeoPoint? {
            val id = info.getId()
            if (centerCache.containsKey(id)) {
                return centerCache[id]!!
            }
            val bbox = info.getBounds()
            if (bbox != null) {
                val center = bbox.getCenter()
                centerCache[id] = center
                return center
            }
            return null
        }

        override fun onBindViewHolder(holder: BulkDownloadViewHolder, position: Int) {
            val info = items[position]
            holder.tvDate.text = DateFormatter.formatMillis(info.createdTime)
            holder.tvName.text = info.name
            holder.tvDescription.text = info.description
            holder.tvZoom.text = "${context.getString(StringIds2.zoom)}: ${info.minZoom}  - ${info.maxZoom}"
            holder.tvSize.text = UnitConverter.formatByteCount(context, info.sizeBytes)
            // Loaded and skipped tiles both count as done. The Long sum is truncated to Int for
            // the plural lookup.
            val tileCount = (info.loadedTiles + info.skippedTiles).toInt()
            holder.tvTileCount.text = context.resources.getQuantityString(R.plurals.tiles, tileCount, tileCount)
            // For example, 300 done out of 1200 gives 0.25, shown as "25%".
            val progress = tileCount.toDouble() / info.tileCount
            // min caps the value at 100% when the counted tiles exceed info.tileCount, and
            // Infinity also becomes 100%. NaN is shown as 0%.
            holder.tvProgress.text = percentFormat.format(if (progress.isNaN()) 0.0 else min(1.0, progress))
            TextViewUtils.setLabel(holder.tvInfo, info.info)
            TextViewUtils.setLabel(holder.tvNote, info.note)
            // Holders are recycled, so the previous row's image is cleared before a new thumbnail
            // is looked up.
            holder.thumbView.imageView.setImageDrawable(null)
            val layer = blkManager.getTileInfo(context, info)
            if (layer != null) {
                val overlayText = if (layer.isTiledOverlay) context.getString(StringIds2.overlay) else null
                TextViewUtils.setLabel(holder.tvOverlay, overlayText)
                val center = getCenter(info)
                if (center != null) {
                    val bitmap = thumbLoader.getThumbnail(
                        context, layer, center, info.minZoom, holder.thumbView.imageView, position,
                        LayerIconRenderer.Shape.Circular, thumbSize
                    )
                    // A null bitmap leaves the image view empty. The loader callback later
                    // notifies the position once the thumbnail is ready.
                    if (bitmap != null) {
                        holder.thumbView.setImageBitmap(bitmap)
                    }
                }
            } else {
                // Without tile info, the overlay label is hidden and no thumbnail is requested.
                holder.tvOverlay.visibility = View.GONE
            }
            // Applies the adapter's selection state for this id to the row and its thumbnail view.
            bindSelection(holder, info.getId(), position, holder.thumbView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BulkDownloadViewHolder {
            val view = inflater.inflate(R.layout.item_bulk_download, parent, false)
            return BulkDownloadViewHolder(view)
        }
    }
}
