package app.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class FileUtilsTest {

    /** Cache statistics count whole blocks; export names lose characters file systems refuse. */
    @Test
    fun sizeOnDiskRoundsUpToBlocksAndNamesAreSanitized() {
        assertEquals(0L, FileUtils.sizeOnDisk(0, 4096))
        assertEquals(4096L, FileUtils.sizeOnDisk(1, 4096))
        assertEquals(8192L, FileUtils.sizeOnDisk(4097, 4096))
        assertEquals("Tour_ Teide_2", FileUtils.sanitizeFileName(" Tour: Teide/2 "))
        assertEquals("gpx", FileUtils.fileExtension("track.GPX"))
        assertEquals("", FileUtils.fileExtension("dir.v2/track"))
    }
}
