/*
 * Shows one tile-cache layer's details and lets the user toggle it active or as an overlay, rename
 * it, delete its cached tiles or delete the whole layer. onCreate reads the layer id from the
 * arguments and loads the layer info and a TiledMapLayer through CacheDownloader, finishing the
 * activity if the layer can't be built. onCreateView binds views only when that layer exists and
 * starts a directory scan. Scans run on the IO dispatcher with FileWalker visitors, and the
 * results are kept for a minute in a companion cache keyed by layer id. Confirmations come back
 * through onPositiveButtonClicked by action code, and cache deletion runs as a background task
 * whose finish event refreshes the counts.
 */
package com.miberen.mapapp

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import com.miberen.mapapp.util.FileBrowseActivity
import common.R as CommonR
import app.dialog2.ConfirmDialog
import app.dialog2.NameInputDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tasks.BackgroundTask
import tasks.DeleteDirTask
import app.geo.ActivityState
import app.geo.BusyIndicator
import app.geo.DialogHelper
import app.geo.FileUtils
import utils.FileWalker
import app.geo.UnitConverter
import java.io.File
import java.util.HashMap

/**
 * Let user take action on his layer cache.
 */
class LayerCacheFragment : androidx.fragment.app.Fragment(), ConfirmDialog.ConfirmListener {

    /**
     * Stays 0 when the arguments have no "layerId" key.
     */
    private var layerId: Long = 0

    /**
     * These views are assigned only in onCreateView, and only when layer is non-null, so code
     * touching them must not run when the layer couldn't be created.
     */
    private lateinit var activeSwitch: androidx.appcompat.widget.SwitchCompat
    private lateinit var asOverlaySwitch: androidx.appcompat.widget.SwitchCompat
    private lateinit var tileCountTV: TextView
    private lateinit var dirSizeTV: TextView
    private lateinit var layerNameTV: TextView
    private lateinit var deleteButton: Button

    /**
     * Set from AppStorageHelper in onCreateView; while null, no scan runs and the counts show "not
     * available".
     */
    private var cacheDir: File? = null

    /**
     * Preference "map.layer.id", -1 when unset; when it equals layerId, deactivating or deleting
     * this layer is refused with an explanatory dialog.
     */
    private var mapLayerId = -1L
    private lateinit var layerManager: CacheDownloader
    private var layerInfo: CacheDownloader.LayerInfo? = null
    private var layer: TiledMapLayer? = null

    /**
     * Created in onResume and released in onPause, so task events reach taskListener only while
     * the fragment is resumed, and deleteLayerCache starts nothing while this is null.
     */
    private var taskController: com.miberen.mapapp.lrt.DownloadController? = null

    /**
     * Set to false while the active switch is reset programmatically, so that the change is not handled.
     */
    private var handleSwitchChanges = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled dialogs change nothing.
        if (resultCode != android.app.Activity.RESULT_OK) return

