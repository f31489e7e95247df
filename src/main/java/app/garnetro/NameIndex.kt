package app.garnetro

import android.content.Context
import com.miberen.mapapp.LazyValue
import app.geo.Logger
import org.json.JSONArray
import org.json.JSONObject
import res.R
import java.util.Locale

class NameIndex private constructor(context: Context) {

    /**
     * Instances come only through the companion, which passes the Context to the private
     * constructor.
     */
    companion object : LazyValue<NameIndex>(::NameIndex) {

        fun isSupportedLocale(): Boolean {
            val locale = Locale.getDefault().language
            // Only the language part is compared, so "de" and "de-AT" are both supported.
            return listOf("en", "de").contains(locale)
        }
    }

    val names: Map<String, List<String>>

    // init block
    init {

        var nameIndex: Map<String, List<String>>
        try {
            val text = context.resources.openRawResource(R.name_index)
                .bufferedReader().use { it.readText() }

            val json = JSONObject(text)
            val map = HashMap<String, List<String>>()
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = arrayListOf<String>()
                val jNames: JSONArray = json.getJSONArray(key)
                val length = jNames.length()
                for (i in 0 until length) {
                    value.add(jNames.getString(i))
                }
                map[key] = value
            }
            // Copied into a read-only map so callers cannot change the index.
            nameIndex = map.toMap()
        } catch (e: Exception) {
            // Any read or parse failure leaves an empty index instead of throwing, so findNames
            // then finds nothing.
            Logger.report(e)
            nameIndex = HashMap()
        }
        names = nameIndex
    }

    /**
     * Looks up the names index for all names that begin
     * with the given term, ignoring case
     *
     * @param t - term to look for
     * @return list of matching names, empty if the trimmed term is shorter than 3 characters
     */
    fun findNames(t: String): List<String> {
        val result = arrayListOf<String>()

        // we only start looking if the term is at least 3 characters long
        val term = t.trim()
        // For example, " ab " trims to "ab" and returns an empty list.
        if (term.length < 3) return result

        // Keys are not used, so a name listed under two keys appears twice.
        names.entries.forEach { entry ->
            entry.value.forEach { value ->
                // the term may be an incomplete word, so match names beginning with it
                if (value.startsWith(term, true)) {
                    result.add(value)
                }
            }
        }

        return result
    }
}
