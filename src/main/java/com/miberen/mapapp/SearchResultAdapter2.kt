/*
 * Feeds an expandable list in which each group is a search category and each child is one of its
 * search results, and lets the user toggle a result as a favorite. Group and child lookups index
 * straight into searchResults, so list positions must match its current contents. Child rows are
 * recycled through a ViewHolder kept in the view tag. Each bind writes the result into the
 * favorite button's tag, and onClick reads it back from there. Favorites added here are tracked in
 * selectedResults and favoriteIds, so a second click on the same result removes the waypoint the
 * first click created.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.dialog2.SearchDetailsFragment
import app.geocode.SearchResult
import app.routes.FavoritesRepository
import h2.StringUtils
import app.geo.DialogHelper
import app.geo.HtmlFormatter
import app.geo.MeasureValue
import app.geo.UnitConverter

/**
 * The adapter is itself the click listener of every favorite button it inflates, and premium
 * decides whether the favorites cap in onClick applies.
 */
class SearchResultAdapter2(
    fragAct: FragmentActivity,
    private val inflater: LayoutInflater,
    private val searchResults: ArrayList<SearchCategory>,
    private val coordProvider: CoordinateFormatter,
    private val premium: Boolean
) :
    BaseExpandableListAdapter(), View.OnClickListener {

    private val activity: FragmentActivity = fragAct
    private val favorites: FavoritesRepository
    /**
     * Results added as favorites through this adapter. Membership decides whether a click adds or
     * removes, and lookups use SearchResult equality, so results that compare equal share one
     * entry.
     */
    private val selectedResults = ArrayList<SearchResult>()
    /**
     * Maps each result added here to the id that addFavorite returned, so that removal can hand
     * the same id back to removeFavorite.
     */
    private val favoriteIds = HashMap<SearchResult, Long?>()
    /**
     * One formatter instance, passed to formatDistance for every row.
     */
    private val distanceFormatter = MeasureValue()

    init {
        // The repository is obtained once per adapter, and every count, add and remove call in
        // onClick goes through it.
        favorites = FavoritesRepository.getInstance(activity)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        return searchResults[groupPosition].results[childPosition]
    }

    override fun getGroup(groupPosition: Int): SearchCategory {
        return searchResults[groupPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child ids come from the result's own id, which is what hasStableIds promises stays tied
        // to the same item.
        return searchResults[groupPosition].results[childPosition].id
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val retView: View
        val holder: ViewHolder

        // A null convertView means there is no row to recycle. The row is inflated, every view is
        // looked up once and the listener is attached; otherwise the holder stored in the tag is
        // reused.
        if (convertView == null) {
            retView = inflater.inflate(R.layout.search_result_item, parent, false)
            holder = ViewHolder()
            holder.tvLabel = retView.findViewById(R.id.tv_label)
            holder.tvDesc = retView.findViewById(R.id.tv_desc)
            holder.tvDetails = retView.findViewById(R.id.tv_details)
            holder.tvCoords = retView.findViewById(R.id.tv_coords)
            holder.tvProvider = retView.findViewById(R.id.tv_provider)
            holder.tvDistance = retView.findViewById(R.id.tv_distance)
            holder.btFavorite = retView.findViewById(R.id.bt_favorite)
            holder.tvMore = retView.findViewById(R.id.tv_more)
            holder.btFavorite.setOnClickListener(this)
            retView.tag = holder
        } else {
            retView = convertView
            holder = retView.tag as ViewHolder
        }

        val result = getChild(groupPosition, childPosition)

        holder.tvLabel.text = result.label

        holder.tvCoords.text = coordProvider.formatCoordinatesWithType(activity, result.lat, result.lon, " ")

        val desc = result.description
        // The description shows only for non-null, non-blank text. Every visibility is set on each
        // bind because a recycled row still carries the previous result's state.
        val descAvailable = desc != null && !StringUtils.isBlank(desc)
        holder.tvDesc.visibility = if (descAvailable) View.VISIBLE else View.GONE
        if (descAvailable) {
            holder.tvDesc.text = desc
        }

        val provider = result.provider
        if (StringUtils.isBlank(provider)) {
            holder.tvProvider.visibility = View.GONE
        } else {
            holder.tvProvider.text = provider
            holder.tvProvider.visibility = View.VISIBLE
        }

        // Binds this row's current result to the button so that onClick acts on the tapped result
        // even after the row has been recycled.
        holder.btFavorite.tag = result
        // The button is enabled only when status is 0, so a result added through this adapter
        // can be removed again.
        holder.btFavorite.isEnabled = result.status == 0

        if (result.hasDistance) {
            // The label reads as the localized distance word, a colon and the value formatted by
            // MeasureValue.
            val distance = UnitConverter.formatDistance(result.distance.toDouble(), distanceFormatter)
            val distanceLabel =
                StringBuilder(activity.getString(R.string.distance)).append(": ").append(distance.formatWithValue(activity))
            holder.tvDistance.text = distanceLabel.toString()
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }

        val details = result.details
        if (details != null && !StringUtils.isBlank(details)) {
            // Details are treated as HTML markup and shown as styled text.
            holder.tvDetails.text = HtmlFormatter.fromHtml(details)
            holder.tvDetails.visibility = View.VISIBLE
        } else {
            holder.tvDetails.visibility = View.GONE
        }

        if (result.attributes.isNotEmpty()) {
            holder.tvMore.visibility = View.VISIBLE
            // A new listener is set on each bind so it captures the result shown now, not the one
            // the recycled row held before.
            holder.tvMore.setOnClickListener{ showDetails(result, it)}

        } else {
            holder.tvMore.visibility = View.GONE
        }
        return retView
    }

    private fun showDetails(result: SearchResult, view: View) {
        val dialogFrag = SearchDetailsFragment()
        val args = Bundle()
        // The attributes map goes to the dialog under the "stringMap" key, so the dialog must read
        // that same key.
        args.putSerializable("stringMap", result.attributes)
        dialogFrag.arguments = args
        DialogHelper.show(activity, dialogFrag)
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return searchResults[groupPosition].results.size
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group ids are offset by 1000 from the position, so group 2 gets 1002. They stay stable
        // only as long as the group order does.
        return (1000 + groupPosition).toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        // A new group row is inflated on every call and filled with the category's localized name.
        val retView = inflater.inflate(R.layout.search_result_group, parent, false)

        val groupCat = searchResults[groupPosition]

        val tvGroupName = retView.findViewById<TextView>(R.id.tv_group_name)
        tvGroupName.text = groupCat.getLocalizedName(activity)

        return retView
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun onClick(v: View?) {
        val appContext = activity.applicationContext
        // The tag holds the SearchResult that getChildView wrote into this button.
        val buttonResult = v!!.tag as SearchResult
        if (!selectedResults.contains(buttonResult)) {
            // Without premium, adding stops once 10 or more favorites exist and the prompt about
            // that limit is shown instead.
            if (!premium && favorites.count() >= 10) {
                AppStorageHelper.showLimitPrompt(activity, R.string.favourite_limit_msg)
                return
            } else {
                selectedResults.add(buttonResult)
                // The result is converted to a waypoint and stored, and the returned id is kept
                // for a later removal.
                val fav = AppStorageHelper.toWaypoint(appContext, buttonResult)!!
                val wayPointId = favorites.addFavorite(fav, true)
                favoriteIds[buttonResult] = wayPointId

                var msg = appContext.getString(R.string.added_2_fav, buttonResult.label)
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
            }
        } else {
            selectedResults.remove(buttonResult)
            // selectedResults and favoriteIds are filled together in the add branch, so a result
            // found in selectedResults has an id recorded here.
            val wayPointId = favoriteIds[buttonResult]
            favorites.removeFavorite(wayPointId!!)

            val msg = appContext.getString(R.string.removed_from_fav, v.tag)
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()

            v.isEnabled = true
        }
    }

    /**
     * Caches the references to the different items in the list.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvMore: TextView
    }
}
