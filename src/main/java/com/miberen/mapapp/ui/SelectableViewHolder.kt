package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * View holder class which provides a state. This should help to keep track
 * if an item is selected in a RecyclerView.
 */
abstract class SelectableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var selectedState: Boolean = false
        set(value) {
            // Runs before the field changes, so inside onSelectionChanged selectedState still
            // holds the old value. It is also called when the value is unchanged.
            onSelectionChanged(value)
            field = value
        }

    /**
     * Notify the implementation about a selection change.
     */
    protected abstract fun onSelectionChanged(newState: Boolean)
}
