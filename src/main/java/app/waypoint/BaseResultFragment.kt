package app.waypoint

import android.content.Context
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceConnector

/**
 * A sheet the map shows at its bottom for one result (a waypoint, a location, a search result,
 * a point). It is added under the tag "bottom_sheet_frag"; only one is shown at a time.
 * While resumed it is bound to the tracking service.
 */
abstract class BaseResultFragment<T> : Fragment() {

    /** The item this sheet shows. */
    private var sheetResult: T? = null

    private var trackingConnector: TrackingServiceConnector? = null

    fun getResult(): T? = sheetResult

    fun setResult(result: T?) {
        sheetResult = result
    }

    /** Whether the sheet shows a collapsed peek part. */
    open fun isPeekEnabled(): Boolean = false

    /** Height of the collapsed sheet; the default is the whole sheet. */
    open fun getPeekHeight(ctx: Context): Int = view?.height ?: 0

    /** The behaviour of the sheet's container, when the container sits in a CoordinatorLayout. */
    fun getBottomSheetBehavior(): BottomSheetBehavior<View>? {
        val container = view?.parent as? View ?: return null
        @Suppress("UNCHECKED_CAST")
        return (container.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomSheetBehavior<View>
    }

    /** Peek part or status changed: the collapsed height follows it. */
    open fun onStatusChanged() {
        val ctx = context ?: return
        if (isPeekEnabled()) {
            getBottomSheetBehavior()?.peekHeight = getPeekHeight(ctx)
        }
    }

    /** The service is bound: the state that depends on it (the "go to" button) is shown anew. */
    open fun onTrackingServiceBound(service: TrackingService.TrackingBinder) {
        refreshState()
    }

    /** A sheet that focused its item on the map drops the focus. */
    open fun clearWaypointOverlay() {
    }

    /** A sheet with a "go to" button shows whether its item is the target of the navigation. */
    open fun updateGotoButton() {
    }

    /** The "go to" button and the collapsed height follow the current state. */
    fun refreshState() {
        updateGotoButton()
        onStatusChanged()
    }

    /** The header (peek part) changed: the collapsed height follows it. */
    fun refreshHeader() {
        onStatusChanged()
    }

    fun trackingService(): TrackingService.TrackingBinder? = trackingConnector?.boundService

    fun getTrackingService(): TrackingService.TrackingBinder? = trackingService()

    /** Called once the sheet is gone. */
    open fun onSheetHidden() {
    }

    /** Another sheet takes this one's place. */
    open fun onSheetReplaced() {
        onSheetHidden()
    }

    /** Removes this sheet from the screen. */
    fun closeSheet() {
        if (isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
        onSheetHidden()
    }

    fun dismissSheet() {
        closeSheet()
    }

    override fun onResume() {
        super.onResume()
        trackingConnector = TrackingServiceConnector(requireContext()) { binder ->
            if (isResumed) onTrackingServiceBound(binder)
        }
    }

    override fun onPause() {
        super.onPause()
        trackingConnector?.unbind()
        trackingConnector = null
    }
}
