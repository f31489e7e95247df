/*
 * Drives whole screens of the app and then checks what RouteStore holds. The screens are the map
 * with its route editor, the route lists, the calculation screen, a route's point list and its
 * turn instructions. Each test builds its own activities and seeds RouteStore or WaypointDatabase
 * first. Work that finishes later is awaited with waitFor conditions or by idling the main looper.
 * The singletons, the tracking service binder and the TileServer outlive a single test, so close
 * stops and clears them after every test and the next one starts from new instances.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.dialog2.ConfirmDialog
import app.dialog2.EnterNameDialog
import app.route2.RouteEditController
import app.routes.CacheDownloader
import app.routes.RouteStore
import app.routes.WaypointDatabase
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import app.geo.GeoUtils
import com.miberen.mapapp.lists.BaseItemListActivity
import com.miberen.mapapp.lists.RouteListActivity
import java.security.KeyPairGenerator
import model.RouteRequester
import java.security.Signature
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import sensors.Waypoint
import tileserver.TileServer

/** Routes drawn on the map and saved, calculated by the route service and stored, deleted and edited from the list; jobs on a stored route's own screens: its point list edited and saved, its turn instructions listed. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest {

    /**
     * The test application, which every store, preference file and intent here uses as its
     * context.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The binder that prepareMapScreen gives back, kept so close can stop it; tests that do not
     * need it leave it null.
     */
    private var service: TrackingService.TrackingBinder? = null
    /**
     * Started only by the tests that draw or calculate routes; it is null otherwise, which the
     * safe call in close allows.
     */
    private var server: TileServer? = null

    /**
     * Stops the service and the server, then resets every process-wide singleton the tests touch,
     * so no route, waypoint or purchase carries over.
     */
    @After
    fun close() {
        service?.stop()
        server?.stop()
        RouteStore.clearInstance()
        WaypointDatabase.clearInstance()
        CacheDownloader.clearInstance()
        ActivityRegistry.clearInstance()
        BillingStandIn.reset()
        BillingRepository.instance = null
    }

    /** The map screen of the app's own variant, its licence checked against this test's store key, under which the billing stand-in holds a purchase. */
    private fun licensedMap(): TeneriffaMapsActivity {
        service = prepareMapScreen()
        // A new key pair on each call: the purchase below is signed with its private key and the
        // licence gets its public key, so the signature only checks out against this pair.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val json = """{"productIds":["pro"],"purchaseState":1,"purchaseToken":"t"}"""
        // The signature covers the exact bytes of json, the same string the Purchase receives; any
        // difference in the text would fail verification.
        val sig = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }.sign()
        // NO_WRAP keeps the Base64 text on one line, the same form as the key handed to the
        // licence.
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP, Purchase(json, Base64.encodeToString(sig, Base64.NO_WRAP)))
        val pro = LicenseEntry("pro", true)
        val licence = object : IabBaseFragment(app, Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP), 0, 0, 0, hashMapOf(pro to 2345), listOf(pro)) {}
        val variant = TeneriffaMapAppSpecifics()
        // Every call forwards to TeneriffaMapAppSpecifics except getLicenseHandler, which returns
        // the licence above. The registry is set before the licence is initialised and before any
        // activity is built.
        ActivityRegistry.setInstance(ActivityRegistry.create(app, object : MapAppSpecifics() {
            override fun getTileCacheInfoClass(key: String) = variant.getTileCacheInfoClass(key)
            override fun getAdsProvider(ctx: Context) = variant.getAdsProvider(ctx)
            override fun getLicenseHandler(application: Application): LicenseHandler = licence
            override fun getAppVariant() = variant.getAppVariant()
            override fun getMapActivityClass() = variant.getMapActivityClass()
            override fun getTileCacheInfoClasses() = variant.getTileCacheInfoClasses()
            override fun getOverlayClasses() = variant.getOverlayClasses()
            override fun getMarketUri() = variant.getMarketUri()
            override fun getRouteProviders() = variant.getRouteProviders()
        }))
        licence.initialize(app, null)
        // The map is built only once the licence reports a pro user.
        waitFor { licence.isProUser(app) }
        // visible() gives the map view its size, which drawTwoPoints uses to place its taps.
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { map.mapView.tiledMapLayer != null }
        // A fixed centre and zoom keep the tapped points, and so the drawn routes, the same from
        // run to run.
        map.mapView.setMapCenter(GeoPoint(28.27, -16.64))
        map.mapView.setZoomLevel(13)
        return map
    }

    /** Starts the route editor from the map menu and taps two points on the map; gives the editor. */
    private fun drawTwoPoints(map: TeneriffaMapsActivity): RouteEditController {
        // Menu item 11 starts the editor; the active controller is checked at the end.
        shadowOf(map).clickMenuItem(11)
        // Taps at 30 % and 70 % of the view's width and height give two distinct points on its
        // diagonal, and each tap must be consumed.
        for (f in listOf(0.3f, 0.7f)) {
            assertTrue(map.onSingleTapConfirmed(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, map.mapView.width * f, map.mapView.height * f, 0)))
        }
        // Both !! fail the test if the gesture handler or its route controller is missing.
        return map.gestureHandler!!.getRouteController()!!.also { assertTrue(it.isActive()) }
    }

    private fun press(editor: RouteEditController, id: Int) {
        // onActionItemClicked needs the editor's action mode along with the item, so the mode is
        // read from the editor for each press.
        val mode = actionModeOf(RouteEditController::class.java, editor)
        assertTrue(editor.onActionItemClicked(mode, RoboMenuItem(id)))
        // Idling lets the dialogs and fragment transactions started by the item appear before the
        // caller looks for them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Snap to path, then save: the stored route keeps the two drawn points, although the snapped
     * path has more.
     */
    @Test
    fun aRouteDrawnByTapsIsSavedUnderItsTypedNameAndDescription() {
        server = TileServer.start()
        val map = licensedMap()
        val editor = drawTwoPoints(map)

        // Snap to path: the overlay draws the service's path through the points (a point every 100 m).
        press(editor, 9)
        // The snapped path sits in the overlay's private routeHelper field, read by reflection;
        // renaming that field breaks this test.
        val snapped = RouteEditOverlay::class.java.getDeclaredField("routeHelper").apply { isAccessible = true }
            .get(map.getMapOverlayManager()!!.getOverlay(9)) as RouteRequester
        // The path arrives later; more than two points means one was laid between the taps.
        waitFor { snapped.isReady }
        assertTrue(snapped.routePoints.size > 2)

        // Save, then the name dialog.
        press(editor, 1)
        // The name dialog's fields are AppResourceIds.o2 for the name and X1 for the description,
        // as the checks on the stored route show.
        val dialog = map.supportFragmentManager.fragments.filterIsInstance<EnterNameDialog>().single().dialog as AlertDialog
        dialog.findViewById<EditText>(AppResourceIds.o2).setText("Barranco loop")
        dialog.findViewById<EditText>(AppResourceIds.X1).setText("Along the ravine")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val store = RouteStore.getInstance(app)
        // Saving is done only once the route is stored and the editor has closed; checking just
        // one of the two could pass too early.
        waitFor { store.queryRoutes(null, null, null, null).isNotEmpty() && !editor.isActive() }
        val route = store.queryRoutes(null, null, null, null).single()
        assertEquals("Barranco loop", route.name)
        assertEquals("Along the ravine", route.desc)
        assertEquals(2, store.getPoints(route.id)!!.size)
    }

    /**
     * Here the done key on the description field, not the positive button, has to save the route
     * and dismiss the dialog.
     */
    @Test
    fun theDoneKeyOnTheDescriptionSavesTheDrawnRouteAndClosesTheNameDialog() {
        server = TileServer.start()
        val map = licensedMap()
        val editor = drawTwoPoints(map)
        press(editor, 1)
        val dialog = map.supportFragmentManager.fragments.filterIsInstance<EnterNameDialog>().single().dialog as AlertDialog
        dialog.findViewById<EditText>(AppResourceIds.o2).setText("Barranco loop")
        dialog.findViewById<EditText>(AppResourceIds.X1).onEditorAction(EditorInfo.IME_ACTION_DONE)

        val store = RouteStore.getInstance(app)
        waitFor { store.queryRoutes(null, null, null, null).isNotEmpty() && !editor.isActive() }
        assertEquals("Barranco loop", store.queryRoutes(null, null, null, null).single().name)
        // The dialog must also be gone, not only the route stored.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aRouteBetweenTwoDrawnPointsIsCalculatedByTheWebServiceShownAndStored() {
        server = TileServer.start()
        val map = licensedMap()
        val editor = drawTwoPoints(map)
        // Copies of the two drawn points, taken before the editor closes, are the reference for
        // the centre and the distance checked below.
        val (a, b) = (map.getMapOverlayManager()!!.getOverlay(9) as RouteEditOverlay).routePoints.map { GeoPoint(it) }

        // "Route line": the route sheet asks the app's route service for the route between the two points.
        press(editor, 10)
        // The route line ends the editor at once; the sheet's distance and time fill in once the
        // route has been calculated.
        assertFalse(editor.isActive())
        val distance = map.findViewById<TextView>(R.id.tv_distance)
        waitFor { distance.text.isNotEmpty() }
        assertTrue(map.findViewById<TextView>(R.id.tv_time).text.isNotEmpty())
        // The map shows the route, centred on it.
        assertEquals((a.latitude + b.latitude) / 2, map.mapView.getMapCenter().latitude, 1e-3)

        // Start stores the route.
        map.window.decorView.pressButton("Start")
        val store = RouteStore.getInstance(app)
        waitFor { store.queryRoutes(null, null, null, null).isNotEmpty() }
        // The stored distance must lie within 1 % of the straight distance between the two drawn
        // points.
        assertEquals(GeoUtils.distance(a, b), store.queryRoutes(null, null, null, null).single().distance, GeoUtils.distance(a, b) / 100)
    }

    /** Picks the waypoint [name] for the calculation screen's field [field]: its menu, "Point from waypoint", the waypoint's row in the list that opens. */
    private fun pickWaypoint(calc: CalcRouteFragmentActivity, field: Int, name: String) {
        // The field's own menu leads to the waypoint picker, which is started for a result.
        calc.findViewById<View>(field).performClick()
        shownPopupMenu().press("Point from waypoint")
        val request = shadowOf(calc).nextStartedActivity
        val picker = Robolectric.buildActivity(WaypointListFragmentActivity::class.java, request).setup().visible().get()
        val list = (picker.supportFragmentManager.findFragmentByTag("frg") as WaypointListFragment).listView()
        // Waits for both stored waypoints; the test that calls this stores exactly two.
        waitFor { list.adapter?.count == 2 }
        // The row is found by name rather than by position, so the list's sort order does not
        // matter.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Waypoint).name == name }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, 0)
        // Robolectric does not deliver the picker's result to the calling activity by itself, so
        // it is passed on here; the field shows the name only after that.
        shadowOf(calc).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals(name, calc.findViewById<TextView>(field).text.toString())
    }

    /**
     * Summit and Harbour go in as start and end. The route found is stored under their names
     * joined by " - ", with a distance within 1 % of the straight distance.
     */
    @Test
    fun theCalculationScreenComputesTheRouteBetweenTwoWaypointsAndStoresIt() {
        server = TileServer.start()
        service = prepareMapScreen()
        val start = Waypoint("Summit", 28.27, -16.64, 1L)
        val end = Waypoint("Harbour", 28.30, -16.60, 2L)
        WaypointDatabase.getOrCreate(app).apply { addWaypoint(start); addWaypoint(end) }
        val store = RouteStore.getInstance(app)
        // The route list's Add opens the calculation screen.
        val routes = Robolectric.buildActivity(RouteListActivity::class.java).setup().visible().get()
        optionsMenu(routes).press("Add")
        val act = Robolectric.buildActivity(CalcRouteFragmentActivity::class.java, shadowOf(routes).nextStartedActivity).setup().visible().get()
        pickWaypoint(act, R.id.tv_start, "Summit")
        pickWaypoint(act, R.id.tv_end, "Harbour")
        val info = act.findViewById<TextView>(R.id.tv_route_info)
        waitFor { info.text.isNotEmpty() }

        // A tap on the route found stores it.
        act.findViewById<View>(R.id.card_route).performClick()
        // The screen finishes after the tap on the route, and finishing is the point at which the
        // store is read.
        waitFor { act.isFinishing }
        val route = store.queryRoutes(null, null, null, null).single()
        assertEquals("Summit - Harbour", route.name)
        assertEquals(GeoUtils.distance(start, end), route.distance, GeoUtils.distance(start, end) / 100)
    }

    /**
     * Three routes share the same points. The first two rows are selected and deleted, and the one
     * left must be the row shown third.
     */
    @Test
    fun twoRoutesSelectedInTheListAreDeleted() {
        val store = RouteStore.getInstance(app)
        val points = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6))
        listOf("Ridge", "Coast", "Crater").forEach { store.insertRoute(RouteInfo(it), points) }
        service = prepareMapScreen()
        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().visible().get()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        // The list loads in the background, then lays out its rows.
        waitFor { list.getListViewModel().itemsLiveData.value?.size == 3 }
        waitFor { rows.findViewHolderForAdapterPosition(1) != null }
        // The kept name is read from the view model rather than assumed, since the rows need not
        // follow the insert order.
        val kept = list.getListViewModel().itemsLiveData.value!![2].name

        // Long press selects the first row, a tap adds the second; delete, confirmed.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val mode = actionModeOf(BaseItemListActivity::class.java, list)
        // Action item 2 of the list's action mode starts the delete, which asks for confirmation
        // first.
        assertTrue(mode.menu.performIdentifierAction(2, 0))
        shadowOf(Looper.getMainLooper()).idle()
        (list.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single().dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { store.queryRoutes(null, null, null, null).size == 1 }
        assertEquals(kept, store.queryRoutes(null, null, null, null).single().name)
    }

    /**
     * A stored route is picked in the list and edited. Only the description changes, so the name
     * must still be Ridge after saving.
     */
    @Test
    fun aStoredRouteEditedFromTheListIsSavedWithItsNewDescription() {
        service = prepareMapScreen()
        val store = RouteStore.getInstance(app)
        store.insertRoute(RouteInfo("Ridge").apply { desc = "Old path" }, listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        // The list's row selected, Edit: the map opens the route in its editor.
        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().visible().get()
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        actionModeOf(BaseItemListActivity::class.java, list).menu.press("Edit")
        // The map is started with the intent the list's Edit produced, which carries the route to
        // the editor.
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, shadowOf(list).nextStartedActivity).setup().visible().get()
        // The route's points reach the overlay after loading; two points there mean the stored
        // route is in the editor.
        waitFor { (map.getOverlayManager(0)?.getOverlay(9) as RouteEditOverlay?)?.pointCount == 2 }

        // Save, a new description in the name dialog.
        press(map.gestureHandler!!.getRouteController()!!, 1)
        val dialog = map.supportFragmentManager.fragments.filterIsInstance<EnterNameDialog>().single().dialog as AlertDialog
        dialog.findViewById<EditText>(AppResourceIds.X1).setText("New path")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { store.queryRoutes(null, null, null, null).single().desc == "New path" }
        assertEquals("Ridge", store.queryRoutes(null, null, null, null).single().name)
    }

    /** The point list of the stored route [id], as its list opens it. */
    private fun openPointList(id: Long): P2PRoutePointListActivity {
        val intent = Intent(app, P2PRoutePointListActivity::class.java).putExtra("route_id", id)
        return Robolectric.buildActivity(P2PRoutePointListActivity::class.java, intent).setup().visible().get()
    }

    /**
     * The route's first and last points coincide. Removing the last one through the context menu
     * leaves three, and saving writes the latitudes 28.1, 28.2, 28.3 back.
     */
    @Test
    fun pointListOfAStoredRouteIsEditedAndSaved() {
        // a round trip: it ends where it starts
        val points = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6), GeoPoint(28.3, -16.5), GeoPoint(28.1, -16.7))
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), points)
        val act = openPointList(id)
        shadowOf(Looper.getMainLooper()).idle()
        val list = act.findViewById<ListView>(android.R.id.list)
        assertEquals("Ridge", act.findViewById<TextView>(R.id.act_p2p_route_pointlist_route_name).text.toString())
        assertEquals(4, list.adapter.count)

        // The point's context menu: remove the last point, which stands where the first does, then save.
        val remove = object : RoboMenuItem(0) {
            // The context menu item carries its row in the menu info; position 3 is the fourth and
            // last point.
            override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(null, 3, 0)
        }
        assertTrue(act.onContextItemSelected(remove))
        assertEquals(3, list.adapter.count)
        assertTrue(act.canSave)
        // Menu item 1609 saves the edited list and closes the screen.
        shadowOf(act).clickMenuItem(1609)

        assertTrue(act.isFinishing)
        val saved = RouteStore.getInstance(app).getPoints(id)!!
        assertEquals(listOf(28.1, 28.2, 28.3), saved.map { it.latitude })
    }

    /**
     * All three points share a longitude, so each length is only latitude steps. 28.3 to 28.1 to
     * 28.2 spans 0.3 degrees, about 33.36 km at roughly 111.2 km a degree. The sorted 28.1 to 28.3
     * spans 0.2 degrees, about 22.24 km.
     */
    @Test
    fun undoAfterSortingTheRoutePointsRestoresTheirOrderAndLength() {
        val points = listOf(GeoPoint(28.3, -16.5), GeoPoint(28.1, -16.5), GeoPoint(28.2, -16.5))
        val act = openPointList(RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), points))
        val list = act.findViewById<ListView>(android.R.id.list)
        // Reads the latitudes in the order the adapter shows them now.
        val shown = { (0 until list.adapter.count).map { (list.adapter.getItem(it) as GeoPoint).latitude } }
        val length = act.findViewById<TextView>(R.id.act_p2p_route_pointlist_route_length)
        waitFor { length.text.toString() == "Length: 33.36 km" }

        // The shown length follows each order.
        optionsMenu(act).press("Sort")
        assertEquals(listOf(28.1, 28.2, 28.3), shown())
        waitFor { length.text.toString() == "Length: 22.24 km" }
        optionsMenu(act).press("Undo Sort")
        assertEquals(listOf(28.3, 28.1, 28.2), shown())
        waitFor { length.text.toString() == "Length: 33.36 km" }
    }

    /**
     * All three checks come from the route list's action mode. Turn instructions starts the
     * instructions screen with the route's id, sending opens a dialog fragment, and Route id shows
     * the id in a toast.
     */
    @Test
    fun theRouteListsActionsOpenTheTurnInstructionsAndSendTheRoute() {
        installPlayStore()
        hostTrackingService()
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().visible().get()
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        val list = frag.listView()
        waitFor { list.adapter?.count == 1 }
        // Calls the long-click listener directly, with the route's id as the row id, to open the
        // selection mode.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, id)
        val mode = actionModeOf(AbstractSelectableListFragment::class.java, frag)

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

    /**
     * A route stored through insertFullRoute with src 1 shows GH as its source in the list row.
     */
    @Test
    fun aRouteFromTheRouteServiceIsMarkedGhInTheRouteList() {
        hostTrackingService()
        val points = listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6))
        RouteStore.getInstance(app).insertFullRoute(RouteResponse(RouteInfo("Ridge").apply { src = 1 }, points, points))
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().visible().get()
        val list = (act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment).listView()
        waitFor { list.adapter?.count == 1 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("GH", row.findViewById<TextView>(R.id.tv_route_source).text.toString())
    }

    /**
     * Opens the map with a view intent that asks it to edit the stored route. It then checks undo,
     * redo, the two-point rule of the route calculation, the provider dialog and clearing.
     */
    @Test
    fun theRouteEditorsUndoRemovesTheLastPointRedoPutsItBackAndClearResetsTheDistance() {
        prepareMapScreen()
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), listOf(GeoPoint(28.1, -16.7), GeoPoint(28.2, -16.6)))
        val intent = Intent(app, TeneriffaMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", longArrayOf(id))
        val map = Robolectric.buildActivity(TeneriffaMapsActivity::class.java, intent).setup().visible().get()
        waitFor { map.gestureHandler?.getRouteController() != null }
        val editor = map.gestureHandler!!.getRouteController()!!
        val mode = actionModeOf(RouteEditController::class.java, editor)
        val overlay = map.getOverlayManager(0)!!.getOverlay(9) as RouteEditOverlay
        waitFor { overlay.pointCount == 2 }
        // A third point is added in code, so undo has something to take back.
        editor.addPointToRoute(GeoPoint(28.3, -16.5), false)
        assertEquals(3, overlay.pointCount)

        mode.menu.press("Undo")
        assertEquals(2, overlay.pointCount)
        mode.menu.press("Redo")
        assertEquals(3, overlay.pointCount)
        // A route line needs a start and a destination only.
        mode.menu.press("Calculate route")
        // With three points the calculation refuses and only shows this toast.
        assertEquals("We need exaclty 2 points.", ShadowToast.getTextOfLatestToast())
        mode.menu.press("Route provider")
        waitFor { map.supportFragmentManager.fragments.any { it is DialogFragment } }

        val distance = mode.customView.findViewById<TextView>(AppResourceIds.distanceText)
        assertTrue(distance.text.endsWith(" km"))
        mode.menu.press("Clear route")
        assertEquals(0, overlay.pointCount)
        // Clearing resets the shown distance as well as the points.
        assertEquals("Distance: 0 m", distance.text.toString())
    }

    /**
     * Two instructions over a three-point contour; the first covers points 1 to 2, that is (28.11,
     * -16.7) to (28.11, -16.69).
     */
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
        // Two seconds of looper time let the map's move to the instruction finish before its
        // centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val map = act.supportFragmentManager.fragments.single().childFragmentManager.findFragmentById(R.id.map) as AnimatedMapViewFragment
        // The centre is the middle of the first instruction's interval: latitude 28.11 and
        // longitude (-16.7 + -16.69) / 2 = -16.695.
        assertEquals(28.11, map.mapView.getMapCenter().latitude, 1e-4)
        assertEquals(-16.695, map.mapView.getMapCenter().longitude, 1e-4)
    }
}
