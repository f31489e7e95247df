/*
 * Shows the live progress of one tile download task and lets the user stop or restart it from a
 * single menu item. In onResume a DownloadController is built with the inner listener and this
 * fragment as its callback; onTaskRequested and onTaskChanged pass the controller's task to
 * bindTask, which makes the fragment the task's DownloadProgressSink. Listener events are posted
 * to rootView and rendered into the labels and the circular progress view. The menu item moves
 * through the STOP, RESTART and DISABLED states, and RESTART rebuilds a task from the stored block
 * in a coroutine. onPause releases the controller, and onDestroyView cancels any restart job and
 * detaches the listener.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lrt.DownloadController
import com.miberen.mapapp.lrt.TaskManager
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.ProgressValueView
import app.geo.ActivityState
import app.geo.FileUtils
import app.geo.MeasureValue
import app.geo.UnitConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.CachedMapRepository
import tasks.BackgroundTask
import theme.Colors
import theme.CommonStrings
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Fragment to show the progress of a download job.
 */
class CacheDownloadFragment : Fragment(), DownloadController.Callback, DownloadProgressSink {

    private lateinit var rootView: View
    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView
    private lateinit var detailsView: TextView
    private lateinit var progressView: CCirculaProgressView
    private lateinit var timeRemainLabel: CLabel
    private lateinit var tilesCountLabel: MultilineCLabel
    private lateinit var tilesLoadedLabel: CLabel
    private lateinit var tilesExistingLabel: CLabel
    private lateinit var tilesFailedLabel: CLabel
    private lateinit var bytesLoadedLabel: CLabel
    private lateinit var freeSpaceLabel: CLabel
    private lateinit var netSpeedLabel: CLabel

    /**
     * Storage root read in onCreateView; its usable space is shown on every progress update.
     */
    private lateinit var cacheRoot: File

    /**
     * Recreated in every onResume and released in onPause, so it is only set while the fragment is
     * resumed.
     */
    private var controller: DownloadController? = null
    /**
     * The task last accepted by bindTask; the percentage, label values and restart data all come
     * from it.
     */
    private var currentTask: TileDownloadTask? = null
    /**
     * Held so onDestroyView can cancel the restart coroutine, which is launched in its own scope
     * and is not tied to the fragment lifecycle.
     */
    private var restartJob: Job? = null


    /**
     * Chooses what menu item 1 does and looks like: STOP cancels the task, RESTART starts a new
     * task for the same block, DISABLED greys the item out.
     */
    private enum class DownloadState {
        STOP, RESTART, DISABLED
    }

    /**
     * Same number format with '.' as the grouping separator, so 12345 tiles are shown as 12.345
     * whatever the locale's usual separator is.
     */
    private val numberFormat = (NumberFormat.getInstance() as DecimalFormat).apply {
        decimalFormatSymbols = this.decimalFormatSymbols.apply {
            groupingSeparator = '.'
        }
    }

    private val formatter = MeasureValue()

    private var state = DownloadState.STOP

    /**
     * Makes the title and zoom range go into detailsView on the first progress update only. It is
     * never set back to true, so later updates leave status messages in detailsView untouched.
     */
    private var detailsPending = true

