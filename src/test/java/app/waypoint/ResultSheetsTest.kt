/*
 * Robolectric tests of two bottom sheets shown inside a bare FragmentActivity: the search-result
 * sheet and the point sheet. host binds the tracking service and gives the activity one container
 * with the sheet container id. show adds the fragment under the tag the map uses and idles the
 * main looper, so its views exist before they are read by id.
 */
package app.waypoint

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.geocode.SearchResult
import com.miberen.mapapp.hostTrackingService
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.GeoPoint
import sheet.GeoPointSheetFragment

@RunWith(RobolectricTestRunner::class)
class ResultSheetsTest {

    private fun host(): FragmentActivity {
        // Sheets bind to the tracking service while shown.
        val app = RuntimeEnvironment.getApplication()
        hostTrackingService()
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Sheets are added to this id, so this one container is all the layout needs.
        act.setContentView(FrameLayout(act).apply { id = R.id.bottomSheetContainer })
        return act
    }

    private fun show(act: FragmentActivity, f: BaseResultFragment<*>) {
        act.supportFragmentManager.beginTransaction().add(R.id.bottomSheetContainer, f, "bottom_sheet_frag").commit()
        // Runs the commit and the fragment's view creation before any text is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the visible text of a view by id from the activity.
     */
    private fun text(act: FragmentActivity, id: Int) = act.findViewById<TextView>(id).text.toString()

    @Test
    fun searchResultSheetShowsItsArgumentThenAReloadedResultAndCloses() {
        val act = host()
        val first = SearchResult("Nominatim", "Teide", 28.2723, -16.6425, "volcano")
        val sheet = SearchResultFragment().apply { arguments = Bundle().apply { putParcelable("searchResult", first) } }
        show(act, sheet)
        assertEquals("Teide", text(act, R.id.sheet_title))
        assertEquals("volcano", text(act, R.id.sheet_desc))
        assertEquals("28.2723, -16.6425", text(act, R.id.sheet_coords))
        // While shown, the sheet has bound the tracking service.
        assertNotNull(sheet.trackingService())

        // The map reuses a shown sheet for the next result.
        sheet.showSearchResult(act, SearchResult("Photon", "Masca", 28.3, -16.84))
        assertEquals("Masca", text(act, R.id.sheet_title))

        act.findViewById<android.view.View>(R.id.sheet_close).performClick()
        // Idling lets the removal run before the tag is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag"))
    }

    @Test
    fun pointSheetNamesThePointByItsAttributeOrAsPoint() {
        val act = host()
        val gp = GeoPoint(28.5, -16.25)
        show(act, GeoPointSheetFragment().apply { arguments = Bundle().apply { putParcelable("gp", gp) } })
        // With no name attribute, the title falls back to "Point".
        assertEquals("Point", text(act, R.id.sheet_title))
        // In the default coordinate format of the settings.
        assertEquals("28.5000° N, 16.2500° W", text(act, R.id.sheet_coords))
        val sheet = act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as GeoPointSheetFragment
        // Loading a new point into the sheet already shown takes that point's name attribute as
        // the title.
        sheet.loadGeoPoint(act, GeoPoint(28.0, -16.0).apply { setAttribute("name", "Harbour") })
        assertEquals("Harbour", text(act, R.id.sheet_title))
    }
}
