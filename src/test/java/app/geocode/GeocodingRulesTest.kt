package app.geocode

import app.garnetro.OsmPlace
import app.garnetro.OsmPlaceSearch
import geocoder.GeocoderServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.BoundingBox

/** How the geocoders' answers become addresses and places. */
@RunWith(RobolectricTestRunner::class)
class GeocodingRulesTest {

    private val server = GeocoderServer.start()
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    @Test
    fun anAddressPutsTheStreetBeforeTheRegionAndIsShortenedForAWaypoint() {
        val photon = PhotonReverseGeocoder()
        // 800 m from the Plaza de España: its street without a house number
        assertEquals("Avenida Marítima, Centro, Santa Cruz de Tenerife, Spain", photon.reverseGeocode(28.4752, -16.2466))
        // 5 km from Masca: no street, the region alone
        assertEquals("Masca, Buenavista del Norte, Spain", photon.reverseGeocode(28.3060, -16.7900))

        // Nominatim's address, next to the Loro Parque: the name is its first part, the street the
        // parts after it as far as they fit
        val address = NominatimReverseGeocoder(ctx).reverseGeocode(28.4080, -16.5640)
        assertEquals("Loro Parque, s/n Avenida Loro Parque, Punta Brava, Puerto de la Cruz, Spain", address)
        assertEquals("Loro Parque", NominatimReverseGeocoder.firstPart(address))
        assertEquals("s/n Avenida Loro Parque", NominatimReverseGeocoder.shortenAddress(address, 32))
        assertNull(NominatimReverseGeocoder.shortenAddress("Loro Parque", 32))
    }

    @Test
    fun aShortenedAddressKeepsTheCommaBeforeItsLastPart() {
        // 5 km from Masca: the district, the town and the country; the waypoint's street is all but the first
        val address = NominatimReverseGeocoder(ctx).reverseGeocode(28.3060, -16.7900)
        assertEquals("Masca, Buenavista del Norte, Spain", address)
        assertEquals("Buenavista del Norte, Spain", NominatimReverseGeocoder.shortenAddress(address, 32))
    }

    @Test
    fun aNearbyPlaceCarriesItsLinksAndTags() {
        val aroundPuerto = BoundingBox(28.45, -16.50, 28.37, -16.60)
        val found = OsmPlaceSearch().search(ctx, "loro", aroundPuerto, null)!!.single() as OsmPlace
        assertEquals("Loro Parque", found.name)
        assertEquals("Nearby", found.category)
        assertEquals("https://www.loroparque.com", found.website)
        // the tags come as JSON text inside the answer
        assertEquals("zoo", found.attributes["tourism"])
        assertEquals("Avenida Loro Parque", found.attributes["addr:street"])
        // a blank term asks nothing
        assertNull(OsmPlaceSearch().search(ctx, " ", aroundPuerto, null))
    }
}