    init {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Falls back to an empty string when the fragment has no context, for example after it is
     * detached.
     */
    private fun buildTitle(cacheTask: TileDownloadTask): String {
        return context?.let {
            "${getString(StringIds2.titlePrefix)} ${cacheTask.baseMapLayer.getLabel(it)}"
        } ?: ""
    }

    /**
     * Returns false for null or any task that is not a TileDownloadTask. It needs rootView and the
     * progress view from onCreateView, and it draws the task's current region at once so a resumed
     * task does not start from a blank map.
     */
    private fun bindTask(task: BackgroundTask?): Boolean {
        val downloadTask = task as? TileDownloadTask ?: return false
        downloadTask.listener = this

        downloadTask.progress?.let { region ->
            bulkDownloadProgressView.showRegionProgress(region.zoom, region.tStartX, region.tStartY, region.tEndX, region.tEndY)
        }

        currentTask = downloadTask

        // Posting defers the title and menu refresh until the current UI pass has finished;
        // currentTask is assigned before this, which the !! in onTaskBound relies on.
        rootView.post {
            onTaskBound()
        }
        return true
    }

    private fun onTaskBound() {
        // The posted block may run after the activity is finishing, so all UI work is skipped
        // then.
        if (!ActivityState.isAlive(activity)) return
        detailsView.setText(CommonStrings.loading)

        activity?.let { act ->
            act.title = buildTitle(currentTask!!)
        }

        // Each newly bound task resets the menu to offer stopping.
        state = DownloadState.STOP
        activity?.invalidateOptionsMenu()
    }

    /**
     * This method and the three below implement DownloadProgressSink by passing tile-level events
     * straight to the bulk progress view.
     */
    override fun showTile(tx: Long, ty: Long, zoom: Int, tfPath: String) {
        bulkDownloadProgressView.showTile(tx, ty, zoom, tfPath)
    }

    override fun updateTileProgress(tx: Long, ty: Long, zoom: Int) {
        bulkDownloadProgressView.updateTileProgress(tx, ty, zoom)
    }

    override fun showRegionProgress(zoom: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long) {
        bulkDownloadProgressView.showRegionProgress(zoom, tStartX, tStartY, tEndX, tEndY)
    }

    override fun showTileError(tx: Long, ty: Long, zoom: Int) {
        bulkDownloadProgressView.showTileError(tx, ty, zoom)
    }

    /**
     * When the controller has no tile download task there is nothing to show, so the user gets a
     * short toast and the activity closes.
     */
    override fun onTaskRequested() {
        if (bindTask(controller?.currentTask).not()) {
            Toast.makeText(activity, StringIds2.noTaskError, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the same id that onOptionsItemSelected and onPrepareOptionsMenu look for.
        val stopItem = menu.add(Menu.NONE, 1, Menu.NONE, StringIds2.menuStop)
        stopItem.setIcon(DrawableIds.icMenuStop)
        stopItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = requireContext()
        cacheRoot = AppStorageHelper.getStorageRoot(ctx)

        rootView = inflater.inflate(ResourceIds.fragmentCacheDownload, container, false)

        bulkDownloadProgressView = rootView.findViewById(AppResourceIds.bulkDownloadProgress)
        detailsView = rootView.findViewById(AppResourceIds.details)
        progressView = rootView.findViewById(AppResourceIds.progress)
        // The circular view shows a percentage, and "remain" colours the part not yet done.
        progressView.unitView?.text = "%"
        (progressView.valueView as ProgressValueView).setColorRemain(ContextCompat.getColor(ctx, Colors.remainColor))
        val typeFace = Typeface.DEFAULT_BOLD
        timeRemainLabel = rootView.findViewById(AppResourceIds.timeRemain)
        (timeRemainLabel.valueView as AdjustingTextView).typeface = typeFace
        tilesCountLabel = rootView.findViewById(AppResourceIds.tilesCount)
        (tilesCountLabel.valueView as AdjustingTextView).typeface = typeFace
        tilesLoadedLabel = rootView.findViewById(AppResourceIds.tilesLoaded)
        (tilesLoadedLabel.valueView as AdjustingTextView).typeface = typeFace
        tilesExistingLabel = rootView.findViewById(AppResourceIds.tilesExisting)
        (tilesExistingLabel.valueView as AdjustingTextView).typeface = typeFace
        tilesFailedLabel = rootView.findViewById(AppResourceIds.tilesFailed)
        (tilesFailedLabel.valueView as AdjustingTextView).typeface = typeFace
        bytesLoadedLabel = rootView.findViewById(AppResourceIds.bytesLoaded)
        (bytesLoadedLabel.valueView as AdjustingTextView).typeface = typeFace
        freeSpaceLabel = rootView.findViewById(AppResourceIds.freeSpace)
        (freeSpaceLabel.valueView as AdjustingTextView).typeface = typeFace
        netSpeedLabel = rootView.findViewById(AppResourceIds.netSpeed)
        (netSpeedLabel.valueView as AdjustingTextView).typeface = typeFace

        // The preference defaults to true, so the screen stays on unless the user has turned the
        // option off.
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                when (state) {
                    DownloadState.STOP -> {
                        // Uses the controller's task, not currentTask, so nothing happens while no
                        // controller exists.
                        val task = controller?.currentTask as? TileDownloadTask
                        task?.let {
                            it.onCancel()
                            // A blockId of -1 means there is no stored block to rebuild the task
                            // from, so the item is disabled instead of offering restart.
                            state = if (it.blockId == -1L) DownloadState.DISABLED else DownloadState.RESTART
                            activity?.invalidateOptionsMenu()
                        }
                    }
                    DownloadState.RESTART -> {
                        (activity to currentTask).takeIf { it.first != null && it.second != null }?.let {
                            val context = it.first!!
                            val task = it.second!!

                            val blockId = task.blockId
                            val repo = CachedMapRepository.getInstance(context)
                            // If the repository has no block for this id, no coroutine starts and
                            // the item still offers restart.
                            val block = repo.getBlock(blockId)

                            block?.let { cachedMapBlock ->
                                restartJob = CoroutineScope(Dispatchers.Main).launch {
                                    // Layer creation runs on the IO dispatcher, and the code
                                    // continues on Main once it has a result.
                                    val tcInfo = withContext(Dispatchers.IO) {
                                        repo.createLayer(context, cachedMapBlock)
                                    }

                                    if (tcInfo == null) {
                                        Toast.makeText(activity, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                                    } else {
                                        // The new task covers the block's bounding box and zoom
                                        // range and keeps its block id, so a later restart finds
                                        // the same block again.
                                        val t = TileDownloadTask(
                                            context,
                                            tcInfo,
                                            cachedMapBlock.bbox()!!,
                                            cachedMapBlock.minZoom(),
                                            cachedMapBlock.maxZoom(),
                                            1f,
                                            cachedMapBlock.getId()
                                        )
                                        // State becomes DISABLED when startTask returns true or
                                        // when there is no controller; if startTask returns false
                                        // the item still offers restart.
                                        controller?.let { dlc ->
                                            if (dlc.startTask(context, parentFragmentManager, t, true)) {
                                                state = DownloadState.DISABLED
                                                context.invalidateOptionsMenu()
                                            }
                                        } ?: let {
                                            state = DownloadState.DISABLED
                                            context.invalidateOptionsMenu()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // nothing to do with this
                    }
                }
                // Item 1 counts as handled in every state, including DISABLED, so it is never
                // passed on to other handlers.
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // onResume creates a new controller, so releasing it here keeps only one controller per
        // resumed period.
        controller?.release()
    }

    override fun onDestroyView() {
        // The restart job is cancelled first so it cannot touch views after they are gone; the
        // listener is cleared only if no other sink has taken the task over.
        restartJob?.cancel()
        restartJob = null
        currentTask?.let { if (it.listener === this) it.listener = null }
        super.onDestroyView()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val stopItem = menu.findItem(1)
        val title = when (state) {
            DownloadState.STOP -> {
                stopItem.setIcon(DrawableIds.icStop)
                StringIds2.menuStop
            }

            DownloadState.RESTART -> {
                stopItem.setIcon(DrawableIds.icRestart)
                StringIds2.menuRestart
            }

            // Returns early, so the title keeps its last value and only the icon and the enabled
            // flag change.
            DownloadState.DISABLED -> {
                stopItem.setIcon(DrawableIds.icStopDisabled)
                stopItem.isEnabled = false
                return
            }
        }
        stopItem.setTitle(title)
    }

    override fun onResume() {
        super.onResume()
        val activity = requireActivity()
        // The listener field is initialised with the fragment, so it already exists by the time
        // onResume runs.
        controller = DownloadController(activity, listener, this)
    }

    /**
     * Every view change in these callbacks goes through rootView.post, so the UI work runs on the
     * UI thread.
     */
    private val listener = object : TaskManager.DownloadListener {

        override fun onDownloadFinished(id: String?, message: String?, finished: Boolean) {
            val activity = activity
            if (activity == null || ActivityState.isAlive(activity).not()) return
            // The final percentage and status are posted before the task stops receiving tile
            // events; the listener is cleared at once, before the posted status runs.
            val task = currentTask ?: return

            // Sends 100 of 100 with the finished flag, so the circle shows 100 only when the
            // download really finished.
            postProgress(100L, 100L, finished)
            rootView.post {
                applyStatus(message, finished, task, activity)
            }

            task.listener = null
        }

        override fun onTaskChanged(task: BackgroundTask?) {
            // Non-tile tasks are ignored because bindTask returns false for them.
            bindTask(task)
        }

        override fun onDownloadProgress(id: String?, progressValue1: Long, progressValue2: Long, message: CharSequence?) {
            // Passes true for finished, so the circle percentage is refreshed on every progress
            // event.
            postProgress(progressValue1, progressValue2, true)
        }

        private fun applyStatus(
            message: String?,
            finished: Boolean,
            task: TileDownloadTask,
            activity: FragmentActivity
        ) {
            // A non-blank message from the task wins; otherwise a generic done or failed text is
            // chosen from finished.
            if (message.isNullOrBlank().not()) {
                detailsView.text = message
            } else {
                detailsView.setText(if (finished) StringIds2.downloadDone else StringIds2.downloadFailed)
            }

            // A finished download or one without a stored block cannot be restarted, so only an
            // unfinished block download gets RESTART.
            state = if (finished || task.blockId == -1L) DownloadState.DISABLED else DownloadState.RESTART
            activity.invalidateOptionsMenu()

            if (finished) {
                bulkDownloadProgressView.clear()
                bulkDownloadProgressView.invalidate()
                // On success it opens the cached maps list, passing the block id when there is one
                // so that block can be selected, and closes this screen.
                val intent = Intent(this@CacheDownloadFragment.context, CachedMapsListFragmentActivity::class.java)
                if (task.blockId != -1L) {
                    intent.putExtra("selected_blkDlId", task.blockId)
                }
                activity.startActivity(intent)
                activity.finish()
            } else {
                // Counts cached tiles as done, so 300 loaded and 200 cached of 1000 gives 50.0; a
                // totalTiles of zero makes the double division give NaN or infinity.
                val progressPct = ((task.loadedTiles + task.cachedTiles) / task.totalTiles.toDouble()) * 100
                val value = progressView.valueView as ProgressValueView
                value.setCurrentProgress(progressPct)
                value.invalidate()
            }
        }

        private fun postProgress(done: Long, total: Long, finished: Boolean) {
            rootView.post {
                applyProgress(finished, done, total)
            }
        }

        private fun applyProgress(finished: Boolean, done: Long, total: Long) {
            // Redraws the tile map on every event, even when the percentage is not updated.
            bulkDownloadProgressView.invalidate()

            if (finished) {
                // Percentage is done over total. For example, 250 of 1000 gives
                // 25.0, and the 100/100 sent on finish gives 100.0.
                val progressPct = (done / total.toDouble()) * 100
                val value = progressView.valueView as ProgressValueView
                value.setCurrentProgress(progressPct)
                value.invalidate()
            }

            currentTask?.let {
                timeRemainLabel.setValue(UnitConverter.formatDuration(it.estimatedRemainingTime, formatter))
                (tilesCountLabel.valueView as AdjustingTextView).text = numberFormat.format(it.loadedTiles + it.cachedTiles) + "\n" + numberFormat.format(it.totalTiles)
                (tilesLoadedLabel.valueView as AdjustingTextView).text = it.loadedTiles.toString()
                (tilesExistingLabel.valueView as AdjustingTextView).text = it.cachedTiles.toString()
                (tilesFailedLabel.valueView as AdjustingTextView).text = (it.loadedTiles - it.downloadedTiles).toString()
                bytesLoadedLabel.setValue(UnitConverter.formatByteCount(it.downloadedBytes, formatter))
                // This runs on every progress event and shows the usable space of the
                // storage root.
                freeSpaceLabel.setValue(UnitConverter.formatByteCount(cacheRoot.usableSpace, formatter))
                // The rate comes from the task's bytes per second and is formatted as a bit rate.
                netSpeedLabel.setValue(UnitConverter.formatBitRate(it.bytesPerSecond, formatter))

                if (detailsPending) {
                    detailsView.text = "${buildTitle(it)} (${it.zoomMin} - ${it.zoomMax})"
                }
                detailsPending = false
            }
        }
    }

    companion object
}
