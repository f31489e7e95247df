package app.dialog2

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Remembers which hints the user has seen. A hint counts as shown once it was acknowledged
 * under its preference key.
 */
object HintPrefs {

    private const val PREFIX = "hint_shown."

    fun isHintShown(ctx: Context, prefKey: String): Boolean =
        PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREFIX + prefKey, false)

    fun setHintShown(ctx: Context, prefKey: String, shown: Boolean = true) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREFIX + prefKey, shown).apply()
    }
}
