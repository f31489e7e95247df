/*
 * Hosts a new ShapeGridViewFragment inside the single-fragment base activity, which gets it
 * through createFragment.
 */
package com.miberen.mapapp;

import android.os.Bundle;

public final class ShapeGridViewFragmentActivity extends SingleFragmentActivity {

    /**
     *
     * @return The fragment to be wrapped.
     */
    @Override
    public FragmentProvider<GridFragmentType> createFragment() {
        return new ShapeGridViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so its setup is in place before the base class starts
        // creating the activity.
        initBeforeCreate();
        super.onCreate(savedInstanceState);
    }
}
