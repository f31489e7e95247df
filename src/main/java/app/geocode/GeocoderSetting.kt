package app.geocode

/**
 * The setting that points the geocoding requests (Photon, Nominatim, the nearby-places search) at
 * another server: a base URL ending in "/", in the system property of this name.
 */
const val GEOCODER_SETTING = "mapapp.geocoder"

/** [url] with its scheme and host replaced by the server [GEOCODER_SETTING] names, if one is set. */
fun onGeocoderServer(url: String): String =
    System.getProperty(GEOCODER_SETTING)?.let { it + url.substringAfter("://").substringAfter('/', "") } ?: url
