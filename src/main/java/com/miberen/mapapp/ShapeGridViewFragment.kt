package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment

/**
 * The shapes screen: a bar with one button for each [GridFragmentType] above the list of that
 * kind (the vector shapes, the stored measurements). The lists are shown by the activity's
 * fragment manager, as their dialogs report back to them there.
 */
class ShapeGridViewFragment : Fragment(), FragmentProvider<GridFragmentType> {

    override fun getFragment(): Fragment = this

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val bar = RadioGroup(ctx).apply { orientation = RadioGroup.HORIZONTAL }
        for (type in GridFragmentType.entries) {
            bar.addView(RadioButton(ctx).apply {
                id = View.generateViewId()
                tag = type
                setText(type.titleRes)
            })
        }
        bar.setOnCheckedChangeListener { group, checkedId ->
            group.findViewById<View>(checkedId)?.let { show(it.tag as GridFragmentType) }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(FrameLayout(ctx).apply { id = R.id.grid_content },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored screen gets its list back from the fragment manager.
        if (savedInstanceState == null) {
            ((view as ViewGroup).getChildAt(0) as RadioGroup).getChildAt(0)?.let { (it as RadioButton).isChecked = true }
        }
    }

    /** Shows the list of [type] in place of the one shown. */
    fun show(type: GridFragmentType) {
        if (parentFragmentManager.findFragmentByTag(type.name)?.isAdded == true) return
        parentFragmentManager.beginTransaction()
            .replace(R.id.grid_content, type.createFragment(), type.name)
            .commit()
    }
}
