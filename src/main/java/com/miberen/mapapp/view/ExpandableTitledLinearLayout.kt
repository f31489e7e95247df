package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A vertical section with a title line: a tap on the title expands or collapses the section,
 * and the listener is told of each change. What the section shows when expanded is added by
 * the listener (the route sheet adds a details fragment into it).
 */
class ExpandableTitledLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface ExpandedStateChangedListener {
        fun onExpandedStateChanged(expanded: Boolean)
    }

    private val titleView = TextView(context)
    private var listener: ExpandedStateChangedListener? = null

    var isExpanded = false
        private set

    init {
        orientation = VERTICAL
        // The title is the android:text of the layout, else the view's content description.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        titleView.text = a.getText(0) ?: contentDescription
        a.recycle()
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        titleView.setOnClickListener { setExpanded(!isExpanded) }
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setExpandedStateChangedListener(listener: ExpandedStateChangedListener?) {
        this.listener = listener
    }

    /** Sets the state; the listener hears only of a change. */
    fun setExpanded(expanded: Boolean) {
        if (expanded == isExpanded) return
        isExpanded = expanded
        listener?.onExpandedStateChanged(expanded)
    }
}
