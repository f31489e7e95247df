package com.miberen.mapapp.route

import sensors.RouteResponse

/** The route sheet's section of the surfaces (asphalt, gravel, ...) along the selected route. */
class SurfaceDetailsFragment : AbstractRouteDetailsFragment() {
    override fun detailsOf(route: RouteResponse): Map<String, Double>? = route.surfaces
}
