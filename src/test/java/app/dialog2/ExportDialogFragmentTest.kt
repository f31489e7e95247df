package app.dialog2

import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sensors.Waypoint

/** Exporting waypoints from the export dialog: the file is written in the chosen format under the typed name. */
@RunWith(RobolectricTestRunner::class)
class ExportDialogFragmentTest {

    @Test
    fun exportsHandedOverWaypointsAsGpx() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dlg = ExportDialogFragment()
        dlg.arguments = Bundle().apply {
            putInt("dbItemType", 0)
            putParcelableArrayList("tmpWPs", arrayListOf(Waypoint("Trailhead", 46.5, 7.9, 0L)))
            putBoolean("export_only", true)
        }
        dlg.show(host.supportFragmentManager, "export")
        shadowOf(Looper.getMainLooper()).idle()

        val root = dlg.requireView()
        // One waypoint: its name is offered as the file name.
        assertEquals("Trailhead", root.findViewById<EditText>(R.id.et_name).text.toString())
        root.findViewById<EditText>(R.id.et_name).setText("hike")
        root.findViewById<Button>(R.id.bt_share).performClick()

        val deadline = System.currentTimeMillis() + 10000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val file = File(host.cacheDir, "export/hike.gpx")
        assertEquals(host.getString(R.string.export_saved, file.absolutePath), ShadowToast.getTextOfLatestToast())
        assertTrue(file.readText().contains("Trailhead"))
    }
}
