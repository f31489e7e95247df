package com.miberen.mapapp

/** The list of the stored (point to point) routes is the route list fragment. */
typealias P2PRouteListFragment = RouteListFragment
