package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.printer.PrinterManager
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import printer.LanPrinterStandIn

@RunWith(RobolectricTestRunner::class)
class PrintQueueTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = GarmeNixApp.from(RuntimeEnvironment.getApplication())
    private val db = app.db
    /**
     * Scope for the done collectors, kept apart from the owner scope the cancellation test gives
     * the queue; it is cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var printer: LanPrinterStandIn

    @Before fun setUp() {
        printer = LanPrinterStandIn(tmp.newFolder("lan"))
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // The retry settings live on the shared app.config, so they are set again before every
        // test.
        app.config.retryCount = 1
        app.config.retryDelayMs = 0
    }

    @After fun tearDown() {
        scope.cancel()
        printer.stop()
    }

    /**
     * With the default window, a paper-out job stays pending, which the duplicate test relies on;
     * passing 0 lets a failure end the job and put it in the dead-letter table.
     */
    private suspend fun queue(port: Int, notSentWindowMs: Long = 120_000L, owner: CoroutineScope = scope): PrintQueue {
        db.printerCacheDao().upsert(listOf(PrinterCacheEntity(
            "P1", null, "Bar", "lan", "receipt", "127.0.0.1", port, null, null, null, "CP874", 21,
            46, "80", "partial", false, 1, null, "text", 0L,
        )))
        val pm = PrinterManager(db).also { it.restoreFromCache() }
        return PrintQueue(db, app.config, pm, owner, InFlightJournal(app), notSentRetryWindowMs = notSentWindowMs)
    }

    private fun job(id: String, key: String? = null, store: String = "ร้าน $id") = NextJobPayload(
        id = id, type = "receipt", printerId = "P1", idempotencyKey = key,
        data = JsonObject(mapOf("store" to JsonObject(mapOf("name" to JsonPrimitive(store))))),
    )

    private fun PrintQueue.doneOf(id: String): Deferred<JobDoneEvent> =
        scope.async(start = CoroutineStart.UNDISPATCHED) { jobDoneFlow.first { it.jobId == id } }

    private fun printed(text: String) =
        printer.received().count { f -> String(f.readBytes(), CP874).contains(text) }

    @Test fun enqueuedJobPrintsOnceAndReportsSuccess() = runBlocking {
        val q = queue(printer.start())
        val done = q.doneOf("J1")
        assertEquals(EnqueueResult.Queued, q.enqueue(job("J1", "K1", store = "ร้านข้าวแกง")))
        val ev = withTimeout(15_000) { done.await() }
        assertTrue(ev.toString(), ev.success)
        assertEquals(1, printer.received().size)
        assertEquals(1, printed("ร้านข้าวแกง"))
        // Once the job has finished, the queue depth is back to zero.
        assertEquals(0, q.depthAccurate())
    }

    @Test fun idempotencyKeyIsDuplicateWithin24hOnly() = runBlocking {
        val q = queue(printer.start())
        // The old key was stored 25 hours ago, outside the 24-hour window, so reusing it queues
        // the job. K was used a moment earlier and is reported as a duplicate.
        db.idempotencyDao().upsert(IdempotencyEntity("K-old", System.currentTimeMillis() - 25L * 3_600_000L))
        assertEquals(EnqueueResult.Queued, q.enqueue(job("A", "K")))
        assertEquals(EnqueueResult.Duplicate("idempotency_key"), q.enqueue(job("B", "K")))
        assertEquals(EnqueueResult.Queued, q.enqueue(job("C", "K-old")))
    }

    @Test fun sameIdWhilePendingIsDuplicateAndClearAllCountsIt() = runBlocking {
        // With paper out, J1 cannot finish, so it is still pending when the same id is enqueued
        // again.
        printer.status = LanPrinterStandIn.PAPER_OUT
        val q = queue(printer.start())
        assertEquals(EnqueueResult.Queued, q.enqueue(job("J1")))
        assertEquals(EnqueueResult.Duplicate("id"), q.enqueue(job("J1")))
        // clearAll returns the number of jobs it removed.
        assertEquals(1, q.clearAll())
        assertEquals(0, q.depthAccurate())
    }

    @Test fun failedJobIsDeadLetteredAndFreesItsKeySoTheSameJobCanComeBackAndFailAgain() = runBlocking {
        printer.status = LanPrinterStandIn.PAPER_OUT
        val q = queue(printer.start(), notSentWindowMs = 0)
        // Each round adds one more J1 to the dead letters, so the expected list grows from one
        // entry to two. The second enqueue with K1 is accepted only because the first failure
        // released the key.
        repeat(2) { n ->
            val done = q.doneOf("J1")
            assertEquals(EnqueueResult.Queued, q.enqueue(job("J1", "K1")))
            val ev = withTimeout(15_000) { done.await() }
            assertFalse(ev.success)
            assertTrue(ev.error!!, ev.error!!.contains("not ready"))
            assertEquals(List(n + 1) { "J1" }, db.deadLetterDao().recent().map { it.id })
            assertEquals(0, q.depthAccurate())
        }
        assertEquals(2, q.clearDeadLetter())
    }

    @Test fun inFlightJobAtBootstrapIsDeadLetteredNotPrinted() = runBlocking {
        val now = System.currentTimeMillis()
        // Two jobs are written straight into the pending table with increasing timestamps. Only J1
        // is then marked in the journal, the state left when the process stops while sending it.
        listOf("J1" to "JOB-ONE", "J2" to "JOB-TWO").forEachIndexed { i, (id, store) ->
            db.pendingJobDao().insert(PendingJobEntity(id, "P1", "receipt", null,
                """{"store":{"name":"$store"}}""", now + i))
        }
        InFlightJournal(app).mark("J1")
        val q = queue(printer.start())
        val done = q.doneOf("J2")
        // bootstrap must return only the marked job, put it in the dead-letter table with
        // INTERRUPTED_ERROR without printing it, print J2, and leave the journal empty.
        val interrupted = q.bootstrap()
        assertEquals(listOf("J1"), interrupted.map { it.id })
        assertTrue(withTimeout(15_000) { done.await() }.success)
        assertEquals(0, printed("JOB-ONE"))
        assertEquals(1, printed("JOB-TWO"))
        assertEquals(PrintQueue.INTERRUPTED_ERROR, db.deadLetterDao().recent().single().error)
        assertTrue(InFlightJournal(app).ids().isEmpty())
    }

    @Test fun cancellingTheOwnerScopeStopsALaneMidRetry() = runBlocking {
        printer.status = LanPrinterStandIn.PAPER_OUT
        // The queue is given its own owner scope, so cancelling that owner leaves the test's
        // collector on the done event running.
        val owner = CoroutineScope(SupervisorJob())
        val q = queue(printer.start(), owner = owner)
        val done = q.doneOf("J1")
        q.enqueue(job("J1", store = "JOB-ONE"))
        // Waits until the first attempt reaches the printer, so the lane is inside its retry loop
        // when the owner is cancelled.
        withTimeout(10_000) { while (printer.received().isEmpty()) delay(20) }
        owner.cancel()
        // The printer is made ready only after the cancel. A lane that kept running would print
        // now, so the failed done event with no print shows the lane stopped.
        printer.status = LanPrinterStandIn.READY
        assertFalse(withTimeout(15_000) { done.await() }.success)
        assertEquals(0, printed("JOB-ONE"))
    }

    private companion object {
        val CP874: Charset = Charset.forName("CP874")
    }
}
