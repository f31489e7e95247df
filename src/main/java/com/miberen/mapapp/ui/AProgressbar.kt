package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The progress indicator of the map screen (indeterminate while a layer or a task loads).
 */
class AProgressbar(ctx: Context, attrs: AttributeSet?) : ProgressBar(ctx, attrs)
