package model

import android.content.SharedPreferences

/**
 * Lists of ids kept in preferences as comma-separated text.
 */
object PrefUtils {

    fun putLongList(editor: SharedPreferences.Editor, key: String, ids: Collection<Long>) {
        editor.putString(key, ids.joinToString(","))
    }

    fun putIdList(editor: SharedPreferences.Editor, key: String, ids: Collection<Number>) {
        editor.putString(key, ids.joinToString(",") { it.toLong().toString() })
    }

    /** The ids stored under [key]; entries that are not numbers are skipped. */
    fun getLongList(prefs: SharedPreferences, key: String): List<Long> =
        prefs.getString(key, null)?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()

    fun getIntList(prefs: SharedPreferences, key: String): List<Int> =
        getLongList(prefs, key).map { it.toInt() }
}
