package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import sensors.ListItem

/**
 * Generic adapter for selectable items.
 *
 */
abstract class SelectableAdapter<T : ListItem, VH : RecyclerView.ViewHolder>(
    private val ctx: Context,
    items: List<T>,
    private val selectionListener: SelectionListener<T>,
    initialSelection: Set<Long>? = null
) : RecyclerView.Adapter<VH>() {

    val items: MutableList<T> = items.toMutableList()

    protected val context: Context
        get() = ctx

    /** The ids of the selected items. */
    val selectedIds = HashSet<Long>()

    protected val inflater: LayoutInflater = LayoutInflater.from(ctx)

    /** If multiple items can be selected or only a single one */
    var multiSelect = true

    @set:JvmName("setIsMultiSelect")
    var isMultiSelect: Boolean
        get() = multiSelect
        set(value) {
            multiSelect = value
        }

    /**
     * How the selection should be handled.
     * * [ClickMode.SingleClickSelect] single click selects the item
     * * [ClickMode.LongCLickToSwitchSelectionMode] long click will activate selection mode and a single click toggles selection
     */
    var clickMode: ClickMode = ClickMode.LongCLickToSwitchSelectionMode
        set(selMode) {
            // Single-click mode turns selection mode on, and switching back to long-click mode
            // does not turn it off.
            if (selMode == ClickMode.SingleClickSelect) {
                selectionActive = true
            }
            field = selMode
        }

    private var selectionActive: Boolean = false

    /** If `true` a new selection will start over. */
    private var clearOnSelect: Boolean = false

    /**
     * A non-empty initial selection starts the adapter in selection mode.
     */
    init {
        if (initialSelection != null && initialSelection.isNotEmpty()) {
            this.selectedIds.addAll(initialSelection)
            selectionActive = true
        }
    }

    /**
     * Returns the list of selected items.
     *
     * @return the list of selected items if any are selected or a empty list.
     */
    val selectedItems: List<T>
        get() = getItemsById(selectedIds)

    /**
     * Listeners are chosen at bind time, so a clickMode change only affects rows bound afterwards.
     */
    private fun attachClickListener(view: View, itemId: Long, pos: Int) {
        when (clickMode) {
            ClickMode.SingleClickSelect -> attachSingleClick(view, itemId, pos)
            ClickMode.LongCLickToSwitchSelectionMode -> attachLongClickListeners(view, itemId, pos)
        }
    }

    private fun attachLongClickListeners(view: View, itemId: Long, pos: Int) {
        val item = items[pos]
        view.setOnClickListener { toggleItem(view, item, pos) }
        view.setOnLongClickListener {
            // A long press starts a selection only while selection mode is off. Otherwise it
            // returns false and leaves the press unconsumed.
            if (!selectionActive) {
                if (!selectedIds.contains(itemId)) {
                    // When set, a new selection starts from empty, and all rows are rebound to
                    // drop their checked state.
                    if (clearOnSelect) {
                        selectedIds.clear()
                        notifyDataSetChanged()
                    }
                    selectedIds.add(itemId)
                    updateSelectionMode(pos)
                    selectionListener.onSelectionChanged(selectedIds, item)
                }
                true
            } else {
                false
            }
        }
    }

    private fun attachSingleClick(view: View, itemId: Long, pos: Int) {
        val item = items[pos]
        view.setOnClickListener {
            selectSingle(view, item, pos)
        }
    }

    private fun updateSelectionMode(pos: Int) {
        // Selection mode follows whether anything is selected. Row pos is rebound only when the
        // mode actually flips.
        val inSelectionMode = !selectedIds.isEmpty()
        if (inSelectionMode != selectionActive) {
            selectionActive = inSelectionMode
            notifyItemChanged(pos)
        }
    }

    /**
     * This scans every item for every id, so the cost is ids × items. An id occurring at several
     * positions yields each of them.
     */
    private fun findPositions(itemIds: Array<Long>): List<Int> {
        val l = ArrayList<Int>()
        for (itemId in itemIds) {
            var pos = 0
            for (item in items) {
                if (item.getId() == itemId) {
                    l.add(pos)
                }
                pos++
            }
        }
        return l
    }

    /**
     * The result follows adapter order, not the order in which items were selected.
     */
    private fun getItemsById(itemIds: Collection<Long>): List<T> {
        val l = ArrayList<T>()

        for (item in items) {
            if (itemIds.contains(item.getId())) l.add(item)
        }

        return l
    }

    private fun toggleItem(view: View, item: T, pos: Int) {
        val id = item.getId()

        // Outside selection mode a click is forwarded as onItemClicked instead of toggling.
        if (selectionActive) {
            val doSelect = !selectedIds.contains(id)
            if (view is Checkable) {
                view.isChecked = doSelect
            }
            if (doSelect) {
                selectedIds.add(id)
            } else {
                selectedIds.remove(id)
                // Deselecting the last selected item ends selection mode.
                updateSelectionMode(pos)
            }

            notifyItemChanged(pos)

            selectionListener.onSelectionChanged(selectedIds, item)
        } else {
            selectionListener.onItemClicked(id)
        }
    }

    /**
     * Handle item toggling for a single click selection.
     *
     * @param view the clicked view.
     * @param item the item that was clicked.
     * @param pos the position of the item clicked.
     */
    private fun selectSingle(view: View, item: T, pos: Int) {
        val id = item.getId()
        // Clicking an already selected item deselects it.
        val doSelect = !selectedIds.contains(id)
        if (view is Checkable) {
            view.isChecked = doSelect
        }
        if (doSelect) {
            if (!multiSelect) {
                // Old positions must be looked up before the clear, since findPositions needs the
                // previous ids to rebind those rows.
                for (singlePos in findPositions(selectedIds.toTypedArray())) {
                    notifyItemChanged(singlePos)
                }
                selectedIds.clear()
            }
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }
        notifyItemChanged(pos)

        selectionListener.onSelectionChanged(selectedIds, item)

    }

    /** Clears the selection and also notifies the adapter about that for all affected items. */
    fun clearSelection() {
        selectionActive = false
        // Positions are collected before the clear for the same reason. Afterwards nothing is
        // selected and selection mode is off.
        for (pos in findPositions(selectedIds.toTypedArray())) {
            notifyItemChanged(pos)
        }
        selectedIds.clear()
    }

    /**
     * Designation of the way to make selection.
     */
    enum class ClickMode {
        /**
         * Long click will activate selection mode and a single click toggles selection
         */
        LongCLickToSwitchSelectionMode,
        /**
         * Single click selects the item
         */
        SingleClickSelect
    }

    /**
     * Interface for handling click events.
     */
    interface SelectionListener<in T> {

        /**
         * Check if you can select this item.
         *
         * @param item
         * @return `false` if you can select this item.
         */
        fun canSelect(item: T): Boolean = canSelectItem(item)

        fun canSelectItem(item: T): Boolean = false

        /**
         * If not in selection mode (in case of [ClickMode.LongCLickToSwitchSelectionMode]) this is called for a single click.
         *
         * @param itemId the id of the item that was clicked
         */
        fun onItemClicked(itemId: Long)

        /**
         * Depending on the click mode for each selection this is called to indicate the selection has changed.
         *
         * @param selectedIds the current list of items selected
         * @param item the item that was selected/deselected or `null` if called by [removeItems].
         */
        fun onSelectionChanged(
            selectedIds: Set<Long>,
            item: T?
        )
    }


    /**
     * Binds the selection state of an item and attaches its click listeners.
     *
     * @param selectableViewHolder the view holder of the item.
     * @param id the id of the item.
     * @param pos the position of the item.
     * @param imageView the imageView that toggles the selection, if any.
     */
    protected fun bindSelection(
        selectableViewHolder: SelectableViewHolder,
        id: Long,
        pos: Int,
        imageView: SelectableImageView?
    ) {
        // Recycled views keep their previous checked state, so it is always reset from selectedIds
        // here.
        val isSelected = selectedIds.contains(id)
        val itemView = selectableViewHolder.itemView

        if (itemView is Checkable) {
            itemView.isChecked = isSelected
        }

        selectableViewHolder.selectedState = isSelected

        imageView?.isChecked = isSelected

        imageView?.setOnClickListener {
            val curPos = selectableViewHolder.adapterPosition
            if (curPos == RecyclerView.NO_POSITION || curPos >= items.size) return@setOnClickListener
            val item = items[curPos]
            // The image toggles selection only when canSelect returns false.
            if (!selectionListener.canSelect(item)) {
                when (clickMode) {
                    ClickMode.LongCLickToSwitchSelectionMode -> toggleItem(itemView, item, curPos)
                    ClickMode.SingleClickSelect -> selectSingle(itemView, item, curPos)
                }
            }
        }

        attachClickListener(itemView, id, pos)
    }

    /**
     * Removes the items with the given ids from the adapter.
     *
     * @param ids the list of ids of items to remove.
     */
    fun removeItems(ids: Array<Long>) {
        // highest positions first so the remaining positions stay valid
        for (itemPos in findPositions(ids).sortedDescending()) {
            items.removeAt(itemPos)
            notifyItemRemoved(itemPos)
        }

        // Removed ids also leave the selection, and the listener is notified with a null item.
        selectedIds.removeAll(ids.toSet())
        selectionListener.onSelectionChanged(selectedIds, null)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}

/** The selection adapter under the name the list action modes use. */
typealias BaseRecyclerViewSelectionsAdapter<T, VH> = SelectableAdapter<T, VH>
