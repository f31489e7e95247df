package model

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Route settings.
 */
object RoutePrefs {

    /** Whether a saved route is shown on the map right after saving (default yes). */
    fun showAfterSave(ctx: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("route_show_after_save", true)
}
