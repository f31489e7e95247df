package com.miberen.mapapp

import androidx.preference.PreferenceManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * Starts the program: launches the launcher activity under Robolectric and prints each screen it
 * passes through until the map, accepting the licence and picking the first storage root on the way.
 * Not part of the test run; `mvn -B -q test -Dtest=ShowScreen` (README) runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {

    @Test
    fun show() {
        val launcher = try {
            Class.forName("com.miberen.mapapp.MapAppStartActivity2")
        } catch (e: ClassNotFoundException) {
            fail("The launcher MapAppStartActivity2 is not in the build yet (see left-out.txt); nothing to show.")
            return
        }
        installPlayStore()
        hostTrackingService()
        // The servers the program reaches are the stand-ins of stubs/, on this machine; the device is online.
        tileserver.TileServer.start()
        geocoder.GeocoderServer.start()
        syncserver.SyncServer.start()
        goOnline()
        // The simulated device's storage has the free space of the host's (Robolectric reports none).
        val free = (java.io.File(System.getProperty("java.io.tmpdir")).usableSpace / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats("/", free, free, free)
        var activity: Activity = start(launcher, null) ?: return
        for (step in 0 until 10) {
            try {
                waitFor(activity)
            } catch (e: Exception) {
                // The chain runs as far as the build has its parts; say where it stopped.
                println("== the start stopped in ${activity.javaClass.simpleName}: $e")
                return
            }
            show(activity)
            // The start chain ends at the first screen that is not one of its own.
            if (activity.javaClass.simpleName !in setOf("MapAppStartActivity2", "CacheRootSelectionActivity")) break
            val fa = activity as? FragmentActivity
            val dialog = fa?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()?.firstOrNull()?.dialog
            val accept = activity.findViewById<View>(activity.resources.getIdentifier("lic_accept", "id", activity.packageName))
            when {
                dialog is AlertDialog && dialog.listView != null && dialog.listView.count > 0 -> {
                    println("-> picking \"${dialog.listView.adapter.getItem(0)}\"")
                    dialog.listView.performItemClick(null, 0, 0)
                }
                accept != null && accept.isShown -> {
                    println("-> accepting the licence")
                    accept.performClick()
                }
                else -> {
                    val next = shadowOf(activity).nextStartedActivity ?: break
                    println("-> starting ${next.component?.className} ${extras(next)}")
                    val cls = try {
                        Class.forName(next.component!!.className)
                    } catch (e: ClassNotFoundException) {
                        println("== ${next.component?.className} is not in the build yet (see left-out.txt)")
                        return
                    }
                    activity = start(cls, next) ?: return
                }
            }
        }
        // The map ends the print with the layer it shows and the tiles it drew (they load in the background).
        val map = (activity as? BaseMapActivity2)?.mapView ?: return
        val end = System.currentTimeMillis() + 10000
        while (drawnTiles(map) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("== map layer \"${map.tiledMapLayer?.getLabel(activity)}\", ${drawnTiles(map)} tiles drawn")
    }

    /** Builds and shows the screen; when it fails to start, says where and why, and gives null. */
    @Suppress("UNCHECKED_CAST")
    private fun start(cls: Class<*>, intent: Intent?): Activity? = try {
        Robolectric.buildActivity(cls as Class<Activity>, intent).setup().visible().get()
    } catch (e: Exception) {
        reportFailedStart(cls, e)
    } catch (e: LinkageError) {
        reportFailedStart(cls, e)
    }

    private fun reportFailedStart(cls: Class<*>, e: Throwable): Activity? {
        println("== ${cls.simpleName} failed to start: $e")
        generateSequence(e.cause) { it.cause }.forEach { println("   caused by $it") }
        return null
    }

    /** Lets the main looper and the background work of the start run until the screen settles. */
    private fun waitFor(activity: Activity) {
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun extras(intent: Intent): String =
        intent.extras?.keySet()?.joinToString(", ", "{", "}") { "$it=${intent.extras?.get(it)}" } ?: "{}"

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.name + if (activity.isFinishing) " (finishing)" else "")
        dump(activity.window.decorView, "")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()?.forEach { f ->
            val d: Dialog = f.dialog ?: return@forEach
            println("== dialog " + f.javaClass.simpleName)
            d.window?.decorView?.let { dump(it, "") }
            if (d is AlertDialog) {
                d.listView?.adapter?.let { a -> for (i in 0 until a.count) println("  item: " + a.getItem(i)) }
            }
        }
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = if (view is TextView && !view.text.isNullOrEmpty()) " \"" + view.text + "\"" else ""
        println(indent + view.javaClass.simpleName + id + text)
        if (view is ViewGroup && view !is AdapterView<*>) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}

/** The device has the Play Store's billing service, as the store's billing expects. */
fun installPlayStore() {
    val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
    val info = ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply {
            packageName = "com.android.vending"
            name = "com.android.vending.billing.InAppBillingService"
        }
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(intent, info)
}

/** The device hosts the app's tracking service: the screens' binds to it connect (Robolectric hands the binder over); gives its binder. */
fun hostTrackingService(): TrackingService.TrackingBinder {
    val app = RuntimeEnvironment.getApplication()
    val binder = Robolectric.buildService(TrackingService::class.java).create().get().onBind(Intent(app, TrackingService::class.java))
    shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, TrackingService::class.java), binder)
    return binder as TrackingService.TrackingBinder
}

/** What the map screen needs before it opens: the Play Store, a fresh variant, a storage root with room, the licence accepted, the tracking service; gives its binder. */
fun prepareMapScreen(): TrackingService.TrackingBinder {
    installPlayStore()
    ActivityRegistry.clearInstance()
    ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19)
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("lic.accepted", true).commit()
    return hostTrackingService()
}

/** Hands the app's location manager a GPS fix taken now at [lat], [lon], moving at [speed] m/s if given. */
fun simulateFix(lat: Double, lon: Double, speed: Float? = null) {
    val lm = RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
    shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; speed?.let { this.speed = it }
        time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    })
}

/** Idles the main looper until [done] holds; the screens work on background dispatchers. */
fun waitFor(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** How many tile bitmaps [map] draws now (the map view draws each tile whole, with no source rectangle), at [alpha] if given. */
fun drawnTiles(map: ScreenTileMapView2, alpha: Int? = null): Int {
    var n = 0
    map.draw(object : android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)) {
        override fun drawBitmap(bitmap: android.graphics.Bitmap, src: android.graphics.Rect?, dst: android.graphics.RectF, paint: android.graphics.Paint?) {
            if (src == null && (alpha == null || paint?.alpha == alpha)) n++
        }
    })
    return n
}

/** The device is online: its active network reaches the internet (the stand-ins answer for the hosts). */
fun goOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
