package app.dialog2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {

    /** A host overriding the forms TrackingActivity and AddWaypointFromCoordinatesActivity use. */
    class Host : FragmentActivity(), ConfirmDialog.ConfirmListener {
        val calls = mutableListOf<String>()
        override fun onDialogResult(actionCode: Int, returnData: Intent?) {
            calls += "result $actionCode ${returnData?.getStringExtra("url")}"
        }
        override fun onDialogNegative(actionCode: Int) { calls += "negative $actionCode" }
        override fun onDialogCancelled(actionCode: Int) { calls += "cancelled $actionCode" }
        override fun onDialogDismissed(actionCode: Int, returnData: Intent?) { calls += "dismissed $actionCode" }
    }

    private fun open(): Pair<Host, AlertDialog> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val dlg = ConfirmDialog()
        dlg.arguments = Bundle().apply {
            putString("msg", "Stop?")
            putInt("action", 25)
            putParcelable("returnData", Intent().putExtra("url", "http://x"))
        }
        DialogHelper.showDialog(host, dlg)
        shadowOf(Looper.getMainLooper()).idle()
        return host to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun buttonsAndCancelReachTheListenerWithTheActionCode() {
        val (host, d) = open()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("result 25 http://x"), host.calls)

        val (host2, d2) = open()
        d2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("negative 25", "dismissed 25"), host2.calls)

        val (host3, d3) = open()
        d3.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancelled 25", "dismissed 25"), host3.calls)
    }

    class HostFragment : Fragment(), ConfirmDialog.ConfirmListener {
        var positive = -1
        override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) { positive = actionCode }
    }

    /** A dialog shown for a fragment (LayerCacheFragment's way) reports to that fragment. */
    @Test
    fun dialogShownForAFragmentReportsToIt() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val frag = HostFragment()
        host.supportFragmentManager.beginTransaction().add(frag, "f").commitNow()
        DialogHelper.showFragmentDialog(frag, ConfirmDialog().apply { arguments = Bundle().apply { putInt("action", 3) } })
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, frag.positive)
    }
}
