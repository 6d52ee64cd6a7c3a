/*
 * Runs a real PrintQueue, PrinterManager and JobPoller against the backend and a loopback LAN
 * printer. setUp() registers the agent and seeds one cached LAN printer, P1. It restores P1 into
 * the manager and only then builds the queue and the poller on a shared scope. Each test starts
 * the poller or queues jobs itself, then waits for ACKs to reach the backend.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.service.waitUntil
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.queue.PrintQueue
import com.garmenix.printer.agent.ui.lanDir
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/** Polled jobs print on the LAN printer and are ACKed by the rules of JobPoller. */
@RunWith(RobolectricTestRunner::class)
class JobPollerTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val backend = BackendStandIn().start()
    private val lan = LanPrinterStandIn(lanDir())
    private lateinit var printers: PrinterManager
    private lateinit var queue: PrintQueue
    private lateinit var poller: JobPoller

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        // Clearing first leaves P1 as the only printer the manager restores.
        app.db.clearAllTables()
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        // One retry and a 100 ms poll interval keep the tests from waiting through long gaps.
        app.config.retryCount = 1
        backend.nextPollMs = 100
        app.laravelClient.ensureRegistered(null, 0, "2.10.1")
        val port = lan.start()
        app.db.printerCacheDao().upsert(listOf(
            PrinterCacheEntity("P1", null, "Counter", "lan", "receipt", "127.0.0.1", port, null, null, null,
                "CP874", null, 48, "80", null, false, 1, null, "text", 0L),
        ))
        printers = PrinterManager(app.db)
        printers.restoreFromCache()
        // A not-sent retry window of 0 lets failures surface without waiting.
        queue = PrintQueue(app.db, app.config, printers, scope, notSentRetryWindowMs = 0)
        poller = JobPoller(app.laravelClient, queue, app.config, scope)
    }

    @After
    fun tearDown() {
        // The poller is stopped before the scope it runs on is cancelled.
        poller.stop()
        scope.cancel()
        lan.stop()
        backend.stop()
    }

    @Test
    fun polledJobIsPrintedThenAckedSuccess() {
        val id = backend.addJob("P1", "drawer")
        poller.start()
        waitUntil { backend.acks().isNotEmpty() }
        // The ACK names the job, reports success with no error, and carries this agent's uuid.
        assertEquals(listOf(BackendStandIn.Ack(id, true, null, app.identity.uuid)), backend.acks())
        // The drawer pulse (ESC p) reached the printer.
        val bytes = lan.received().last().readBytes()
        assertTrue(bytes.toList().windowed(2).any { it == listOf<Byte>(0x1B, 0x70) })
    }

    @Test
    fun repeatedIdempotencyKeyIsAckedAsDuplicateSuccessAndPrintedOnce() {
        val first = backend.addJob("P1", "drawer", idempotencyKey = "BILL-1")
        val second = backend.addJob("P1", "drawer", idempotencyKey = "BILL-1")
        poller.start()
        waitUntil { backend.acks().size == 2 }
        val byId = backend.acks().associateBy { it.jobId }
        assertEquals(true to null, byId.getValue(first).let { it.success to it.error })
        assertEquals(true to "duplicate:idempotency_key", byId.getValue(second).let { it.success to it.error })
        // Both jobs are acked as successes, with the second marked as a duplicate, yet the printer
        // saw only one connection.
        assertEquals(1, lan.received().size)
    }

    @Test
    fun relayJobNotSentIsNotAckedWhileServerJobIsAckedFailed() = runBlocking {
        lan.stop() // the printer refuses connections: nothing is sent
        poller.start()
        poller.trackRelayJob("relay-1")
        // Each job is tracked before it is enqueued, so its kind is known by the time its print
        // result comes back.
        queue.enqueue(NextJobPayload("relay-1", "drawer", "P1"))
        poller.trackServerJob("server-1")
        queue.enqueue(NextJobPayload("server-1", "drawer", "P1"))
        waitUntil { backend.acks().isNotEmpty() }
        assertEquals(listOf("server-1" to false), backend.acks().map { it.jobId to it.success })
        // Both failed jobs are kept as dead letters, including the relay job that was never acked.
        assertEquals(2, app.db.deadLetterDao().count())
    }

    @Test
    fun heartbeatCarriesQueueAndPrintersAndRunsTheResyncItAsksFor() {
        val resyncs = AtomicInteger()
        // The agent has not fetched its printer list yet, so the backend answers resync = true.
        Heartbeater(app.laravelClient, queue, printers, app.config, scope, { resyncs.incrementAndGet() }, "2.10.1").start()
        // The callback firing shows that the backend's resync answer was acted on; the single
        // heartbeat received is then inspected.
        waitUntil { resyncs.get() == 1 }
        val beat = backend.heartbeats().single()
        assertEquals("2.10.1", beat["version"]!!.jsonPrimitive.content)
        // Zero because this test enqueues no job.
        assertEquals(0, beat["queue_depth"]!!.jsonPrimitive.int)
        assertEquals("P1", (beat["printers"]!!.jsonArray.single() as JsonObject)["agent_id"]!!.jsonPrimitive.content)
    }
}
