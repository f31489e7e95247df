package com.miberen.mapapp.views

import android.view.View

/** A view that can show the same data as another view of its kind. */
interface SyncableView {
    fun syncWith(other: View)
}
