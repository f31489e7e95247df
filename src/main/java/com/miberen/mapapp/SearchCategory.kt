/*
 * Holds a raw category key, its search results and a distance that starts at -1 as a Parcelable.
 * writeToParcel writes the category and then the results array, and the Parcel constructor reads
 * them back in that order, so the two must change together. getLocalizedName maps known keys to
 * string resources and falls back to the raw key.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.geocode.SearchResult
import theme.CommonStrings

/**
 * Search category holding the corresponding search results.
 */
class SearchCategory(private val category: String) : Parcelable {

    /**
     * The distance is not parcelled, so a restored category has -1 again.
     */
    var distance: Float = -1f

    /**
     * The search results for the defined category.
     */
    val results = ArrayList<SearchResult>()

    /**
     * The parcel must hold a non-null category. This class's class loader is used to unmarshal the
     * SearchResult elements.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        parcel.readParcelableArray(SearchCategory::class.java.classLoader)?.also { arr ->
            if (arr.isNotEmpty()) {
                arr.forEach { r ->
                    results.add(r as SearchResult)
                }
            }
        }
    }

    /**
     * @return The localized String for this category using the string resources.
     */
    fun getLocalizedName(ctx: Context): String {
        // Keys match exactly and case-sensitively, so "poi" falls to else and is returned
        // unchanged.
        return when (category) {
            "Coordinate" -> ctx.getString(StringIds2.coordinate)
            "Nearby" -> ctx.getString(StringIds2.nearby)
            "Place Name" -> ctx.getString(StringIds2.placeName)
            "POI" -> ctx.getString(StringIds2.poi)
            "Route" -> ctx.getString(CommonStrings.route)
            "Track" -> ctx.getString(CommonStrings.track)
            "Waypoint" -> ctx.getString(StringIds2.waypoint)
            else -> category
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(category)
        dest.writeParcelableArray(results.toTypedArray(), 0)
    }

    /**
     * Android finds a Parcelable's creator through the static field CREATOR, which this named
     * companion provides.
     */
    companion object CREATOR : Parcelable.Creator<SearchCategory> {
        override fun createFromParcel(parcel: Parcel): SearchCategory {
            return SearchCategory(parcel)
        }

        override fun newArray(size: Int): Array<SearchCategory?> {
            return arrayOfNulls(size)
        }
    }
}
