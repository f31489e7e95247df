package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.route2.RouteEditController
import app.routes.CacheDownloader
import app.routes.RouteStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import sensors.GeoPoint
import sensors.InstructionSign
import sensors.RouteInfo
import sensors.RouteResponse

/** Jobs on a stored route's own screens: its point list edited and saved, its turn instructions listed. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        RouteStore.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
    }

    @Test
    fun pointListOfAStoredRouteIsEditedAndSaved() {
        val points = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6), GeoPoint(28.3, -16.5))
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), points)
        val intent = Intent(app, P2PRoutePointListActivity::class.java).putExtra("route_id", id)
        val act = Robolectric.buildActivity(P2PRoutePointListActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = act.findViewById<ListView>(android.R.id.list)
        assertEquals("Ridge", act.findViewById<TextView>(R.id.act_p2p_route_pointlist_route_name).text.toString())
        assertEquals(3, list.adapter.count)

        // The point's context menu: remove the middle point, then save.
        val remove = object : RoboMenuItem(0) {
            override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(null, 1, 0)
        }
        assertTrue(act.onContextItemSelected(remove))
        assertEquals(2, list.adapter.count)
        assertTrue(act.canSave)
        shadowOf(act).clickMenuItem(1609)

        assertTrue(act.isFinishing)
        val saved = RouteStore.getInstance(app).getPoints(id)!!
        assertEquals(listOf(28.1, 28.3), saved.map { it.latitude })
    }

    @Test
    fun theRouteListsActionsOpenTheTurnInstructionsAndSendTheRoute() {
        installPlayStore()
        hostTrackingService()
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().visible().get()
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        val list = frag.listView()
        waitFor { list.adapter?.count == 1 }
        list.onItemLongClickListener.onItemLongClick(list, null, 0, id)
        val mode = AbstractSelectableListFragment::class.java.getDeclaredField("actionMode").run { isAccessible = true; get(frag) as ActionMode }

        mode.menu.press("Turn instructions")
        val next = shadowOf(act).nextStartedActivity
        assertEquals(RouteInstructionsListFragmentActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getLongExtra("route_id", -1L))
        // The route's JSON is shown as it is sent.
        mode.menu.press("Send to the sync server")
        waitFor { act.supportFragmentManager.fragments.any { it is DialogFragment } }
        mode.menu.press("Route id")
        assertEquals("Route Id: $id", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theRouteEditorsUndoRemovesTheLastPointAndRedoPutsItBack() {
        prepareMapScreen()
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        val intent = Intent(app, TeneriffaMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", longArrayOf(id))
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        waitFor { map.gestureHandler?.getRouteController() != null }
        val editor = map.gestureHandler!!.getRouteController()!!
        val mode = RouteEditController::class.java.getDeclaredField("actionMode").run { isAccessible = true; get(editor) as ActionMode }
        val overlay = map.getOverlayManager(0)!!.getOverlay(9) as RouteEditOverlay
        waitFor { overlay.pointCount == 2 }
        editor.addPointToRoute(GeoPoint(28.3, -16.5), false)
        assertEquals(3, overlay.pointCount)

        mode.menu.press("Undo")
        assertEquals(2, overlay.pointCount)
        mode.menu.press("Redo")
        assertEquals(3, overlay.pointCount)
        // A route line needs a start and a destination only.
        mode.menu.press("Calculate route")
        assertEquals("We need exaclty 2 points.", ShadowToast.getTextOfLatestToast())
        mode.menu.press("Route provider")
        waitFor { map.supportFragmentManager.fragments.any { it is DialogFragment } }
    }

    @Test
    fun turnInstructionsOfAStoredRouteAreListed() {
        val contour = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.11, -16.7), GeoPoint(28.11, -16.69))
        val route = RouteResponse(RouteInfo("Ridge"), contour, contour).apply {
            instructions = listOf(
                InstructionSign().apply { text = "Pista"; distance = 980.0; sign = InstructionSign.TurnSign.TURN_RIGHT; intervalStart = 1; intervalEnd = 2 },
                InstructionSign().apply { text = "Cumbre"; sign = InstructionSign.TurnSign.FINISH; intervalStart = 2; intervalEnd = 2 }
            )
        }
        val id = RouteStore.getInstance(app).insertFullRoute(route)
        // The small map shows the layer the main map showed last.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", 0L).commit()
        val intent = Intent(app, RouteInstructionsListFragmentActivity::class.java).putExtra("route_id", id)
        val act = Robolectric.buildActivity(RouteInstructionsListFragmentActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Ridge", act.title.toString())
        val list = act.findViewById<RecyclerView>(android.R.id.list)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1.", first.findViewById<TextView>(R.id.number_textview).text.toString())
        assertEquals("Pista", first.findViewById<TextView>(R.id.name_textview).text.toString())
        assertEquals(app.getString(R.string.turn_right), first.findViewById<TextView>(R.id.extra_textview).text.toString())

        // A tap on an instruction moves the small map to its part of the route.
        first.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val map = act.supportFragmentManager.fragments.single().childFragmentManager.findFragmentById(R.id.map) as AnimatedMapViewFragment
        assertEquals(28.11, map.mapView.getMapCenter().latitude, 1e-4)
        assertEquals(-16.695, map.mapView.getMapCenter().longitude, 1e-4)
    }
}
