package com.miberen.mapapp

import androidx.fragment.app.Fragment

/**
 * What a [SingleFragmentActivity] hosts: a fragment that shows content of the kinds [T].
 */
interface FragmentProvider<T> {
    /** The fragment the activity shows. */
    fun getFragment(): Fragment
}
