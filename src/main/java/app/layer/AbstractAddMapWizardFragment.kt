package app.layer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.miberen.mapapp.R

/**
 * A wizard of [LoadableFragment] pages in a pager with one button, its text given by the page
 * shown. The button has the page validate its input and, when it may, moves on to the next page;
 * on the last page (or a page whose button finishes) it has the page confirm. A page that reports
 * navigate ends the wizard.
 */
abstract class AbstractAddMapWizardFragment<A : FragmentStateAdapter> : Fragment() {

    private lateinit var viewPager: ViewPager2
    private lateinit var nextButton: Button
    private lateinit var adapter: A
    private var pageCallbacks: FragmentManager.FragmentLifecycleCallbacks? = null

    abstract fun createAdapter(fragment: Fragment): A

    fun getViewPager(): ViewPager2 = viewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_add_map_wizard, container, false)
        viewPager = v.findViewById(R.id.wizard_pager)
        nextButton = v.findViewById(R.id.bt_wizard_next)
        adapter = createAdapter(this)
        viewPager.adapter = adapter
        // Pages move on only through the button, which checks them first.
        viewPager.isUserInputEnabled = false
        // The page's fragment is made when the pager lays it out, and resumed once the pager shows it.
        val callbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f !== currentPage()) return
                (f as LoadableFragment).let {
                    it.onPageShown()
                    it.startLoading()
                    onStepReady(it)
                }
            }
        }
        pageCallbacks = callbacks
        childFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) currentPage()?.onTrackingStopped()
            }
        })
        nextButton.setOnClickListener { onDoneRequested() }
        return v
    }

    override fun onDestroyView() {
        pageCallbacks?.let { childFragmentManager.unregisterFragmentLifecycleCallbacks(it) }
        pageCallbacks = null
        super.onDestroyView()
    }

    /** The page shown (FragmentStateAdapter tags its fragments "f" + item id). */
    private fun currentPage(): LoadableFragment? =
        childFragmentManager.findFragmentByTag("f" + adapter.getItemId(viewPager.currentItem)) as? LoadableFragment

    private fun isLastPage() = viewPager.currentItem >= adapter.itemCount - 1

    /** The user asked to go on (the button, or the keyboard's go action on a page). */
    fun onDoneRequested() {
        val page = currentPage() ?: return
        if (isLastPage() || page.hasFinishButton()) page.onConfirm(::onState) else page.validate(::onState)
    }

    /** A page's state changed (e.g. its check finished): the button and title follow it. */
    fun onStepReady(page: LoadableFragment) {
        if (page !== currentPage() || view == null) return
        nextButton.setText(page.getButtonText())
        if (page.title != 0) activity?.setTitle(page.title)
    }

    private fun onState(state: LoadableFragment.WizardState) {
        if (!state.isValid || view == null) return
        when {
            state.navigate -> activity?.finish()
            state.canFinish && !isLastPage() -> viewPager.currentItem = viewPager.currentItem + 1
        }
    }
}
