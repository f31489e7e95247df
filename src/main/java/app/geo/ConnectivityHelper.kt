package app.geo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Whether the device has a network connection to the internet.
 */
object ConnectivityHelper {

    @JvmStatic
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmStatic
    fun isConnected(ctx: Context): Boolean = isOnline(ctx)

    @JvmStatic
    fun isNetworkAvailable(ctx: Context): Boolean = isOnline(ctx)

    /** Action of the apps that show coordinates (extra "coords") in formats of their own. */
    const val ACTION_COORDS_PLUGIN = "com.miberen.mapapp.action.SHOW_COORDS"

    /** Whether an app that answers [ACTION_COORDS_PLUGIN] is installed. */
    @JvmStatic
    fun isPluginAvailable(ctx: Context): Boolean =
        ctx.packageManager.queryIntentActivities(android.content.Intent(ACTION_COORDS_PLUGIN), 0).isNotEmpty()
}
