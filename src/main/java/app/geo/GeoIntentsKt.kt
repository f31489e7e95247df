/*
 * Opens a GeoPoint3's position in outside apps through ACTION_VIEW intents built as geo,
 * navigation and Street View URIs. All three share one "lat,lon" string. Each launcher catches any
 * failure, such as no app handling the URI, logs it and shows its message in a short toast instead
 * of crashing.
 */
package app.geo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import sensors.GeoPoint3

/**
 * Open external map app.
 */
fun GeoPoint3.openInMaps(ctx: Context) {
    try {
        val uri = Uri.parse("geo:${formatCoordinates()}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ctx.startActivity(intent)
    } catch (e: Exception) {
        Logger.report(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

private fun GeoPoint3.formatCoordinates(): String {
    val df = GeoUtils.Companion
    // Only latitude and longitude are used, each formatted by GeoUtils and joined by a comma
    // without a space.
    return "${df.formatDecimal(latitude)},${df.formatDecimal(longitude)}"
}

/**
 * Open external navigation app.
 */
fun GeoPoint3.openNavigation(ctx: Context) {
    try {
        val uri = Uri.parse("google.navigation:q=${formatCoordinates()}")
        val intent = Intent(
            Intent.ACTION_VIEW,
            uri
        )
        ctx.startActivity(intent)
    } catch (e: Exception) {
        Logger.report(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Open external Street View app.
 */
fun GeoPoint3.openStreetView(ctx: Context) {
    try {
        val uri = Uri.parse("google.streetview:cbll=${formatCoordinates()}")
        val intent = Intent(
            Intent.ACTION_VIEW,
            uri
        )
        // Pinning the package means the launch fails into the catch when that app is missing,
        // instead of falling back to another handler.
        intent.setPackage("com.google.android.apps.maps")
        ctx.startActivity(intent)
    } catch (e: Exception) {
        Logger.report(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
