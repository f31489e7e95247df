/*
 * Runs the route view model against a routing provider defined in the test and installed through
 * the activity registry's variant. The provider records each route type it is asked for, returns
 * two alternatives between start and end, and throws when the start lies at latitude 0. Routes are
 * calculated in the background, so a local waitFor polls a condition while idling the main looper
 * for up to five seconds, letting posted LiveData values arrive. The registry is cleared after
 * each test so that providers do not carry over.
 */
package app.route

import android.content.Context
import android.os.Looper
import app.route2.RouteProvider
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.TestVariant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import routing.RouteSearchResult
import routing.RouteType
import sensors.GeoPoint
import sensors.RouteInfo
import sensors.RouteResponse

/** The route sheet's model: route types of the service, alternatives asked in the background, selection, errors. */
@RunWith(RobolectricTestRunner::class)
class RouteViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val car = RouteType("car", 0, 0)
    private val foot = RouteType("foot", 0, 0)
    /**
     * Records the route type of each findRoutes call, which shows which type the model sent and
     * how often.
     */
    private val asked = ArrayList<RouteType>()

    /** Two alternatives from start to end, or fails for the point (0, 0). */
    private val service = object : RouteProvider {
        override val id: String = "test"
        override fun getRouteTypes(ctx: Context) = listOf(car, foot)
        override fun findRoutes(ctx: Context, start: GeoPoint, end: GeoPoint, type: RouteType, maxRoutes: Int): RouteSearchResult {
            asked.add(type)
            if (start.latitude == 0.0) throw IllegalStateException("service down")
            return RouteSearchResult(listOf(RouteResponse(RouteInfo("a"), listOf(start, end)), RouteResponse(RouteInfo("b"), listOf(start, end))))
        }
    }

    /**
     * Installs a registry whose variant offers exactly the given providers. With no arguments, the
     * model finds no route service.
     */
    private fun variant(vararg providers: RouteProvider) = ActivityRegistry.setInstance(ActivityRegistry.create(app, object : TestVariant() {
        override fun getRouteProviders(): List<RouteProvider> = providers.toList()
    }))

    @After
    fun reset() = ActivityRegistry.clearInstance()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            // Idling the main looper runs the tasks posted to it, so values posted from the
            // background thread reach the LiveData fields.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun calculatesAlternativesAndSelects() {
        variant(service)
        val vm = RouteViewModel(app)
        vm.initRouteService(app)
        // refresh loads the provider's route types after initRouteService, and the first one, car,
        // becomes the selected type.
        vm.refresh(app)
        assertEquals(listOf(car, foot), vm.routeList.value)
        assertEquals(car, vm.routeType)

        vm.routeType = foot
        vm.calculateRoute(app, GeoPoint(28.0, -16.0), GeoPoint(28.1, -16.1))
        // The test takes routeServiceReady turning true as the end of the calculation.
        waitFor { vm.routeServiceReady.value == true }
        // Only foot was asked for, once: the model uses the type chosen before calculateRoute.
        assertEquals(listOf(foot), asked)
        assertEquals(2, vm.routeAlternativesCount.value)
        // Of the two alternatives, the first, a, is selected at first, and no error is set.
        assertEquals("a", vm.routeState.value!!.routeInfo.name)
        assertNull(vm.errorMessage.value)

        vm.setSelectedIndex(1)
        // The selected state is the very object stored in the request's route list.
        assertSame(vm.routeRequest.value!!.routes[1], vm.routeState.value)
    }

    @Test
    fun failureAndMissingServiceAreReported() {
        variant(service)
        val vm = RouteViewModel(app)
        vm.initRouteService(app)
        vm.refresh(app)
        // The start at latitude 0 makes the provider throw.
        vm.calculateRoute(app, GeoPoint(0.0, 0.0), GeoPoint(1.0, 1.0))
        waitFor { vm.errorMessage.value != null }
        // The exception's message becomes the error message, and no request is kept.
        assertEquals("service down", vm.errorMessage.value)
        assertNull(vm.routeRequest.value)

        variant()
        val none = RouteViewModel(app)
        none.initRouteService(app)
        none.refresh(app)
        // With no provider, refresh reports the missing service, readiness stays false and no
        // route types are listed.
        assertEquals("No route service available", none.errorMessage.value)
        assertFalse(none.routeServiceReady.value!!)
        assertTrue(none.routeList.value == null)
    }
}
