/*
 * Initialises the logger with the test application, writes an info line and an exception, checks
 * the log file's text, then deletes the file and makes sure a later write does not create it
 * again.
 */
package app.geo

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun logsGoToTheLogFileUntilItIsDeleted() {
        Logger.init(RuntimeEnvironment.getApplication())
        Logger.info("route database upgraded")
        Logger.report(IOException("disk full"))
        val f = Logger.logFile!!
        val text = f.readText()
        assertTrue(text, text.contains("I/com.miberen.mapapp: route database upgraded"))
        assertTrue(text, text.contains("java.io.IOException: disk full"))
        // The exception's stack trace is written as well, and its frames name this test class.
        assertTrue(text, text.contains("at app.geo.LoggerTest"))

        Logger.deleteLogFile()
        Logger.debug("after delete")
        // Logging after deleteLogFile must not bring the file back.
        assertFalse(f.exists())
    }
}
