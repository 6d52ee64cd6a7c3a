package com.garmenix.printer.agent.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.service.PrinterAgentService
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs MainActivity in three cases. An unpaired device must hand off to SetupActivity without
 * starting the service. A paired device must start PrinterAgentService, load the store URL with an
 * agent user agent and bridge, and keep navigation inside the store's origin. A swipe from the top
 * edge must open a bottom-sheet menu whose rows start each screen. pairedActivity marks the app as
 * paired by setting a host and a bootstrap key. swipe sends a down, move, up sequence and then
 * drains the main looper.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()

    /** A paired app whose store is a closed loopback port (nothing here needs the backend). */
    private fun pairedActivity(): MainActivity {
        // Port 0 makes the OS choose a free port, and closing the socket at once leaves a host
        // nothing listens on.
        app.config.laravelHost = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        app.config.bootstrapKey = "key"
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun unpairedDeviceIsSentToSetup() {
        // This test sets no host or key before building the activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pairedDeviceStartsTheServiceAndLoadsTheStoreWithTheAgentUserAgent() {
        val activity = pairedActivity()
        assertEquals(PrinterAgentService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val web = activity.findViewById<WebView>(R.id.webview)
        assertEquals(app.config.laravelHost, shadowOf(web).lastLoadedUrl)
        // The agent marker is appended to the WebView's default user agent, so only the suffix is
        // compared.
        assertTrue(web.settings.userAgentString, web.settings.userAgentString.endsWith(" GarmeNixAndroid/2.10.1"))
        assertTrue(shadowOf(web).getJavascriptInterface("GarmeNixAndroid") is GarmeNixBridge)

        // The store's own pages load here; a link to another origin opens in another app.
        fun navigate(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // shouldOverrideUrlLoading returns false for the store's own URL, letting the WebView load
        // it. It returns true for another origin, which the activity sends out as an ACTION_VIEW
        // intent.
        assertFalse(navigate("${app.config.laravelHost}/orders"))
        assertTrue(navigate("https://pay.example/checkout"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://pay.example/checkout", opened.action to opened.dataString)
    }

    @Test
    fun swipeDownFromTheTopEdgeOpensTheMenuWhoseRowsOpenEachScreen() {
        val activity = pairedActivity()
        val dp = activity.resources.displayMetrics.density
        // A drag that starts below the top edge leaves the page alone.
        val before = ShadowDialog.getLatestDialog()
        // The drag starts 200 dp down, so the latest dialog must stay the very same object.
        swipe(activity, fromY = 200 * dp, toY = 400 * dp)
        assertSame(before, ShadowDialog.getLatestDialog())

        val rows = mapOf(
            R.id.item_printers to PrintersListActivity::class.java,
            R.id.item_discover to DiscoveryActivity::class.java,
            R.id.item_pair to SetupActivity::class.java,
            R.id.item_advanced to SettingsActivity::class.java,
        )
        for ((row, screen) in rows) {
            // Starts 2 px below the top and drags 80 dp; for example, at a density of 2 that runs
            // from y 2 to y 162.
            swipe(activity, fromY = 2f, toY = 2f + 80 * dp)
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            assertTrue(sheet.isShowing)
            sheet.findViewById<android.view.View>(row)!!.performClick()
            // Each row must both start its screen and dismiss the sheet, so the next pass of the
            // loop opens a fresh sheet.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertFalse(sheet.isShowing)
        }
    }

    private fun swipe(activity: Activity, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)) {
            // All three events share one down time and event time and x = 100. The last argument
            // is the meta state, 0.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        // Idling runs the work the touch handling posted, such as showing the sheet, before the
        // caller checks dialogs.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
