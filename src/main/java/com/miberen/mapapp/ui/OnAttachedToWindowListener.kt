package com.miberen.mapapp.ui

/** Hears when a view is attached to its window. */
fun interface OnAttachedToWindowListener {
    fun onAttachedToWindow()
}
