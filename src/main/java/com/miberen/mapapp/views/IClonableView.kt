package com.miberen.mapapp.views

import android.view.View

/** A view that can take over the shown state of another view of its kind. */
interface IClonableView {
    fun copyFrom(other: View)
}