        when (requestCode) {
            // name input from the rename dialog
            1 -> if (data != null) {
                // Request code 1 is the target code given to the rename dialog. The local layerId
                // is the first entry of the "itemIds" array sent to that dialog, and it shadows
                // the field, which the activity notification below still uses.
                val name = data.getStringExtra("name")
                val layerIdsL = data.getLongArrayExtra("itemIds")
                val layerId = layerIdsL?.firstOrNull()
                if (layerId != null) {
                    val v = android.content.ContentValues()
                    v.put("label", name)
                    layerManager.updateLayer(layerId, v)
                }
                // Update the UI
                layerNameTV.text = name
                (activity as? ManageLayersListFragmentActivity)?.onLayerChanged(this.layerId)
            }
        }
    }

    private val taskListener = object : com.miberen.mapapp.lrt.TaskManager.TaskListener {
        override fun onTaskFinished(taskId: String, msg: String, isError: Boolean) {
            // The id embeds the layer, so finish events of deletions for other layers are ignored.
            if (taskId == getTaskId()) {
                // post runs the refresh on the main thread without assuming which thread delivered
                // the event; passing false skips the one-minute cache so the counts reflect the
                // deletion.
                activeSwitch.post {
                    reloadDirInfo(false)
                    deleteButton.isEnabled = true
                }
            }
        }

        override fun onTaskStarted(task: BackgroundTask) {

        }

        override fun onTaskProgress(taskID: String, curProgress: Long, maxProgress: Long, prgMsg: CharSequence) {

        }
    }

    /**
     * Counts only non-empty files. With none, count is 0, averageSize is -1 and minSize/maxSize
     * keep their sentinel extremes. Example: files of 100, 300 and 0 bytes give count 2, average
     * 200, min 100 and max 300.
     */
    private class TileSizeStats : FileWalker.FileVisitor<File>() {
        var count = 0
            private set
        private var totalSize = 0L
        var minSize = Long.MAX_VALUE
            private set
        var maxSize = Long.MIN_VALUE
            private set

        val averageSize: Long
            get() = if (count > 0) totalSize / count else -1

        override fun onItem(file: File) {
            if (file.isFile && file.length() > 0) {
                count++
                val length = file.length()
                totalSize += length
                minSize = Math.min(minSize, length)
                maxSize = Math.max(maxSize, length)
            }
        }
    }

    /**
     * Counts every file, empty ones included; blockTotal sums FileUtils.sizeOnDisk for each file
     * using the directory's block size, next to the plain byte total.
     */
    private class DirSizeCounter(private val blockSize: Long) : FileWalker.FileVisitor<File>() {

        val dirInfo = DirInfo()

        override fun onItem(f: File) {
            if (f.isFile) {
                dirInfo.fileCount++
                dirInfo.totalSize += f.length()
                dirInfo.blockTotal += FileUtils.sizeOnDisk(f.length(), blockSize)
            }
        }
    }

    /**
     * timestamp is set only when a scan result is stored in dirInfoCache, and reloadDirInfo uses
     * it for expiry.
     */
    private class DirInfo {
        var timestamp: Long = 0
        var fileCount: Int = 0
        var totalSize: Long = 0
        var blockTotal: Long = 0
    }

    /**
     * For layerId 42 this gives "tsk.del.dir_42"; the same id starts the DeleteDirTask and matches
     * its finish event.
     */
    private fun getTaskId(): String = "tsk.del.dir_$layerId"

    /**
     * With useCache, an entry younger than 60000 ms is shown without rescanning. One cached at t
     * is reused at t+30 s, but at t+90 s the directory is walked again.
     */
    private fun reloadDirInfo(useCache: Boolean) {
        if (useCache) {
            dirInfoCache[layerId]?.also { di ->
                if (System.currentTimeMillis() - di.timestamp < 60000) {
                    showDirInfo(di)
                    return
                }
            }
        }

        val cacheDir = cacheDir
        if (cacheDir != null && cacheDir.exists()) {
            // The walk runs on IO and the result is applied on Main. Nothing is shown or cached if
            // the activity is gone or no longer alive when the walk ends.
            CoroutineScope(Dispatchers.Main).launch {
                val counter = withContext(Dispatchers.IO) {
                    DirSizeCounter(FileUtils.getBlockSize(cacheDir)).also { counter ->
                        FileUtils.visitFiles(cacheDir, counter)
                    }
                }

                activity?.also { a ->
                    if (!ActivityState.isAlive(a)) return@launch
                    showDirInfo(counter.dirInfo)

                    counter.dirInfo.also { di ->
                        di.timestamp = System.currentTimeMillis()
                        dirInfoCache[layerId] = di
                    }
                }
            }
        } else {
            // A missing directory also drops any stale entry, so a later cached read can't show
            // old counts.
            dirInfoCache.remove(layerId)
            tileCountTV.setText(CommonR.string.not_available)
            dirSizeTV.setText(CommonR.string.not_available)
        }

    }

    private fun showDirInfo(dirInfo: DirInfo) {
        val ctx = requireContext()
        tileCountTV.text = dirInfo.fileCount.toString()
        // Size on disk comes first, with the plain byte total in parentheses.
        dirSizeTV.text = "${UnitConverter.formatByteCount(ctx, dirInfo.blockTotal)} (${UnitConverter.formatByteCount(ctx, dirInfo.totalSize)})"
        // This is where the delete button, disabled in onCreateView, becomes usable, and only when
        // the scan found at least one file.
        deleteButton.isEnabled = dirInfo.fileCount > 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.takeIf { it.containsKey("layerId") }?.also {
            layerId = it.getLong("layerId")
        }

        // Without this, onCreateOptionsMenu isn't called and none of the three actions appear.
        setHasOptionsMenu(true)

        val ctx = requireActivity()
        mapLayerId = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1)

        layerManager = CacheDownloader.getOrCreate(ctx)
        layerInfo = layerManager.getLayerInfo(layerId)

        // A null layer deletes the layer record and finishes the host activity; onCreateView then
        // binds nothing because layer stays null.
        layer = layerManager.createTiledMapLayer(ctx, layerId)
        layer ?: let {
            android.widget.Toast.makeText(activity, "Layer could not be created!", android.widget.Toast.LENGTH_SHORT).show()
            layerManager.deleteLayer(layerId)
            ctx.finish()
        }
    }

    override fun onPause() {
        super.onPause()
        taskController?.release()
    }

    override fun onResume() {
        super.onResume()

        taskController = com.miberen.mapapp.lrt.DownloadController(requireActivity(), taskListener, null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // With no layerInfo the menu gets no items. Rename is offered for user layers, delete for
        // user layers and the listed cache classes, and tile statistics whenever layerInfo exists.
        layerInfo?.also { li ->
            if (li.isUserLayer()) {
                menu.add(Menu.NONE, MIT_ID_RENAME, Menu.NONE, R.string.rename)
                        .setIcon(R.drawable.ic_rename)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            if (isExcludedLayer(li)) {
                menu.add(Menu.NONE, MIT_ID_DELETE_LAYER, Menu.NONE, R.string.delete_layer)
                        .setIcon(R.drawable.ic_delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            menu.add(Menu.NONE, MIT_ID_AVG_TILE_SIZE, Menu.NONE, R.string.menu_average_tile_size)
        }
    }

    /**
     * @see CacheDownloader.LayerInfo.isUserLayer
     * @see excludedLayerClasses
     */
    private fun isExcludedLayer(layerInfo: CacheDownloader.LayerInfo): Boolean {
        // Returns true for the layers that get the delete action: user layers, or layers whose
        // tile cache info class name is in excludedLayerClasses.
        return layerInfo.isUserLayer() || excludedLayerClasses.contains(layerInfo.getTcInfoClassName())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_manage_layers_cache, container, false)
        val context = requireContext()

        layer?.also { ld ->
            cacheDir = AppStorageHelper.getLayerCacheFile(context, ld)

            activeSwitch = view.findViewById(R.id.active_switch)
            // The checked state is set before the listener is attached, so loading it doesn't
            // write the value back.
            activeSwitch.isChecked = layerManager.isLayerActive(layerId)
            activeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                onActiveSwitchChanged(buttonView, isChecked)
            }

            asOverlaySwitch = view.findViewById(R.id.as_overlay_switch)
            // True for every layer type except Overlay. Pure overlays hide the switch, and it
            // starts checked only for BaseLayerAndOverlay.
            val isTiledLayer = ld.layerType !== TiledMapLayer.LayerType.Overlay
            asOverlaySwitch.visibility = if (isTiledLayer) View.VISIBLE else View.GONE
            if (isTiledLayer) {
                asOverlaySwitch.isChecked = ld.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay
                asOverlaySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onOverlaySwitchChanged(buttonView, isChecked)
                }
            }

            val typeTV = view.findViewById<TextView>(R.id.type_tv)
            typeTV.setText(if (ld.isTiledOverlay) R.string.overlay else R.string.base_layer)

            layerNameTV = view.findViewById(R.id.name_tv)
            layerNameTV.text = ld.getLabel(context)

            // The description's parent row is made visible only when the description is non-blank.
            ld.getDescription(context)?.takeIf { !it.isBlank() }?.also { description ->
                val descrTV = view.findViewById<TextView>(R.id.descr_tv)
                descrTV.text = description
                (descrTV.parent as ViewGroup).visibility = View.VISIBLE
            }

            val cacheDirTV = view.findViewById<TextView>(R.id.cache_dir_tv)
            cacheDirTV.text = cacheDir?.absolutePath ?: getString(R.string.invalid)
            cacheDirTV.setOnClickListener { v ->
                openDirBrowser(v)
            }

            tileCountTV = view.findViewById(R.id.tile_count_tv)
            dirSizeTV = view.findViewById(R.id.dir_size_tv)

            deleteButton = view.findViewById(R.id.delete_bt)
            deleteButton.isEnabled = false // will be enabled once we know if there are tiles in the cache...
            deleteButton.setOnClickListener { v ->
                onDeleteClicked(v)
            }

            // Called last because showDirInfo writes tileCountTV, dirSizeTV and deleteButton,
            // which must be assigned first.
            reloadDirInfo(true)
        }

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // renaming/labeling the layer
            MIT_ID_RENAME -> {
                NameInputDialogFragment().apply {
                    val b = Bundle()
                    b.putString("title", this@LayerCacheFragment.getString(R.string.rename))
                    b.putString("name.hint", this@LayerCacheFragment.getString(CommonR.string.name))
                    // The dialog starts with the layer's current label.
                    b.putString("name.sug", layer!!.getLabel(this@LayerCacheFragment.requireContext()))
                    b.putLongArray("itemIds", longArrayOf(layerId))
                    arguments = b
                    setTargetFragment(this@LayerCacheFragment, 1)
                    DialogHelper.showFragmentDialog(this@LayerCacheFragment, this)
                }
            }

            // deleting the layer
            MIT_ID_DELETE_LAYER -> {
                // Deleting the layer currently used as map layer is refused with an explanation
                // instead of a confirmation.
                if (layerId == mapLayerId) {
                    showDeleteConfirmDialog()
                } else {
                    ConfirmDialog().apply {
                        val b = Bundle()
                        b.putString("title", this@LayerCacheFragment.getString(R.string.delete_layer))
                        b.putString("msg", this@LayerCacheFragment.getString(R.string.delete_layer_confirm))
                        b.putString("bt.pos.txt", this@LayerCacheFragment.getString(CommonR.string.delete))
                        arguments = b
                        // Action code 0 makes the positive button call confirmDelete.
                        setTargetFragment(this@LayerCacheFragment, 0)
                        DialogHelper.showDialog(this@LayerCacheFragment.activity, this)
                    }
                }
            }

            MIT_ID_AVG_TILE_SIZE -> {
                // The tile walk runs on IO. This dialog has no target fragment, so its buttons
                // don't reach onPositiveButtonClicked.
                CoroutineScope(Dispatchers.Main).launch {
                    val ts = withContext(Dispatchers.IO) {
                        TileSizeStats().also { ts ->
                            FileUtils.visitFiles(cacheDir!!, ts)
                        }
                    }

                    activity?.also { a ->
                        if (ActivityState.isAlive(a)) {
                            ConfirmDialog().apply {
                                val b = Bundle()
                                b.putString("title", "Average Tile Size")
                                val avg = UnitConverter.formatByteCount(a, ts.averageSize)
                                val min = UnitConverter.formatByteCount(a, ts.minSize)
                                val max = UnitConverter.formatByteCount(a, ts.maxSize)
                                val count = "\n\nTile count:     ${ts.count}"
                                b.putString("msg", "Avg tile size: $avg\nMin tile size: $min\nMax tile size: $max${count}")
                                arguments = b
                                DialogHelper.showDialog(a, this)
                            }
                        }
                    }
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true


    }

    private fun onActiveSwitchChanged(cb: CompoundButton, isChecked: Boolean) {
        // Skips the callback fired when onActiveSwitchChanged itself resets the switch.
        if (!handleSwitchChanges) return

        // Turning off the current map layer is undone. The flag is cleared around setting the
        // switch back so the re-entrant callback returns early, then the explanation is shown.
        if (!isChecked && layerId == mapLayerId) {
            handleSwitchChanges = false
            activeSwitch.isChecked = true
            handleSwitchChanges = true
            showDeleteConfirmDialog()
            return
        }

        // Other changes are saved, and a list host is told so it can refresh that layer.
        layerManager.setLayerActive(layerId, isChecked)
        activity?.also { a ->
            if (a is ManageLayersListFragmentActivity) {
                a.onLayerChanged(layerId)
            }
        }

    }

    private fun onOverlaySwitchChanged(btn: CompoundButton, isChecked: Boolean) {
        // Saved at once, and a list host is notified the same way as for the active switch.
        layerManager.setUsableAsOverlay(layerId, isChecked)
        activity?.also { a ->
            if (a is ManageLayersListFragmentActivity) {
                a.onLayerChanged(layerId)
            }
        }
    }

    private fun openDirBrowser(v: View) {
        cacheDir?.also { cacheDir ->
            val i = Intent(activity, FileBrowseActivity::class.java)
            i.putExtra("start.dir", cacheDir.absolutePath)
            startActivity(i)
        }
    }

    private fun onDeleteClicked(v: View) {
        ConfirmDialog().apply {
            val b = Bundle()
            b.putString("title", this@LayerCacheFragment.getString(CommonR.string.delete))
            b.putString("bt.pos.txt", this@LayerCacheFragment.getString(CommonR.string.delete))
            b.putString("msg", this@LayerCacheFragment.getString(R.string.delete_cache_confirm))
            arguments = b
            setTargetFragment(this@LayerCacheFragment, REQUEST_DELETE_CACHE)
            DialogHelper.showDialog(this@LayerCacheFragment.activity, this)
        }
    }

    /**
     * Shown instead of deactivating or deleting the layer that is currently used as map layer.
     */
    private fun showDeleteConfirmDialog() {
        ConfirmDialog().apply {
            val b = Bundle()
            b.putString("msg", this@LayerCacheFragment.getString(R.string.msg_active_map_layer))
            // The positive button is hidden, so this dialog only informs and never triggers a
            // delete.
            b.putBoolean("bt.pos.visible", false)
            arguments = b
            DialogHelper.showFragmentDialog(this@LayerCacheFragment, this)
        }
    }

    /**
     * The busy indicator is set, the cache deletion is started, and then the layer record is
     * deleted on IO. The host then either reloads its list or, as the details screen, finishes.
     */
    private fun confirmDelete() {
        CoroutineScope(Dispatchers.Main).launch {
            BusyIndicator.setBusy(activity, true)
            cacheDir?.also { cacheDir ->
                if (cacheDir.exists()) deleteLayerCache()
            }

            withContext(Dispatchers.IO) {
                CacheDownloader.getOrCreate(requireContext()).deleteLayer(layerId)
            }

            BusyIndicator.setBusy(activity, false)

            Toast.makeText(activity, R.string.layer_deleted, Toast.LENGTH_SHORT).show()

            activity?.also { a ->
                if (a is ManageLayersListFragmentActivity) {
                    a.reloadLayers()
                } else if (a is ManageLayerDetailsFragmentActivity) {
                    a.finish()
                }
            }
        }
    }

    private fun deleteLayerCache() {
        val a = requireActivity()

        // Tile records whose tcCachePath equals the cache directory's absolute path are removed
        // from the repository before the directory task starts.
        val repository = CachedMapRepository.getOrCreate(a)
        val queryColCache = arrayOf(cacheDir!!.absolutePath)
        val cachedTiles = repository.query("tcCachePath=?", queryColCache)
        if (!cachedTiles.isNullOrEmpty()) repository.delete(cachedTiles)

        // The pending intent reopens this activity class single-top and one-shot with the layerId
        // extra, so the task can lead back to this layer.
        val task = DeleteDirTask(a, getTaskId(), cacheDir!!)
        val i = Intent(a.applicationContext, a::class.java)
        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        i.putExtra("layerId", layerId)
        task.setPendingIntent(PendingIntent.getActivity(a.applicationContext, 0, i, ActivityState.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)))

        // The task starts only when a controller exists, that is, between onResume and onPause.
        taskController?.startTask(a, parentFragmentManager, task, false)
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            // delete the tile cache folder
            REQUEST_DELETE_CACHE -> {
                // The button stays disabled until the task's finish event re-enables it.
                deleteButton.isEnabled = false
                deleteLayerCache()
            }
            // delete the layer
            0 -> {
                confirmDelete()
            }
            else -> {}
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int) {

    }

    override fun onDialogCancelled(actionCode: Int) {

    }

    override fun onNeutralButtonClicked(actionCode: Int, returnData: Intent?) {

    }

    companion object {

        /**
         * Action code of the cache-delete confirmation; the layer-delete confirmation uses 0.
         */
        private const val REQUEST_DELETE_CACHE = 123
        private const val MIT_ID_RENAME = 1
        private const val MIT_ID_DELETE_LAYER = 0
        private const val MIT_ID_AVG_TILE_SIZE = 2

        /**
         * A plain HashMap shared by all instances for the life of the process, read and written
         * only by reloadDirInfo.
         */
        private val dirInfoCache = HashMap<Long, DirInfo>()

        /**
         * Tile cache info classes of layers that offer the delete action like user layers.
         */
        private val excludedLayerClasses = arrayListOf<String>().apply {
            // These entries are matched against LayerInfo.getTcInfoClassName in isExcludedLayer.
            add(OobTileLayer::class.java.name)
            add("com.miberen.mapapp.OSCPTCInfo")
            add("com.miberen.mapapp.OSSingleCPTCInfo")
        }
    }
}
