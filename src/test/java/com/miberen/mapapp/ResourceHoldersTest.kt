package com.miberen.mapapp

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The holder classes resolve, at run time, to the resources the code reads through them. */
@RunWith(RobolectricTestRunner::class)
class ResourceHoldersTest {

    @Test
    fun holdersResolveToTheAppResources() {
        val ctx = RuntimeEnvironment.getApplication()

        // The start screen's layout, looked up the way MapAppStartActivity2 does.
        val root = LayoutInflater.from(ctx).inflate(ResourceIds.layout.mapapp_start2, null)
        assertTrue(root.findViewById<ProgressBar>(AppResourceIds.id.pb) is ProgressBar)
        assertTrue(root.findViewById<TextView>(AppResourceIds.id.status_msg) is TextView)
        assertTrue(root.findViewById<FrameLayout>(AppResourceIds.id.root) is FrameLayout)

        assertEquals("Waiting for Wi-Fi", ctx.getString(StringIds.waiting_for_wifi))

        // DimenIds keeps the numbers written in it; each one is the dimen of that name.
        assertEquals(0x7f07009c, DimenIds.dimenH)
        val fixed = mapOf(
            DimenIds.dimenE to R.dimen.dimenE, DimenIds.dimenH to R.dimen.dimenH, DimenIds.dimenI to R.dimen.dimenI,
            DimenIds.dimenM to R.dimen.dimenM, DimenIds.dimenO to R.dimen.dimenO, DimenIds.dimenP to R.dimen.dimenP,
            DimenIds.dimenR to R.dimen.dimenR, DimenIds.dimenS to R.dimen.dimenS
        )
        for ((id, named) in fixed) {
            assertEquals(named, id)
            assertEquals(ctx.resources.getResourceEntryName(named), ctx.resources.getResourceEntryName(id))
        }
        val density = ctx.resources.displayMetrics.density
        assertEquals(16f * density, ctx.resources.getDimension(DimenIds.dimenH), 0.01f)

        // A phone is not a tablet; the sw600dp bucket says it is.
        assertFalse(ctx.resources.getBoolean(IdResources.bool.is_tablet))
        RuntimeEnvironment.setQualifiers("+sw600dp")
        assertTrue(RuntimeEnvironment.getApplication().resources.getBoolean(IdResources.bool.is_tablet))
    }
}
