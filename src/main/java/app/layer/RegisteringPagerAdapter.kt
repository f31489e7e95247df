package app.layer

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * A pager adapter that keeps the pages it made, by position ([registerFragment]).
 */
abstract class RegisteringPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val pages = HashMap<Int, Fragment>()

    fun registerFragment(position: Int, fragment: Fragment) {
        pages[position] = fragment
    }
}
