package app.geocode

/** A reverse geocoder: the address of a place, from a web service. */
interface BaseLayerFragment {

    /** The address at the given place, null when the service gives none or fails. */
    fun reverseGeocode(lat: Double, lon: Double): String?

    /** The request URL for the given place. */
    fun reverseUrl(lat: Double, lon: Double): String
}
