package com.miberen.mapapp

import androidx.fragment.app.Fragment
import app.shapes.list.ShapeListFragment

/** The lists the shapes screen ([ShapeGridViewFragment]) switches between, with their titles. */
enum class GridFragmentType(val titleRes: Int) {
    SHAPES(R.string.grid_shapes),
    MEASUREMENTS(R.string.grid_measurements);

    fun createFragment(): Fragment = when (this) {
        SHAPES -> ShapeListFragment()
        MEASUREMENTS -> StoredMeasurementsFragment()
    }
}
