/*
 * Drives the readiness screen end to end under Robolectric: a printer row is put in the backend,
 * the app claims a pairing code against it, and PrinterAgentService is started so that it fills
 * the local printer cache. Only after that cache holds a row is ReadinessActivity built. The test
 * then checks its title, name and detail lines and presses its test button until the LAN printer
 * receives a print. The backend and printer servers are made per test and stopped in tearDown
 * along with the service.
 */
package com.garmenix.printer.agent.ui

import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityReadinessBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.service.waitUntil
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ReadinessActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    /**
     * start() runs in the field initializer, so baseUrl, which start() sets, can be read in the
     * test body.
     */
    private val backend = BackendStandIn().start()
    private val printer = LanPrinterStandIn(lanDir())
    private var service: ServiceController<PrinterAgentService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        printer.stop()
        backend.stop()
    }

    @Test
    fun aPrinterInTheBackendShowsReadyAndItsTestPrintReachesTheLanPrinter() {
        // Starts from empty tables, so the cache wait below can only pass on rows that this test's
        // service writes.
        runBlocking(Dispatchers.IO) { app.db.clearAllTables() }
        val lanPort = printer.start()
        backend.addPrinter(buildJsonObject {
            put("name", "Counter"); put("type", "receipt"); put("connection", "lan")
            put("ip_address", "127.0.0.1"); put("port", lanPort); put("paper_width", "80")
        })
        // The host is set before claim because the claim request is sent to it.
        app.config.laravelHost = backend.baseUrl
        runBlocking { app.laravelClient.claim(backend.issuePairingCode()) }.getOrThrow()
        // Opening a ServerSocket on port 0 and closing it at once gives a port that was free a
        // moment ago.
        app.config.serverPort = ServerSocket(0).use { it.localPort }
        // The service readiness asks for, started as the system would.
        service = Robolectric.buildService(PrinterAgentService::class.java).create().startCommand(0, 1)
        waitUntil { runBlocking(Dispatchers.IO) { app.db.printerCacheDao().all() }.isNotEmpty() }

        val activity = Robolectric.buildActivity(ReadinessActivity::class.java).setup().get()
        val screen = ActivityReadinessBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        waitUntil(advanceMs = 1_000) { screen.layoutPrinter.visibility == View.VISIBLE }
        assertEquals("เครื่องนี้พร้อมใช้งาน", screen.tvTitle.text.toString())
        assertEquals("Counter", screen.tvPrinterName.text.toString())
        assertEquals("LAN 127.0.0.1:$lanPort · กระดาษ 80 มม.", screen.tvPrinterDetail.text.toString())

        screen.btnTest.performClick()
        waitUntil(advanceMs = 1_000) { screen.btnTest.text.toString() == "✓ ส่งงานพิมพ์ทดสอบแล้ว" }
        // The button text alone is not taken as proof: the printer must also have received
        // something longer than 20 characters.
        waitUntil(advanceMs = 1_000) { printer.received().any { it.length() > 20 } }
        // The button must be usable again once the test print has gone out.
        assertTrue(screen.btnTest.isEnabled)
    }
}
