package app.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateTextTest {

    @Test
    fun utmAndMgrsText() {
        // The Washington Monument: UTM 18S 323487 4306483 is MGRS 18S UJ 23487 06483.
        val utm = CoordinateBase().apply { set(18, "S", 323487.6, 4306483.2) }
        assertEquals("18S 323487m 4306483m", utm.toString())
        val mgrs = MgrsCoordinate().apply { update(18, "S", 323487.4, 4306483.2) }
        assertEquals("18S UJ 23487 06483", mgrs.toString())
        mgrs.setSeparator(null)
        assertEquals("18SUJ2348706483", mgrs.toString())
        // Zone 5 on the equator: column set of zone 5, row A, zero-padded digits.
        assertEquals("05N NA 00000 00000", MgrsCoordinate().apply { update(5, "N", 500000.0, 0.0) }.toString())
    }

    @Test
    fun utmAndMgrsConversion() {
        // On the equator at zone 31's central meridian the projection gives easting 500000.
        assertEquals("31N 500000m 0m", UtmConverter().toUtmString(0.0, 3.0))
        assertEquals("31N EA 00000 00000", MgrsConverter().formatMgrs(0.0, 3.0))
        // MGRS text of the Washington Monument reads back to its position.
        val gp = sensors.GeoPoint()
        MgrsConverter().parse("18S UJ 23487 06483", gp)
        assertEquals(38.8895, gp.latitude, 0.0005)
        assertEquals(-77.0352, gp.longitude, 0.0005)
    }

    @Test
    fun mgrsOfFewerDigitsReadsInMetres() {
        // Four digits a group count tens of metres: 2348 0648 is 23480 m east and 06480 m north.
        val gp = sensors.GeoPoint()
        MgrsConverter().parse("18S UJ 2348 0648", gp)
        assertEquals(38.8895, gp.latitude, 0.0005)
        assertEquals(-77.0352, gp.longitude, 0.0005)
    }

    @Test
    fun anglesAndPlainCoordinates() {
        assertEquals("50\u00B006.654'", Angle(50.1109).format(Angle.AngleFormat.DEGMIN))
        assertEquals("-008\u00B040'55.68\"", Angle(-8.6821333).format(Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH))
        assertEquals(-8.6821333, Angle.parseFormatted("8\u00B040'55.68\" W").toDecimal(), 1e-6)
        assertEquals(50.1109, Angle.parseFormatted("50 6.654 N").toDecimal(), 1e-6)
        assertEquals(50.1109, Angle(50, 6.0, 39.24).toDecimal(), 1e-6)
        assertEquals("8.6821267", CoordinateFormats.formatCoordinate(8.68212674))
        assertEquals("123.5", CoordinateFormats.formatAltitude(123.46f))
        assertEquals(-170.0, CoordinateFormatter.normalizeLon(190.0), 1e-9)
    }
}
