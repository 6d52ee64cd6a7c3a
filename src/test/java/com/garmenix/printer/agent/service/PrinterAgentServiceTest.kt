/*
 * Starts PrinterAgentService under Robolectric against BackendStandIn, an HTTP backend started in
 * the test, and checks the whole startup: foreground start, agent registration, adding the
 * built-in printer, syncing printers into the cache, the local /health endpoint, polling and
 * heartbeats, and dead-lettering a job cut off by a kill. setUp points the config at that backend,
 * a bootstrap key and a local port picked once for each test instance. The service works on
 * background threads, so the checks go through waitUntil, which also runs the main looper so that
 * posted work such as notification updates takes place.
 */
package com.garmenix.printer.agent.service

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.queue.InFlightJournal
import com.garmenix.printer.agent.queue.PrintQueue
import device.SunmiPrinterStandIn
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PrinterAgentServiceTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val db get() = app.db
    private val backend = BackendStandIn().start()
    private var service: ServiceController<PrinterAgentService>? = null
    /**
     * Binding port 0 yields a free port; the socket is closed right away so the service can bind
     * that port itself.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        app.config.serverPort = port
        app.config.serverApiKey = "local-key"
    }

    @After
    fun tearDown() {
        service?.destroy()
        backend.stop()
    }

    private fun startService(): PrinterAgentService =
        Robolectric.buildService(PrinterAgentService::class.java).also { service = it }.create().startCommand(0, 1).get()

    /**
     * Any connection error gives null, which the first test uses to show the server has stopped.
     */
    private fun health(): Int? = runCatching {
        (URL("http://127.0.0.1:$port/health").openConnection() as HttpURLConnection)
            .apply { connectTimeout = 2000; readTimeout = 5000 }.responseCode
    }.getOrNull()

    @Test
    fun startsInForegroundRegistersAutoAddsBuiltinPrinterSyncsAndServesThenStopsCleanly() {
        SunmiPrinterStandIn().install(app)
        val svc = startService()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, PrinterAgentService.foregroundTypeForTest())

        // Waits for both conditions: the cache has filled and /health answers 200.
        waitUntil { runBlocking { db.printerCacheDao().all() }.isNotEmpty() && health() == 200 }
        val agent = backend.agents().single()
        assertEquals(port, agent.lanPort)
        assertEquals(agent.uuid, app.identity.uuid)
        // The built-in printer was registered with the backend once and synced back into the cache.
        assertEquals(listOf("sunmi_builtin"), backend.printers().map { it["connection"]!!.jsonPrimitive.content })
        assertEquals(listOf("sunmi_builtin"), runBlocking { db.printerCacheDao().all() }.map { it.type })
        // The foreground notification now says the agent runs.
        val nm = app.getSystemService(NotificationManager::class.java)
        waitUntil { shadowOf(nm).getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.notif_running) }

        // After destroy, isRunning is false, the port refuses connections, and requestResync
        // returns false.
        service!!.destroy(); service = null
        assertFalse(PrinterAgentService.isRunning)
        assertEquals(null, health())
        assertFalse(PrinterAgentService.requestResync())
    }

    @Test
    fun resyncOnRequestPullsTheBackendsPrinters() {
        startService()
        waitUntil { health() == 200 }
        // The cache starts empty. The printer is created on the backend only after the service is
        // up, so only the resync request can bring it into the cache.
        assertTrue(runBlocking { db.printerCacheDao().all() }.isEmpty())
        runBlocking {
            app.laravelClient.createPrinter(
                mapOf("name" to "Bar", "type" to "kitchen", "connection" to "lan", "ip_address" to "127.0.0.1", "port" to 9100),
            )
        }
        assertTrue(PrinterAgentService.requestResync())
        waitUntil { runBlocking { db.printerCacheDao().all() }.map { it.name } == listOf("Bar") }
    }

    @Test
    fun withTheBackendDownItStartsOnTheCachedPrinters() {
        // Points the host at a port that has just been released, so every backend call fails to
        // connect.
        app.config.laravelHost = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        runBlocking(Dispatchers.IO) {
            db.printerCacheDao().upsert(listOf(PrinterCacheEntity("P1", null, "Counter", "lan", "receipt", "127.0.0.1",
                9100, null, null, null, "CP874", null, 48, "80", null, false, 1, null, "text", 0L)))
        }
        startService()
        waitUntil { health() == 200 }
        // Even with the backend unreachable, the queue's manager has loaded P1 from the cache.
        assertEquals(listOf("P1"), PrinterAgentService.getPrintQueue()!!.printerManager.registry.value.map { it.agentId })
    }

    @Test
    fun aTakenHttpPortDoesNotStopPollingAndHeartbeats() {
        backend.addJob("P1", "test", id = "J1")
        // Holding the port keeps the HTTP server from binding it; the test passes only if
        // heartbeats and job polling carry on regardless.
        ServerSocket(port).use {
            startService()
            waitUntil { backend.heartbeats().isNotEmpty() && backend.handedOutJobs().isNotEmpty() }
        }
    }

    @Test
    fun bootstrapDeadLettersAJobCutOffByAKillAndAcksItFailed() {
        // A previous run registered and was killed while sending job CUT to the printer.
        runBlocking { app.laravelClient.ensureRegistered(null, port, "2.10.1") }
        // The pending row together with the journal mark is the state that a kill during sending
        // leaves behind.
        runBlocking { db.pendingJobDao().insert(PendingJobEntity("CUT", "P1", "receipt", null, "{}", 1L)) }
        InFlightJournal(app).mark("CUT")

        startService()
        // Startup must ack CUT as failed, put it in the dead-letter table with INTERRUPTED_ERROR,
        // remove it from the pending table and clear the journal.
        waitUntil { backend.acks().isNotEmpty() }
        val ack = backend.acks().single()
        assertEquals("CUT", ack.jobId)
        assertFalse(ack.success)
        val dead = runBlocking { db.deadLetterDao().recent() }.single()
        assertEquals("CUT", dead.id)
        assertEquals(PrintQueue.INTERRUPTED_ERROR, dead.error)
        assertFalse(runBlocking { db.pendingJobDao().exists("CUT") })
        assertTrue(InFlightJournal(app).ids().isEmpty())
    }
}

/**
 * Polls [cond] for up to [withinMs], running the main looper between tries with its clock [advanceMs] further (0: only
 * what is due now).
 */
internal fun waitUntil(advanceMs: Long = 0, withinMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + withinMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
        if (cond()) return
        // The deadline is checked after cond, so a condition that comes true on the last try still
        // passes; the message rounds withinMs down to whole seconds.
        check(System.currentTimeMillis() < end) { "condition not met within ${withinMs / 1000} s" }
        // Sleeps in real time, because the looper clock does not drive the service's background
        // threads.
        Thread.sleep(50)
    }
}
