/*
 * Shows the stored measurements in a list, loading them through MeasurementManager on the IO
 * dispatcher and installing a new adapter each time the data changes. Selecting a row starts a
 * contextual action mode. Its menu item IDs (1 view, 2 delete, 3 rename, 4 export, 5 share) are
 * also the action codes given to the dialogs it opens. The delete and rename dialogs call back
 * into this fragment with those same codes, where the manager is updated and the list is refreshed
 * or trimmed. The private adapter draws each row with a thumbnail styled by measurement type and
 * reports selection changes back to the fragment.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.ConfirmDialog
import app.dialog2.ExportDialogFragment
import app.dialog2.NameInputDialogFragment
import routes.MeasurementManager
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.dialog2.LocationFragment
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.Measurement
import theme.Colors
import theme.CommonStrings

/**
 * Acts as the selection listener for its own adapter and as the result listener for the confirm
 * and name-input dialogs it opens as their target fragment.
 */
class StoredMeasurementsFragment : Fragment(), SelectableAdapter.SelectionListener<Any?>,
    ConfirmDialog.ConfirmListener, NameInputDialogFragment.NameResultListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    /**
     * Null whenever no contextual bar is shown; updateActionMode and the rename result path reset
     * it to null after finishing it, so the next selection starts a fresh one.
     */
    private var actionMode: ActionMode? = null
    private lateinit var measureMan: MeasurementManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.stored_measurements, container, false)

        val c = requireContext()

        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(c)

        emptyView = v.findViewById(R.id.emptyView)

        measureMan = MeasurementManager.getInstance(c)

        // load the stored measurements in the background, then show them
        CoroutineScope(Dispatchers.Main).launch {
            val measurements = withContext(Dispatchers.IO) {
                measureMan.load()
            }
            updateMeasurements(c, measurements)

            // Only shows the empty view, and only for an empty initial load; when rows exist, the
            // layout's own visibility is kept.
            if (measurements.isEmpty()) {
                emptyView.visibility = View.VISIBLE
            }

        }

        return v
    }

    /**
     * Replaces the whole adapter rather than updating the old one, so any selection held by the
     * previous adapter is discarded along with it.
     */
    private fun updateMeasurements(ctx: Context, measurements: List<Measurement>) {
        recyclerView.adapter = StoredMeasurementsAdapter(ctx, measurements, this).apply {
            clickMode = SelectableAdapter.ClickMode.SingleClickSelect
            isMultiSelect = false
        }
    }

    /**
     * The answer comes from handleItemClick, which returns false for every measurement.
     */
    override fun canSelect(clickedItem: Any?) = handleItemClick(clickedItem as Measurement)

    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: Any?) {
        updateActionMode(checkedIDs, clickedItem as Measurement?)
    }

    fun handleItemClick(clickedItem: Measurement): Boolean {
        return false
    }

    /**
     * The first non-empty selection starts the action mode and later ones reuse it, with the title
     * showing the count, so two checked IDs show "2". An empty set finishes the mode, which runs
     * onDestroyActionMode.
     */
    fun updateActionMode(checkedIDs: Set<Any?>, clickedItem: Measurement?) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) actionMode = activity?.startActionMode(ActionModeCallback())
            actionMode?.title = checkedIDs.size.toString()
        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    /**
     * Code 2 and the "to_delete" array are the values the delete menu item packs into the
     * ConfirmDialog arguments. The array is boxed with toTypedArray so it can be spread into the
     * vararg delete call.
     */
    override fun onDeleteResult(actionCode: Int, returnData: Intent?) {
        if (actionCode == 2) {
            returnData?.let {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                val toDelete = it.getLongArrayExtra("to_delete")?.toTypedArray()
                if (toDelete != null) {
                    // Rows leave the adapter only when the manager reports at least one deleted
                    // record. The empty check below runs either way.
                    if (measureMan.delete(*toDelete) > 0) adapter.removeItems(toDelete)
                    if (adapter.itemCount == 0) {
                        emptyView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Confirm-dialog button presses and cancellation need no handling here, since deletion is
     * driven solely by onDeleteResult.
     */
    override fun onButtonClicked(actionCode: Int) {}

    override fun onDialogCancelled(actionCode: Int) {}

    /**
     * Code 3 matches the rename request. Only the first ID is used, because the rename dialog is
     * only opened for exactly one selected item.
     */
    override fun onNameResult(
        actionCode: Int,
        name: String,
        itemIds: LongArray?,
        extraData: Bundle?
    ) {
        if (actionCode == 3) {
            itemIds?.firstOrNull()?.let { id ->
                measureMan.getMeasurement(id)?.let { measurement ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // Rename, persistence and reload all run together on IO, so the list shown
                        // afterwards already holds the new name.
                        val measurements = withContext(Dispatchers.IO) {
                            measurement.rename(name)
                            measureMan.update(measurement)

                            measureMan.load()
                        }
                        // When the fragment has lost its context by the time the reload ends, the
                        // result is dropped and the action mode is left as it is.
                        context?.let { ctx ->
                            actionMode?.finish()
                            actionMode = null
                            updateMeasurements(ctx, measurements)
                        }
                    }
                }

            }
        }
    }

    /**
     * Single clicks are routed through the selection callbacks instead, so nothing happens here.
     */
    override fun onItemClicked(clickedItemId: Long) {}

    override fun onTaskResult(actionCode: Int, returnData: Intent?) {}

    inner class ActionModeCallback : ActionMode.Callback {

        /**
         * The IDs given here are the keys matched in onActionItemClicked. "View" is always on the
         * bar, and the rest appear there only if space allows.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.apply {
                add(Menu.NONE, 1, Menu.NONE, StringIds2.view).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                )
                add(Menu.NONE, 4, Menu.NONE, StringIds2.export).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                )
                add(Menu.NONE, 5, Menu.NONE, StringIds2.share).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                )
                add(Menu.NONE, 3, Menu.NONE, StringIds2.rename).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                )
                add(Menu.NONE, 2, Menu.NONE, CommonStrings.delete).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                )
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        /**
         * Returns true for IDs 1 to 5 even when nothing happens. View, rename, export and share
         * need exactly one selected item, while delete needs at least one.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {

            val recyclerView = this@StoredMeasurementsFragment.recyclerView
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            when (item.itemId) {
                1 -> startMeasurementView()
                2 -> {
                    if (adapter.selectedIds.isNotEmpty()) {
                        // The selected IDs are copied at click time, so the dialog result names
                        // exactly the rows that were checked when delete was chosen.
                        val toDelete = adapter.selectedIds.toTypedArray()

                        val frag = ConfirmDialog().apply {

                            arguments = Bundle().apply {
                                putString("msg", this@StoredMeasurementsFragment.getString(StringIds2.confirmDelete))
                                putInt("action", 2)
                                putParcelable("returnData", Intent().apply {
                                    putExtra("to_delete", toDelete.toLongArray())
                                })
                            }
                            // Request code 2 here and the "action" value 2 above both match the
                            // code that onDeleteResult acts on.
                            setTargetFragment(
                                this@StoredMeasurementsFragment,
                                2
                            )
                        }
                        frag.show(requireActivity().supportFragmentManager, "dialog")
                    }
                }

                3 -> {
                    val selected = adapter.selectedItems
                    if (selected.size == 1) {
                        val measurement = selected.first() as Measurement

                        val frag = NameInputDialogFragment().apply {
                            arguments = Bundle().apply {
                                putString("title", this@StoredMeasurementsFragment.getString(StringIds2.rename))
                                // The current name is offered as the suggestion. The single ID is
                                // passed on so onNameResult can look the measurement up again.
                                putString("name.sug", measurement.name)
                                putLongArray("itemIds", longArrayOf(measurement.id))
                                putInt("action", 3)
                            }
                            setTargetFragment(
                                this@StoredMeasurementsFragment,
                                3
                            )
                        }
                        frag.show(requireActivity().supportFragmentManager, "dialog")
                    }
                }

                4 -> {
                    val selected = adapter.selectedItems
                    if (selected.size == 1) {
                        val measurement = selected.first() as Measurement
                        // Export passes false, so showExportDialog leaves out the "export_only"
                        // key entirely.
                        showExportDialog(false, measurement)
                    }
                }

                5 -> {
                    val selected = adapter.selectedItems
                    if (selected.size == 1) {
                        val measurement = selected.first() as Measurement
                        // Share passes true, which is the only case that adds "export_only" to the
                        // dialog arguments.
                        showExportDialog(true, measurement)
                    }
                }
                else -> return false
            }
            return true
        }

        /**
         * Opens the map activity given by ActivityRegistry with ACTION_VIEW, a "measurement"
         * marker and the selected record's ID. Nothing happens unless exactly one row is selected.
         */
        private fun startMeasurementView() {
            val recyclerView = this@StoredMeasurementsFragment.recyclerView
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            val selected = adapter.selectedItems
            if (selected.size == 1) {
                val measurement = selected.first() as Measurement
                val c = requireContext()
                val intent = Intent(c, ActivityRegistry.get(c).mapActivityClass)
                intent.action = Intent.ACTION_VIEW
                intent.putExtra("com.miberen.view.what", "measurement")
                intent.putExtra("measure_info_id", measurement.id)
                activity?.startActivity(intent)
            }
        }

        /**
         * Only one ID is ever passed, together with the fixed item type 11.
         */
        private fun showExportDialog(exportOnly: Boolean, measurement: Measurement) {
            val frag = ExportDialogFragment()
            frag.arguments = Bundle().apply {
                if (exportOnly) putBoolean("export_only", true)
                putInt("dbItemType", 11)
                putLongArray("dbItemIDs", longArrayOf(measurement.id))
            }
            DialogHelper.show(
                this@StoredMeasurementsFragment,
                frag
            )
        }

        /**
         * The adapter is captured now, so the deferred clear applies to the adapter present when
         * the mode ended, even if updateMeasurements installs a new one before the post runs.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            val recyclerView = this@StoredMeasurementsFragment.recyclerView
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            // clear the selection once the action mode has gone
            recyclerView.post {
                adapter.clearSelection()
            }
        }
    }


    companion object

    private class StoredMeasurementsAdapter(
        ctx: Context,
        measurements: List<Measurement>,
        selectionListener: SelectableAdapter.SelectionListener<Any?>,
    ) : SelectableAdapter<Measurement, StoredMeasurementsAdapter.MeasurementViewHolder>(
        ctx,
        measurements,
        selectionListener
    ) {
        /**
         * A failed load refreshes nothing. A successful one redraws the reported row, or the whole
         * list when the position is -1.
         */
        private val thumbnailLoader: ThumbnailLoader = ThumbnailLoader(ctx) { loadOK, pos ->
            if (loadOK) {
                if (pos != -1) {
                    notifyItemChanged(pos)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
        /**
         * Chosen per row by measurement type in onBindViewHolder: type 0 gets selectedIcon, and
         * every other type gets unselectedIcon.
         */
        private val selectedIcon: ThumbnailRenderer.Style
        private val unselectedIcon: ThumbnailRenderer.Style

        /**
         * Both styles use LocationFragment's paint helpers. One adds a stroke background, and the
         * other adds an outline in the accent colour using the strokeWidth dimension.
         */
        init {

            with(LocationFragment) {
                val tmpSel =
                    ThumbnailRenderer.Style(selectedFillPaint(ctx), true, Color.BLUE, Color.BLUE)
                tmpSel.setBackgroundPaint(strokePaint(ctx))
                selectedIcon = tmpSel

                val tmpUnsel =
                    ThumbnailRenderer.Style(fillPaint(ctx), true, Color.BLUE, Color.BLUE)
                val outlinePaint: Paint = strokePaint(ctx)
                outlinePaint.color = ContextCompat.getColor(ctx, Colors.accent)
                outlinePaint.strokeWidth = ctx.resources.getDimension(DimenIds.strokeWidth)
                tmpUnsel.setOutlinePaint(outlinePaint)
                unselectedIcon = tmpUnsel
            }
        }

        /**
         * The view type is ignored, because every row uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): MeasurementViewHolder {
            val v = inflater.inflate(R.layout.stored_measurement_item, parent, false)
            return MeasurementViewHolder(v)
        }

        /**
         * The image is hidden first and shown only if the loader returns a bitmap right away.
         * Otherwise the row stays hidden until the loader's callback calls notifyItemChanged for
         * position i and the row is bound again.
         */
        override fun onBindViewHolder(holder: MeasurementViewHolder, i: Int) {
            val measurement = items[i] as Measurement
            val bitmap =
                thumbnailLoader.load(context, measurement.thumbnailId, holder.imageView.imageView, i, if (measurement.type == 0) selectedIcon else unselectedIcon
                )
            holder.imageView.visibility = View.GONE
            bitmap?.let {
                holder.imageView.setImageBitmap(it)
                holder.imageView.visibility = View.VISIBLE
            }
            holder.timeView.text = DateFormatter.formatMillis(measurement.time)
            holder.typeView.setText(if (measurement.type == 0) StringIds2.typeMeasurement else StringIds2.typeTrack)
            holder.nameView.text = measurement.name
            // Null and blank notes both hide the note line, so a recycled row never keeps an old
            // note.
            if (!measurement.note.isNullOrBlank()) {
                holder.noteView.text = measurement.note
                holder.noteView.visibility = View.VISIBLE
            } else {
                holder.noteView.visibility = View.GONE
            }

            // Selection state is applied last, after all content fields have been set.
            bindSelection(holder, measurement.id, i, holder.imageView)
        }

        class MeasurementViewHolder(itemView: View) : SelectableViewHolder(itemView){
            val imageView: SelectableImageView = itemView.findViewById(R.id.imageView)
            val timeView: TextView = itemView.findViewById(R.id.timeView)
            val typeView: TextView = itemView.findViewById(R.id.typeView)
            val nameView: TextView = itemView.findViewById(R.id.nameView)
            val noteView: TextView = itemView.findViewById(R.id.noteView)

            /**
             * Sets the selected state on each text view, so state-list colours or backgrounds in
             * the row layout can show the selection.
             */
            override fun onSelectionChanged(selected: Boolean) {
                timeView.isSelected = selected
                typeView.isSelected = selected
                nameView.isSelected = selected
                noteView.isSelected = selected
            }
        }
    }
}
