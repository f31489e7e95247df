package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * A building block view showing a label and a value.
 */
open class CLabel : LabelView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, withUnit: Boolean = true) :
            super(context, attrs, withUnit, false)

}
