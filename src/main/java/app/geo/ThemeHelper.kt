/*
 * Reads theme-related resource flags and the current configuration, and applies the stored theme
 * preference as AppCompat's default night mode.
 */
package app.geo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.miberen.mapapp.IdResources

object ThemeHelper {

    fun supportsNightMode(ctx: Context): Boolean {
        return ctx.resources.getBoolean(IdResources.nightModeSupported)
    }

    fun isSystemNightMode(ctx: Context): Boolean {
        // uiMode also carries the UI type bits, so it is masked down to the night bits before the
        // comparison.
        return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun applyThemePreference(prefs: SharedPreferences) {
        val themeValue =
            prefs.getString("app_theme", "follow_system")
                ?: "follow_system"

        // "night" and "day" force a mode; any other value, including a missing preference, follows
        // the system.
        val nightMode = when (themeValue) {
            "night" -> {
                AppCompatDelegate.MODE_NIGHT_YES
            }
            "day" -> {
                AppCompatDelegate.MODE_NIGHT_NO
            }
            else -> {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }
}
