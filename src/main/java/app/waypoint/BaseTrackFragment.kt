package app.waypoint

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.TrackingService

/**
 * A sheet about a stored track or route: its collapsed height follows its peek part, which the
 * subclass measures ([computePeekHeight]) once the item's details are in the views.
 */
abstract class BaseTrackFragment<T> : BaseResultFragment<T>() {

    /** The collapsed height for the peek part as it is laid out now. */
    abstract fun computePeekHeight(ctx: Context): Int

    override fun isPeekEnabled(): Boolean = true

    override fun getPeekHeight(ctx: Context): Int = computePeekHeight(ctx)

    fun getTrackingBinder(): TrackingService.TrackingBinder? = getTrackingService()

    /** The item's details are shown: the collapsed height follows them. */
    fun onDetailsLoaded() = onStatusChanged()

    /** The panel shows another item: the collapsed height follows it. */
    fun refreshPanel() = onStatusChanged()

    /** Slides the sheet away (the item is gone); without a sheet behaviour it is removed. */
    fun hideDetails() {
        getBottomSheetBehavior()?.let { it.state = BottomSheetBehavior.STATE_HIDDEN } ?: closeSheet()
    }

    fun dismissDetails() = dismissSheet()

    fun closePanel() = closeSheet()
}
