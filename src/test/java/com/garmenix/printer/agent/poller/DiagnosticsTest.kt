/*
 * Drives DiagnosticsUploader against the backend with a hand-moved clock, and checks
 * DiagnosticsFormat directly. uploader() registers the agent so that a token exists, then wires
 * the upload function to push each HTTP status into statuses. sent() and refused() report a reason
 * and read that queue to learn whether an upload happened. Uploads run on one worker thread, while
 * the test thread moves now between reports.
 */
package com.garmenix.printer.agent.poller

import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.util.LogBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** Issues 2 and 6: diagnostics uploads to the backend, their rate limits and their redaction. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    /**
     * Single-threaded, so an empty runBlocking on it waits behind any work the upload coroutine
     * has already queued.
     */
    private val worker = java.util.concurrent.Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + worker)
    /**
     * Volatile because the test thread moves it while the worker thread reads it through the clock
     * lambda.
     */
    @Volatile private var now = 1_000_000_000L
    private val statuses = LinkedBlockingQueue<Int>()

    private fun uploader(): DiagnosticsUploader {
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        // Registration gives the agent a token, and the snapshot line embeds that token so its
        // masking can be checked.
        runBlocking { app.laravelClient.ensureRegistered(null, 0, "2.10.1") }
        return DiagnosticsUploader(
            scope,
            uploadFn = { p -> app.laravelClient.uploadLogs(p).also { statuses.put(it) } },
            secretsProvider = { listOfNotNull(app.identity.token, app.config.bootstrapKey) },
            snapshot = { listOf(LogBuffer.Line("01-01 00:00:00.000", "W", "Laravel", "Authorization: Bearer ${app.identity.token}")) },
            header = { "# test" },
            clock = { now },
        )
    }

    /** Reports [reason] and returns the upload's HTTP status once the uploader has handled it. */
    private fun sent(u: DiagnosticsUploader, reason: String): Int? {
        u.report(reason, "J1", "P1", 5)
        val status = statuses.poll(20, TimeUnit.SECONDS)
        runBlocking(worker) {} // the upload coroutine has finished reacting to the status
        return status
    }

    /** True when the uploader sends nothing for [reason]. */
    private fun refused(u: DiagnosticsUploader, reason: String): Boolean {
        u.report(reason, null, null, 0)
        // A status that does not arrive within one second counts as no upload.
        return statuses.poll(1, TimeUnit.SECONDS) == null
    }

    @After
    fun tearDown() {
        scope.cancel()
        worker.close()
        backend.stop()
    }

    @Test
    fun uploadsAtMostOncePerMinutePerReasonAndTenPerHour() {
        val u = uploader()
        assertEquals(201, sent(u, "failed"))
        // The backend holds exactly one log, and its text must not contain the token from the
        // snapshot.
        val log = backend.logs().single()
        assertEquals("failed", log["reason"]!!.jsonPrimitive.content)
        assertFalse(log["log"]!!.jsonPrimitive.content.contains(app.identity.token!!))

        now += 30_000
        // Thirty seconds after the first "failed", the same reason is refused while a different
        // reason still goes through. At sixty seconds "failed" is allowed again.
        assertTrue(refused(u, "failed"))
        assertEquals(201, sent(u, "slow"))
        now += 30_000
        assertEquals(201, sent(u, "failed"))
        // Three sent this hour; seven more reasons fill the quota of ten and the next is refused.
        for (i in 1..7) assertEquals(201, sent(u, "r$i"))
        // Refused reports do not count toward the ten; an hour later r8 is accepted, which makes
        // eleven stored logs.
        assertTrue(refused(u, "r8"))
        now += 60 * 60_000L
        assertEquals(201, sent(u, "r8"))
        assertEquals(11, backend.logs().size)
    }

    @Test
    fun rateLimitedUploadPausesAllReasonsForTenMinutes() {
        val u = uploader()
        backend.rateLimitLogs = true
        // The 429 answer stores no log. The pause it starts covers every reason, so "slow" is
        // refused at nine minutes and sent at ten.
        assertEquals(429, sent(u, "failed"))
        backend.rateLimitLogs = false
        now += 9 * 60_000L
        assertTrue(refused(u, "slow"))
        now += 60_000L
        assertEquals(201, sent(u, "slow"))
        assertEquals(1, backend.logs().size)
    }

    @Test
    fun redactionMasksSecretsButKeepsIdsAndPlainText() {
        val token = "a1b2c3d4e5f6a1b2c3d4e5f6a1b2c3d4e5f6a1b2"
        val out = DiagnosticsFormat.redact(
            "key=standin-bootstrap-key Authorization: Bearer abc.def-ghi " +
                "{\"api_token\":\"short1\"} password = hunter2 opaque $token " +
                "job 5f0c2a8e-1b7d-4c1e-9a3b-2d4e6f8a0b1c printer P1 true",
            listOf("standin-bootstrap-key", "true"),
        )
        // The expected text keeps "true" although it was passed as a secret. It also keeps the
        // UUID and the short printer id, while the 40-character hex token is masked.
        assertEquals(
            "key=*** Authorization: Bearer *** {\"api_token\":\"***\"} password = *** opaque *** " +
                "job 5f0c2a8e-1b7d-4c1e-9a3b-2d4e6f8a0b1c printer P1 true",
            out,
        )
    }

    @Test
    fun buildKeepsTheNewestLinesWithinTheCaps() {
        val short = (1..300).map { LogBuffer.Line("t", "I", "Q", "line-$it") }
        val kept = DiagnosticsFormat.build("# header Bearer tok", short, emptyList()).lines()
        assertEquals("# header Bearer ***", kept.first())
        // Of 300 short lines only the newest 200 are kept, each formatted as time, level/tag and
        // message, and the header's bearer value is masked as well.
        assertEquals((101..300).map { "t I/Q: line-$it" }, kept.drop(1))

        val long = (1..300).map { LogBuffer.Line("t", "I", "Q", "line-$it " + "x.".repeat(75)) }
        val text = DiagnosticsFormat.build("h", long, emptyList())
        // Within the cap, ending with the newest line, and one more line would not have fitted.
        assertTrue(text.length <= DiagnosticsFormat.MAX_CHARS && text.length + 167 > DiagnosticsFormat.MAX_CHARS)
        assertTrue(text.endsWith("line-300 " + "x.".repeat(75)))

        val huge = DiagnosticsFormat.build("h", listOf(LogBuffer.Line("t", "E", "Q", "y ".repeat(20_000) + "end")), emptyList())
        // A single line longer than the cap loses its front, so the header and the line's end
        // still fit within MAX_CHARS.
        assertTrue(huge.startsWith("h\n") && huge.endsWith("y end") && huge.length <= DiagnosticsFormat.MAX_CHARS)
    }
}
