package app.geo

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Preference helpers: the default values of each preference screen (XML), set once per screen, and
 * sets of ints kept as string sets.
 */
object PreferenceDefaults {

    /** Records which screens' defaults were applied (one flag per XML resource). */
    private const val APPLIED_PREFS = "_has_set_default_values_per_xml"

    /**
     * Writes the default values of the preferences in the XML screen [resId] into the default
     * preferences, leaving values already set. Unlike [PreferenceManager.setDefaultValues], whose
     * one flag covers all screens, each screen is remembered on its own, so every screen gets its
     * defaults once; with [readAgain] they are read again.
     */
    fun setDefaultValues(ctx: Context, resId: Int, readAgain: Boolean) {
        val applied = ctx.getSharedPreferences(APPLIED_PREFS, Context.MODE_PRIVATE)
        val key = ctx.resources.getResourceEntryName(resId)
        if (!readAgain && applied.getBoolean(key, false)) return
        val pm = PreferenceManager(ctx)
        pm.sharedPreferencesName = ctx.packageName + "_preferences"
        pm.sharedPreferencesMode = Context.MODE_PRIVATE
        pm.inflateFromResource(ctx, resId, null)
        applied.edit().putBoolean(key, true).apply()
    }

    fun getIntSet(prefs: SharedPreferences, key: String): MutableSet<Int> =
        prefs.getStringSet(key, null)?.mapNotNull { it.toIntOrNull() }?.toHashSet() ?: HashSet()

    fun putIntSet(editor: SharedPreferences.Editor, key: String, values: Set<Int>): SharedPreferences.Editor =
        editor.putStringSet(key, values.mapTo(HashSet()) { it.toString() })

    fun readIntSet(prefs: SharedPreferences, key: String): MutableSet<Int> = getIntSet(prefs, key)

    fun writeIntSet(editor: SharedPreferences.Editor, key: String, values: Set<Int>): SharedPreferences.Editor =
        putIntSet(editor, key, values)
}
