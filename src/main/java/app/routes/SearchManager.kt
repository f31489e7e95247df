/*
 * Runs place searches across many providers in parallel and keeps a search history that also feeds
 * typed suggestions. search calls searchAll, which submits each usable provider to a fresh thread
 * pool, waits up to five seconds, and collects results into one locked list. search then groups
 * the results into categories, orders them by distance or by relevance, labels them, and stores
 * them as lastResults. suggest merges history, waypoint, city and name-index matches into a
 * MatrixCursor that SuggestionCursorAdapter shows. Search terms that produce results are written
 * to a local SQLite table, which suggest, countSearches and clearHistory read or clear.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.cursoradapter.widget.SimpleCursorAdapter
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.FavoritesSearchProvider
import com.miberen.mapapp.IdResources
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SearchCategory
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.WaypointSearchProvider
import com.miberen.mapapp.CitiesDatabase
import app.geo.ConnectivityHelper
import app.geo.Logger
import app.geocode.CoordinateSearchProvider
import app.geocode.CoordinateSearchProvider2
import app.geocode.GoogleGeocoderProvider
import app.geocode.MgrsSearchProvider
import app.geocode.NominatimSearchProvider
import app.geocode.PhotonSearchProvider
import app.geocode.SearchProvider
import app.geocode.SearchResult
import app.geocode.UtmSearchProvider
import app.garnetro.NameIndex
import app.garnetro.OsmPlaceSearch
import filters.ProviderFilter
import sensors.BoundingBox
import theme.CommonStrings
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * The constructor is private; instances come from the companion object, which hands this
 * constructor to LazyValue.
 */
class SearchManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val database = SearchDbHelper(appContext).writableDatabase
    private val providers = ArrayList<SearchProvider>()
    /**
     * Any of these punctuation characters in the typed text turns suggestions off; this also keeps
     * % and _, the LIKE wildcards, out of the prefix patterns built in suggest.
     */
    private val specialCharPattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")
    private val locationProviders = ArrayList<SearchProvider>()

    /**
     * Both pool sizes are set at the end of init from the number of general providers.
     */
    private var corePoolSize: Int =  0
    private var maxPoolSize: Int =  0

    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var _lastResults: SearchResults? = null
    val lastResults: SearchResults?
        get() = _lastResults

    private var _cachedResults: SearchResults? = null
    val cachedResults: SearchResults?
        get() = _cachedResults

    init {
        try {
            // If the favorites provider can't be built, the error is logged and the other
            // providers are still added.
            providers.add(FavoritesSearchProvider(appContext))
        } catch (e: Exception) {
            Logger.report(e)
        }

        providers.add(CoordinateSearchProvider())
        providers.add(CoordinateSearchProvider2())
        providers.add(MgrsSearchProvider())

        try {
            val activity = ActivityRegistry.getInstance(appContext)
            // Only the matching layers that also implement SearchProvider are added, so other
            // layers are skipped without error.
            val layers = activity.findLayers(ProviderFilter())
            if (layers.isNotEmpty()) {
                for (layer in layers) {
                    (layer as? SearchProvider)?.let { providers.add(it) }
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        providers.add(PhotonSearchProvider())
        providers.add(NominatimSearchProvider())
        providers.add(GoogleGeocoderProvider())
        providers.add(WaypointSearchProvider())

        // OsmPlaceSearch is added only when the placeSearchEnabled resource flag is true.
        if (appContext.resources.getBoolean(IdResources.placeSearchEnabled)) {
            providers.add(OsmPlaceSearch())
        }

        // These providers take the user's location as well, so searchAll runs them only when a
        // location is passed.
        locationProviders.add(UtmSearchProvider())

        // Core and maximum sizes are equal, so the pool holds at most one thread per general
        // provider.
        maxPoolSize = providers.size
        corePoolSize = maxPoolSize
    }

    /**
     * Being a data class, two suggestions are equal only when term, type and itemId all match, so
     * the HashSet in suggest keeps the same term once per source type.
     */
    private data class SearchSuggestion(val term: String, val type: Int, val itemId: Long = -1L)

    private class TermComparator : Comparator<SearchSuggestion> {
        override fun compare(p0: SearchSuggestion, p1: SearchSuggestion): Int {
            return p0.term.compareTo(p1.term)
        }
    }

    class SuggestionCursorAdapter(
        ctx: Context, c: Cursor,
    ) : SimpleCursorAdapter(
        ctx, ResourceIds.suggestionItem,
        c, arrayOf("term", "sugType"),
        intArrayOf(android.R.id.text1, android.R.id.text2), 0
    ) {
        /**
         * Binds the term text directly and turns the numeric sugType into a label; returning false
         * for other columns leaves them to SimpleCursorAdapter's default binding.
         */
        class SuggestionViewBinder : SimpleCursorAdapter.ViewBinder {
            override fun setViewValue(
                view: View,
                cursor: Cursor,
                column: Int,
            ): Boolean {
                if (column == cursor.getColumnIndex("term")) {
                    val tv = view as TextView
                    tv.text = cursor.getString(column)
                    return true
                } else if (column == cursor.getColumnIndex("sugType")) {
                    val type = cursor.getInt(column)
                    val ctx = view.context

                    // Types 0, 2 and 11 are the ones suggest gives history, waypoint and
                    // name-index rows; city rows carry type 1, which falls to else.
                    val typeStr = when (type) {
                        10 -> ctx.getString(StringIds2.suggestionType10)
                        11 -> ctx.getString(StringIds2.nameIndex)
                        0 -> ctx.getString(CommonStrings.history)
                        2 -> ctx.getString(CommonStrings.waypoint)
                        else -> null
                    }

                    if (typeStr != null && !typeStr.isBlank()) {
                        val tv = view as TextView
                        tv.text = typeStr
                        tv.visibility = View.VISIBLE
                    } else {
                        // With no label, for example a type 1 city row, the type view is hidden
                        // instead of showing an empty line.
                        view.visibility = View.GONE
                    }
                    return true
                }
                return false
            }
        }

        init {
            viewBinder = SuggestionViewBinder()
        }
    }

    /**
     * Removes every history row, so later suggestions get nothing from history and countSearches
     * returns 0.
     */
    fun clearHistory() {
        database.execSQL("delete from searches")
    }

    private class SearchDbHelper(ctx: Context) :
        SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        companion object {
            private const val DB_NAME = "search.db"
            private const val DB_VERSION = 1
        }

        /**
         * Each row holds a search term and the time in milliseconds when it was last saved, as
         * written by saveSearchTerm.
         */
        override fun onCreate(db: SQLiteDatabase) {
            val sb = StringBuilder()
            sb.append("CREATE TABLE IF NOT EXISTS searches (")
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
            sb.append("time INTEGER NOT NULL,")
            sb.append("term TEXT NOT NULL")
            sb.append(");")
            db.execSQL(sb.toString())
        }

        /**
         * Version stays at 1, so this is never called for the current schema.
         */
        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int,
        ) {
        }
    }

    class NamedThreadFactory : ThreadFactory {
        private val securityManager = System.getSecurityManager()
        /**
         * Threads join the security manager's group when one is installed, otherwise the group of
         * the thread creating the factory.
         */
        private val group: ThreadGroup = if (securityManager != null) {
            securityManager.threadGroup
        } else {
            Thread.currentThread().threadGroup
        }
        private val threadCounter = AtomicInteger(1)

        override fun newThread(r: Runnable): Thread {
            // Threads are named by a counter that starts at 1, so the first thread of each
            // executor is "1", the next "2", and so on; stack size 0 leaves it to the platform.
            val t = Thread(
                group, r, (threadCounter.getAndIncrement()).toString(), 0
            )
            // Threads are made non-daemon and lowest priority, so searches yield to the UI thread.
            if (t.isDaemon) t.isDaemon = false
            t.priority = Thread.MIN_PRIORITY
            return t
        }
    }

    abstract class SearchResultsBase(
        private val query: String,
        private val location: Location?,
        private val results: ArrayList<SearchCategory>,
    ) {
        fun getResults(): ArrayList<SearchCategory> {
            return results
        }
    }

    /**
     * @see SearchCategory
     * Holds the results of a search, also flattened over all categories
     */
    class SearchResults(
        query: String,
        location: Location?,
        results: ArrayList<SearchCategory>,
    ) : SearchResultsBase(query, location, results) {
        private val allResults = ArrayList<SearchResult>()
        /**
         * Sums the result count of every category and at the same time copies all results into one
         * flat list; for categories of 2 and 3 results the count is 5.
         */
        private val resultCount: Int = results.map {
            allResults.addAll(it.results)
            it.results.size
        }.sum()
    }

    /**
     * Gives every result a label from its category position and its position within that category,
     * after search has sorted both.
     */
    private fun assignLabels(searchCategories: ArrayList<SearchCategory>) {
        val numCategories = searchCategories.size
        searchCategories.forEachIndexed { i1, sc ->
            sc.results.forEachIndexed { i2, ir ->
                ir.label = buildLabel(i1, i2, numCategories)
            }
        }
    }

    private fun containsSpecialChars(text: String): Boolean {
        val matcher = specialCharPattern.matcher(text)
        return matcher.find()
    }

    /**
     * A new executor is created for every search because searchAll shuts it down; the keep-alive
     * is 5000 seconds and the queue is unbounded, so extra tasks wait rather than being rejected.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        val executor = ThreadPoolExecutor(
            corePoolSize, maxPoolSize, 5000L, TimeUnit.SECONDS,
            LinkedBlockingQueue()
        )
        executor.threadFactory = NamedThreadFactory()
        return executor
    }

    private val alphabet = arrayOf(
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
        'k',
        'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
        'x',
        'y', 'z',
    )

    private fun letterFor(i: Int): Char {
        // Wraps around past z: index 27 gives 27 % 26 = 1, so 'b'.
        return (alphabet[i % alphabet.size])
    }

    private fun buildLabel(
        i: Int,
        n: Int,
        numCategories: Int,
    ): String {
        // With several categories the label is the category number plus a letter, e.g. category 0,
        // result 2 gives "1c"; with one category it is only the 1-based result number, e.g. "3".
        return if (numCategories > 1) {
            "${(i + 1)}${letterFor(n)}"
        } else {
            "${(n + 1)}"
        }
    }

    private fun searchAll(
        context: Context,
        query: String,
        bbox: BoundingBox,
        location: Location?,
        sorted: Boolean,
    ): ArrayList<SearchResult>? {
        val isOnline = ConnectivityHelper.isOnline(context)

        val executor = createExecutor()
        val results = ArrayList<SearchResult>()
        var canSearch = false

        providers.forEach {
            // Offline, only providers that report isEnabled are used; online, every provider runs.
            if (isOnline || it.isEnabled) {
                executor.submit { runProviderSearch(it, context, query, bbox, results) }
                canSearch = true
            }
        }

        if (location != null) {
            locationProviders.forEach {
                if (isOnline || it.isEnabled) {
                    executor.submit { runGeoSearch(it, context, query, bbox, location, results) }
                    canSearch = true
                }
            }
        }

        // Returns null, not an empty list, when no provider could run, and search then gives back
        // no categories.
        if (!canSearch) {
            return null
        }

        try {
            // shutdown accepts no new tasks; awaitTermination then blocks until all tasks end or
            // 5000 ms pass, whichever is first.
            executor.shutdown()
            executor.awaitTermination(
                5000,
                TimeUnit.MILLISECONDS
            )  //wait at most 5 sec for the searches

            val finalResults = ArrayList<SearchResult>()
            // Takes a copy under the same lock the provider tasks use, so the sorting below works
            // on a list no task can still change.
            synchronized(results) {
                finalResults.addAll(results)
            }

            if (sorted) {
                sortResults(finalResults, location, query)
            } else if (location != null) {
                finalResults.forEach {
                    it.distance = it.location.distanceTo(location)
                }
            }

            // Only terms that produced at least one result go into history, trimmed of surrounding
            // spaces.
            if (finalResults.isNotEmpty()) {
                saveSearchTerm(query.trim())
            }

            return finalResults
        } catch (iex: InterruptedException) {
            Logger.report(iex)
        }
        return null
    }

    private fun saveSearchTerm(term: String) {
        val cv = ContentValues()
        var termInDb = false

        // The match ignores case, so "Paris" after "paris" updates the existing row's time instead
        // of adding a second row.
        database.rawQuery(
            "SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;",
            arrayOf(term)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                termInDb = true
                cv.put("time", System.currentTimeMillis())
                database.update("searches", cv, "_id=?", arrayOf(id.toString()))
                Logger.debug("Search term $term already present, db entry updated...")
            }
        }

        // A term is inserted with its time only when no row matched, so each term, ignoring case,
        // appears once.
        if (!termInDb) {
            cv.put("time", System.currentTimeMillis())
            cv.put("term", term)
            database.insert("searches", "term", cv)
        }
    }

    private fun sortByCategory(them: ArrayList<SearchCategory>) {
        Collections.sort(them, SearchManager.CategoryOrderComparator())
    }

    private fun sortResults(
        finalResults: ArrayList<SearchResult>?,
        location: Location?,
        query: String,
    ) {
        finalResults ?: return

        // With a location, each result gets its distance in metres and the nearest comes first;
        // without one, results are ordered by how well their name matches the query.
        val comp = if (location != null) {
            finalResults.forEach {
                it.distance = it.location.distanceTo(location)
            }
            DistanceComparator()
        } else {
            RelevanceComparator(query)
        }

        Collections.sort(finalResults, comp)
    }

    fun suggest(
        ctx: Context,
        text: String,
    ): Cursor {
        // A set, so a term found twice by the same source with the same id yields one suggestion.
        val suggestions = HashSet<SearchSuggestion>()

        // Blank text or text with special characters skips every lookup and returns an empty
        // cursor that still has all four columns.
        if (!text.isBlank() && !containsSpecialChars(text)) {
            try {
                //from search history
                database.query(
                    "searches",
                    arrayOf("term"),
                    "term LIKE ?",
                    arrayOf("$text%"),
                    null,
                    null,
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val term =
                            cursor.getString(cursor.getColumnIndex("term"))
                        suggestions.add(
                            SearchSuggestion(
                                term, 0
                            )
                        )
                    }
                }

                //from waypoints
                val localDb = WaypointDatabase.getOrCreate(ctx).database
                // Waypoint suggestions carry the waypoint's _id as itemId, so a choice can point
                // to that exact record; all other sources use -1.
                localDb.query(
                    "waypoints",
                    arrayOf("name", "_id"),
                    "name LIKE ?",
                    arrayOf("$text%"),
                    null,
                    null,
                    null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(c.getColumnIndex("name"))
                        val wpId = c.getLong(c.getColumnIndex("_id"))
                        suggestions.add(
                            SearchSuggestion(
                                name, 2, wpId
                            )
                        )
                    }
                }

                //from cities db
                val citiesDb = CitiesDatabase.getOrCreate(ctx).database
                citiesDb.query(
                    "cities",
                    arrayOf("label"),
                    "label LIKE ?",
                    arrayOf("$text%"),
                    null,
                    null,
                    null
                )
                    ?.use { cursor ->
                        while (cursor.moveToNext() && suggestions.size < 25) {
                            val sug = cursor.getString(
                                cursor.getColumnIndex("label")
                            )
                            suggestions.add(
                                SearchSuggestion(
                                    sug, 1
                                )
                            )
                        }
                    }

                //from name index
                if (isSuggestionFeatureEnabled(ctx)) {
                    if (NameIndex.isSupportedLocale()) {
                        val list = NameIndex.getOrCreate(ctx).findNames(text)
                        list.forEach { item ->
                            suggestions.add(
                                SearchSuggestion(
                                    item, 11
                                )
                            )
                        }
                    }
                }

            } catch (e: Exception) {
                // A failure in any source is logged, and suggestions gathered before it are still
                // returned.
                Logger.report(e)
            }
        }
        val columns =
            arrayOf("_id", "term", "sugType", "itemId")
        // CursorAdapter needs a column named _id; here it is just the row position after sorting.
        val cursor = MatrixCursor(columns)
        // Rows are ordered by term text, compared case-sensitively, so upper-case terms come
        // before lower-case ones.
        suggestions
            .sortedWith(TermComparator())
            .forEachIndexed { idx, item ->
                cursor.newRow()
                    .add("_id", idx)
                    .add("term", item.term)
                    .add("sugType", item.type)
                    .add("itemId", item.itemId)
            }
        return cursor
    }

    fun countSearches(): Int {
        // Returns -1 when the count query fails, so callers can tell a failure from an empty
        // history.
        return try {
            database.compileStatement("SELECT COUNT(_id) FROM searches")
                .simpleQueryForLong()
                .toInt()
        } catch (e: Exception) {
            Logger.report(e)
            -1
        }
    }

    fun isSuggestionFeatureEnabled(ctx: Context): Boolean {
        return  ctx.resources.getBoolean(IdResources.placeSearchEnabled) && ConnectivityHelper.isOnline(ctx) && NameIndex.isSupportedLocale()
    }

    fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?,
    ): ArrayList<SearchCategory> {
        val searchCategories = ArrayList<SearchCategory>()
        // Results arrive unsorted here; ordering is applied later, per category.
        val finalResults = searchAll(ctx, searchTerm, mapViewBounds, location, false)

        if (finalResults?.isNotEmpty() == true) {
            val categories = HashMap<String, SearchCategory>()

            var i = 1
            for (sr in finalResults) {
                // Each result gets a 1-based index in the order the providers returned it, before
                // grouping.
                sr.setIndex(i)
                val catName = sr.category
                val sc = categories[catName]
                if (sc != null) {
                    sc.results.add(sr)
                    val distance = sr.distance
                    // The category's distance is overwritten by each added result, so it ends up
                    // as the distance of its last result in arrival order.
                    sc.distance = distance
                } else {
                    val sCat = SearchCategory(catName)
                    sCat.results.add(sr)
                    categories[catName] = sCat
                    val distance = sr.distance
                    sCat.distance = distance
                }
                i++
            }

            // HashMap iteration gives no fixed category order; categories are put in order only
            // below, when a location is known.
            categories.keys.forEach { key ->
                categories[key]?.let { sc ->
                    sortResults(sc.results, location, searchTerm)
                    searchCategories.add(sc)
                }
            }
            if (searchCategories.isNotEmpty() && location != null) {
                sortByCategory(searchCategories)
            }

            assignLabels(searchCategories)
        }

        // Stored even when nothing was found, so lastResults then holds an empty category list for
        // this term.
        _lastResults = SearchResults(searchTerm, location, searchCategories)

        return searchCategories
    }

    class CategoryOrderComparator : Comparator<SearchCategory> {
        override fun compare(
            sr0: SearchCategory,
            sr1: SearchCategory,
        ): Int {
            // The float difference is truncated to Int, so categories less than one metre apart
            // compare as equal: 3.4 versus 3.9 gives -0.5, which becomes 0.
            return (sr0.distance - sr1.distance).toInt()
        }
    }

    class DistanceComparator : Comparator<SearchResult> {
        override fun compare(
            sr0: SearchResult,
            sr1: SearchResult,
        ): Int {
            // Same truncation as for categories: results at 10.2 and 10.8 metres compare as 0, so
            // their order is kept as Collections.sort is stable.
            return (sr0.distance - sr1.distance).toInt()
        }
    }

    class RelevanceComparator(searchTerm: String) : Comparator<SearchResult> {
        /**
         * Lower-casing with Locale.ROOT keeps matching independent of the device language.
         */
        private val searchTerm: String = searchTerm.lowercase(Locale.ROOT)

        // if the search term matches exactly
        // or is subset of the label, prefer this item
        override fun compare(
            isr0: SearchResult,
            isr1: SearchResult,
        ): Int {
            val aName = isr0.name.lowercase(Locale.ROOT)
            val bName = isr1.name.lowercase(Locale.ROOT)
            // Only a result of 0, meaning the name equals the query ignoring case, is used from
            // these comparisons.
            val aResult = searchTerm.compareTo(aName)
            val bResult = searchTerm.compareTo(bName)
            // The first name's checks come first, so when both names match the query equally well,
            // the first is placed before the second.
            if (aResult == 0) {
                return Int.MIN_VALUE + 1
            }
            if (bResult == 0) {
                return Int.MAX_VALUE
            }
            // Levels run exact match, then starts with the query, then contains it, and otherwise
            // alphabetical; for query "rome", "rome" ranks before "romeo", which ranks before
            // "little rome".
            if (aName.startsWith(searchTerm)) {
                return Int.MIN_VALUE + 2
            }
            if (bName.startsWith(searchTerm)) {
                return Int.MAX_VALUE - 1
            }
            if (aName.contains(searchTerm)) {
                return Int.MIN_VALUE + 3
            }
            return if (bName.contains(searchTerm)) {
                Int.MAX_VALUE - 2
            } else aName.compareTo(bName)
        }
    }

    companion object : LazyValue<SearchManager>(::SearchManager) {

        private val HISTORY_COLUMNS = arrayOf("_id", "term", "time")

        /**
         * Resetting also resets the cities database, so the next instance reopens it together with
         * its own history database.
         */
        override fun reset() {
            super.reset()
            CitiesDatabase.reset()
        }

        private fun runGeoSearch(
            provider: SearchProvider,
            ctx: Context,
            query: String,
            bbox: BoundingBox,
            location: Location,
            finalResults: ArrayList<SearchResult>,
        ) {
            val results = provider.search(ctx, query, bbox, location)
            // The lock is taken per result, so results from several location providers may be
            // interleaved in the shared list.
            if (results != null && results.size > 0) {
                for (result in results) {
                    synchronized(finalResults) {
                        if (!finalResults.contains(result)) {
                            finalResults.add(result)
                        }
                    }
                }
            }
        }

        private fun runProviderSearch(
            provider: SearchProvider,
            ctx: Context,
            query: String,
            bbox: BoundingBox,
            finalResults: ArrayList<SearchResult>,
        ) {
            val results = provider.search(ctx, query, bbox)
            if (results?.isNotEmpty() == true) {
                // The lock covers the whole batch, so one provider's results are added together;
                // results equal to one already collected are skipped.
                synchronized(finalResults) {
                    for (result in results) {
                        if (!finalResults.contains(result)) {
                            finalResults.add(result)
                        }
                    }
                }
            }
        }
    }
}
