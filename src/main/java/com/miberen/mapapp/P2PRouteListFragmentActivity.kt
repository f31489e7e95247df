package com.miberen.mapapp

/**
 * Activity to show the point2point routes list.
 */
class P2PRouteListFragmentActivity : FragmentHostActivity() {
    /**
     * Each call returns a new route list fragment.
     */
    override fun createFragment(): AbstractItemListFragment {
        return P2PRouteListFragment()
    }
}
