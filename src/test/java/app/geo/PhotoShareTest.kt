/*
 * Writes a small file into the app's pictures directory and checks the URI built for sharing it: a
 * content URI of the app's file provider that maps that directory to the /pictures path.
 */
package app.geo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoShareTest {

    @Test
    fun aWaypointPhotoIsHandedOutThroughTheAppsFileProvider() {
        val ctx = RuntimeEnvironment.getApplication()
        val photo = File(PhotoHelper.getPicturesDir(ctx), "wp_1.jpg")
        // mkdirs creates the pictures directory if it is missing, so the write below has somewhere
        // to go.
        photo.parentFile?.mkdirs()
        photo.writeBytes(byteArrayOf(1, 2, 3))

        val uri = PhotoHelper.getShareUri(ctx, photo)

        assertEquals("content", uri.scheme)
        assertEquals("com.miberen.mapapp.SharedFilesProvider", uri.authority)
        assertEquals("/pictures/wp_1.jpg", uri.path)
    }
}
