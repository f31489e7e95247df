/*
 * Turns the launching intent's extras into a list of categories, fills in distances when a
 * reference location came along, and feeds that one list to both the adapter and the click
 * handler, whose group and child indices point into it.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.ExpandableListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import app.geocode.SearchResult

/**
 * Lists search results ("results": categories, or single results grouped here by their
 * category) under the title "title", with each result's distance from "loc.prc" when given.
 * Tapping a result shows it on the map.
 */
class SearchResultFragmentActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("title")?.let { title = it }
        val location = IntentCompat.getParcelableExtra(intent, "loc.prc", Location::class.java)
        // A missing "results" extra becomes an empty list, so the screen opens with no groups.
        val categories = toCategories(IntentCompat.getParcelableArrayListExtra(intent, "results", Parcelable::class.java) ?: arrayListOf())
        if (location != null) {
            // distanceTo gives metres; without "loc.prc" the results keep the distance they came
            // with.
            categories.flatMap { it.results }.forEach { it.distance = location.distanceTo(it.location) }
        }

        val listView = ExpandableListView(this)
        listView.setAdapter(
            SearchResultAdapter2(this, layoutInflater, categories, CoordFormatFactory.createFromDefaultPrefs(this), AppStorageHelper.isLicensed(application))
        )
        for (i in categories.indices) listView.expandGroup(i)
        listView.setOnChildClickListener { _, _, group, child, _ ->
            showOnMap(categories[group].results[child])
            true
        }
        setContentView(listView)
    }

    private fun toCategories(items: List<Parcelable>): ArrayList<SearchCategory> {
        // Given categories stay first, in their order; loose results follow, one new category per
        // name in order of first appearance, and other parcelables are dropped. For example,
        // [result a, category C, result b, result a] gives C, then a (two results), then b.
        val categories = ArrayList<SearchCategory>(items.filterIsInstance<SearchCategory>())
        items.filterIsInstance<SearchResult>().groupBy { it.category }.forEach { (name, results) ->
            categories.add(SearchCategory(name).apply { this.results.addAll(results) })
        }
        return categories
    }

    private fun showOnMap(result: SearchResult) {
        // SINGLE_TOP reuses the map activity when it is already on top instead of stacking a new
        // one.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${result.lat},${result.lon}"))
            .setClass(this, ActivityRegistry.get(this).mapActivityClass)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }
}
