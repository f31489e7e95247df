package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.routes.RouteStore
import sensors.RouteInfo

/**
 * Loads routes from the route store off the main thread. The arguments name the query: "wc" the
 * where clause, "wa" its arguments, "ob" the order; without arguments all routes are loaded.
 */
class RouteLoader(context: Context, private val args: Bundle?) : AsyncTaskLoader<ArrayList<RouteInfo>>(context) {

    private var routes: ArrayList<RouteInfo>? = null

    override fun loadInBackground(): ArrayList<RouteInfo> =
        RouteStore.getOrCreate(context).queryRoutes(args?.getString("wc"), args?.getStringArray("wa"), args?.getString("ob"), null)

    override fun deliverResult(data: ArrayList<RouteInfo>?) {
        routes = data
        if (isStarted) super.deliverResult(data)
    }

    override fun onStartLoading() {
        routes?.let { deliverResult(it) }
        if (takeContentChanged() || routes == null) forceLoad()
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        onStopLoading()
        routes = null
    }
}
