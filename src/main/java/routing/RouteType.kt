package routing

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A way of travel a route can be calculated for (by car, by bike, on foot, ...).
 *
 * @param type The profile key the router is asked with.
 * @param labelResId The name shown on its button.
 * @param iconResId The icon shown on its button.
 */
data class RouteType(val type: String, @StringRes val labelResId: Int, @DrawableRes val iconResId: Int)
