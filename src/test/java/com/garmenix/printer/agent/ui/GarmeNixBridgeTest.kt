/*
 * Checks the JavaScript bridge that MainActivity's WebView exposes as GarmeNixAndroid, with the
 * agent service running and a backend holding one LAN receipt printer. setUp clears the database,
 * registers that printer on the backend, points the app at the backend and a free local port, and
 * starts PrinterAgentService. It waits for the synced printer registry before opening
 * MainActivity. printAsync gives an immediate JSON reply. The final outcome arrives later as a
 * NativeRelayJs.settle script evaluated in the WebView.
 */
package com.garmenix.printer.agent.ui

import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.service.waitUntil
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/** The POS page's native print (`window.GarmeNixAndroid.printAsync`) on a paired app with its service running. */
@RunWith(RobolectricTestRunner::class)
class GarmeNixBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    private val printer = LanPrinterStandIn(lanDir())
    private var service: ServiceController<PrinterAgentService>? = null
    private lateinit var web: WebView
    private lateinit var bridge: GarmeNixBridge

    @Before
    fun setUp() {
        // Room does not allow clearAllTables on the main thread, so it runs on Dispatchers.IO.
        // Rows from earlier tests are wiped so the pending-job count starts at zero.
        runBlocking(Dispatchers.IO) { app.db.clearAllTables() }
        val lanPort = printer.start()
        backend.addPrinter(buildJsonObject {
            put("name", "Counter"); put("type", "receipt"); put("connection", "lan")
            put("ip_address", "127.0.0.1"); put("port", lanPort)
        })
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        // Binding port 0 lets the OS pick a free port; the socket is closed at once and its number
        // is handed to the agent's local server.
        app.config.serverPort = ServerSocket(0).use { it.localPort }
        service = Robolectric.buildService(PrinterAgentService::class.java).create().startCommand(0, 1)
        // Jobs are only sent once the running service's printer registry holds the backend's
        // printer.
        waitUntil { PrinterAgentService.getPrintQueue()?.printerManager?.registry?.value?.isNotEmpty() == true }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById<WebView>(R.id.webview)
        // Robolectric keeps the object registered under this name, so the test can call the bridge
        // directly.
        bridge = shadowOf(web).getJavascriptInterface("GarmeNixAndroid") as GarmeNixBridge
    }

    @After
    fun tearDown() {
        service?.destroy()
        printer.stop()
        backend.stop()
    }

    private fun json(s: String) = JSONObject(s).toString()

    /** Calls the bridge as the WebView does: on its own JavaBridge thread, not the main one. */
    private fun printAsync(payload: String, requestId: String): String {
        var reply: String? = null
        // join blocks until the call returns, so reply is set by the time it is read.
        thread(name = "JavaBridge") { reply = bridge.printAsync(payload, requestId) }.join()
        return reply!!
    }

    @Test
    fun acceptedJobPrintsOnTheLanPrinterAndSettlesThePagesPromiseWithSuccess() {
        val reply = printAsync("""{"id":"N1","type":"test","printer_id":"P1","data":{}}""", "r1-1")
        assertEquals(json("""{"ok":true,"status":"accepted","job_id":"N1"}"""), json(reply))
        // Builds the exact script the bridge should evaluate once the job has printed; the wait
        // compares it with the WebView's last evaluated JavaScript.
        val settled = NativeRelayJs.settle("r1-1", json("""{"ok":true,"status":"printed","job_id":"N1"}"""))
        waitUntil { shadowOf(web).lastEvaluatedJavascript == settled }
        // A payload longer than 20 characters shows that the test page itself reached the printer.
        assertTrue(printer.received().any { it.length() > 20 })
    }

    @Test
    fun jobForAPrinterThisAgentDoesNotOwnOrWithTheServiceDownIsRefusedAtOnce() {
        val reply = printAsync("""{"id":"N2","type":"test","printer_id":"P9"}""", "r2-1")
        // P9 is not among this agent's printers, so the refusal is synchronous and nothing is
        // queued, which the zero pending-job count checks.
        assertEquals(json("""{"ok":false,"error":"not_sent: printer_not_owned"}"""), json(reply))
        assertEquals(0, runBlocking(Dispatchers.IO) { app.db.pendingJobDao().count() })

        // Nulling the controller keeps tearDown from destroying the service a second time.
        service!!.destroy(); service = null
        val down = printAsync("""{"id":"N3","type":"test","printer_id":"P1"}""", "r3-1")
        assertEquals(json("""{"ok":false,"error":"not_sent: agent_not_running"}"""), json(down))
        // Draining the main looper first proves that no settle script was queued for either
        // refused job.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        assertTrue(printer.received().isEmpty())
    }
}
