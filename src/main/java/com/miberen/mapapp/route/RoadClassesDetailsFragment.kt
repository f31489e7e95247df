package com.miberen.mapapp.route

import sensors.RouteResponse

/** The route sheet's section of the road classes (motorway, residential, path, ...) along the selected route. */
class RoadClassesDetailsFragment : AbstractRouteDetailsFragment() {
    override fun detailsOf(route: RouteResponse): Map<String, Double>? = route.roadClasses
}
