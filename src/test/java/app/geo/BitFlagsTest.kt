/*
 * Checks the integer bit-flag helpers: a mask matches a value when they share any bit, and set ORs
 * one bit into a value while keeping the bits already there.
 */
package app.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BitFlagsTest {

    /** Tracking states test masks of several bits (searching = 2|4|16|32, navigating = 64|2048). */
    @Test
    fun aMaskMatchesWhenAnyOfItsBitsIsSetAndSetAddsBits() {
        val searching = 54
        assertTrue(BitFlags.hasFlag(16, searching))
        assertFalse(BitFlags.hasFlag(256, searching))
        assertTrue(BitFlags.hasFlags(2048, 64 or 2048))
        assertFalse(BitFlags.isSet(8, 2))
        var imported = 0
        imported = BitFlags.set(imported, 2)
        imported = BitFlags.set(imported, 32)
        // 0 OR 2 gives 2, then OR 32 gives 34, so the second set keeps the first bit.
        assertEquals(34, imported)
        assertTrue(BitFlags.isSet(imported, 32))
    }
}
