package app.layer

import androidx.fragment.app.Fragment

/**
 * A page of a layer wizard or viewer pager (add a tile layer, add a WMS layer, view a tile file).
 * Its host asks it to load its content when the page is shown, to validate its input when the
 * user moves on and to confirm on the last step; the page answers each through a [WizardState].
 */
abstract class LoadableFragment : Fragment() {

    /**
     * A page's answer to its host: [isValid] whether its input is good, [canFinish] whether the
     * host may go on to the next step at once (else the page tells it later, see
     * AbstractAddMapWizardFragment.onStepReady), [navigate] whether the host's job is done and it
     * leaves the pager.
     */
    class WizardState(val isValid: Boolean, val canFinish: Boolean = true, val navigate: Boolean = false)

    /** The page's title (a string resource), 0 for none. */
    open val title: Int
        get() = 0

    /** The text (a string resource) of the host's button while this page is shown. */
    open fun getButtonText(): Int = theme.CommonStrings.label_next

    /** Whether the host's button confirms this page (as on the last page) rather than validating it. */
    open fun hasFinishButton(): Boolean = false

    /** Whether the user has made a choice on this page. */
    open fun isSelected(): Boolean = false

    /** Starts loading what the page shows; the host calls it when the page is shown. */
    open fun startLoading() {}

    /** Called by the host each time the page comes into view. */
    open fun onPageShown() {}

    /** Called by the host when the user has stopped dragging the pager. */
    open fun onTrackingStopped() {}

    /** Reports whether the page's content is there and good. */
    open fun loadContent(cb: (WizardState) -> Unit) = cb(WizardState(true))

    /** Checks the page's input before the host goes on to the next page. */
    open fun validate(cb: (WizardState) -> Unit) = loadContent(cb)

    /** The user confirmed the page (its host's button on the last step): the page does its job. */
    open fun onConfirm(cb: (WizardState) -> Unit) = validate(cb)
}
