/*
 * Checks the tracking callback from two sides: hand-built parcels go straight into the stub's
 * transact, and a recording stub is registered with a real TrackingService running under
 * Robolectric. Heard turns each callback into a string, so one list comparison checks both the
 * order of the calls and their arguments. The call helper writes the interface token first and
 * rewinds the parcel, so the receiving side reads the token and then the arguments in the order
 * they were written.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import navigation.NavigationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import sensors.GeoPoint
import sensors.NetworkInfo2

/** The tracking callback: what the service tells it, and its receiving side unpacking each transaction code. */
@RunWith(RobolectricTestRunner::class)
class TrackingServiceCallbackTest {

    /**
     * Every override except onPoint appends to calls, so a transaction that lands on onPoint would
     * leave no entry.
     */
    private class Heard : TrackingServiceCallback.TrackingCallbackStub() {
        val calls = mutableListOf<String>()
        override fun onLocation(loc: Location?, netLoc: NetworkInfo2?, inBgModus: Boolean) { calls += "location ${loc?.latitude} $netLoc $inBgModus" }
        override fun onLastLocation(loc: Location?, netLoc: NetworkInfo2?) { calls += "last $loc $netLoc" }
        override fun onSegment(segment: GeoPoint?) { calls += "segment ${segment?.latitude}" }
        override fun onPoint(navPoint: NavigationState?) {}
        override fun onProgress(nSegmentPoints: Int, nSegments: Int) { calls += "progress $nSegmentPoints/$nSegments" }
        override fun onDuration(trkDuration: Long) { calls += "duration $trkDuration" }
    }

    /**
     * Returns the result of transact and recycles both parcels once it returns, whether or not any
     * method handled the code.
     */
    private fun call(stub: Heard, code: Int, write: Parcel.() -> Unit): Boolean {
        val data = Parcel.obtain().apply {
            writeInterfaceToken("com.miberen.mapapp.ITrackingServiceCallback")
            write()
            // Without rewinding, the stub would start reading after the last written value instead
            // of at the token.
            setDataPosition(0)
        }
        val reply = Parcel.obtain()
        return stub.transact(code, data, reply, 0).also {
            data.recycle()
            reply.recycle()
        }
    }

    @Test
    fun eachTransactionReachesItsMethodWithNullFlagsAndArgumentOrderKept() {
        val stub = Heard()
        // A present value has flag 1 before it, an absent one flag 0; any non-zero int is true.
        call(stub, 1) {
            // The flag 1 comes first, then the Location itself; latitude 28.3 is the value that
            // shows up in the first expected entry.
            writeInt(1); Location("gps").apply { latitude = 28.3 }.writeToParcel(this, 0)
            writeInt(0)
            writeInt(2)
        }
        // Two zero flags mean both arguments are null, which gives "last null null".
        call(stub, 2) { writeInt(0); writeInt(0) }
        call(stub, 3) { writeInt(1); GeoPoint(28.1, -16.5).writeToParcel(this, 0) }
        // The two ints are read in order: 40 segment points, then 3 segments, printed as "progress
        // 40/3".
        call(stub, 5) { writeInt(40); writeInt(3) }
        // The duration is read as a long, so an int written here would leave the parcel short.
        call(stub, 6) { writeLong(90_000L) }
        assertEquals(listOf("location 28.3 null true", "last null null", "segment 28.1", "progress 40/3", "duration 90000"), stub.calls)

        // Unknown codes go to Binder's default handling.
        assertFalse(call(stub, 99) {})
        // The count is still 5, so code 99 reached none of Heard's methods.
        assertEquals(5, stub.calls.size)
    }

    @Test
    fun registeredCallbackHearsFixesAndTheRecordingsProgress() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(TrackingService::class.java).create()
        val service = controller.get()
        val binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        val heard = Heard()
        // Registering before recording starts means the callback hears the very first calls: no
        // last location yet, then progress 0/0.
        binder.registerCallback(heard)
        service.startRecording(object : TrackingService.RecordingStore {
            override fun recordPoint(location: Location) {}
            override fun endSegment() {}
            override fun discard() {}
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 28.3; longitude = -16.5; time = System.currentTimeMillis()
        })
        // Idling runs the delivery of the simulated fix on the main looper, so the location and
        // progress callbacks happen before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        // Pause, unregister, resume: the list ends with what pause sent, so anything resume sends
        // never reaches the unregistered callback.
        binder.pause()
        binder.unregisterCallback(heard)
        binder.resume()

        // After the fix, progress 1/0 (one point in the open segment) comes before the location
        // callback; pause then reports the last Location and progress 0/1 (one closed segment).
        // Entries that start with "last L" carry a printed Location, which varies from run to run,
        // so they are reduced to "last".
        assertEquals(listOf("last null null", "progress 0/0", "progress 1/0", "location 28.3 null false",
            "last", "progress 0/1"), heard.calls.map { if (it.startsWith("last L")) "last" else it })
        controller.destroy()
    }
}
