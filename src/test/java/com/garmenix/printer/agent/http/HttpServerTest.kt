/*
 * Runs a real PrinterAgentService under Robolectric against BackendStandIn and LanPrinterStandIn,
 * and drives its local HTTP API over loopback with HttpURLConnection. setUp clears the database
 * and points config at the backend and a free port, with KEY as the API key. It then starts the
 * service, waits for /health, creates printer P1 on the backend and waits until the agent's cache
 * holds it. Each test checks one area of the API, and tearDown destroys the service and stops both
 * servers.
 */
package com.garmenix.printer.agent.http

import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.service.waitUntil
import com.garmenix.printer.agent.ui.lanDir
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/** The local print API of a running agent service, through real HTTP requests on loopback. */
@RunWith(RobolectricTestRunner::class)
class HttpServerTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val db get() = app.db
    /**
     * The backend starts while the test object is being built, before setUp runs, and stops in
     * tearDown.
     */
    private val backend = BackendStandIn().start()
    private val printer = LanPrinterStandIn(lanDir())
    /**
     * A free port is found by binding port 0 and closing the socket at once. The service binds
     * that port later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var service: ServiceController<PrinterAgentService>? = null

    private class Reply(val code: Int, val json: JsonElement?)

    /**
     * key defaults to KEY. Passing null sends no Authorization header at all.
     */
    private fun call(method: String, path: String, key: String? = KEY, body: String? = null): Reply {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 2000; c.readTimeout = 10_000
        key?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        /**
         * Responses with codes of 400 and above come through errorStream. An absent body leaves
         * text null.
         */
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
        /**
         * A null or non-JSON body gives json null instead of throwing.
         */
        return Reply(c.responseCode, runCatching { Json.parseToJsonElement(text!!) }.getOrNull())
    }

    private fun json(s: String) = Json.parseToJsonElement(s)
    /**
     * Runs Room calls off the test thread and blocks until the result is ready.
     */
    private fun <T> onIo(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Before
    fun setUp() {
        // Tables are cleared before the service starts, so it finds no jobs left over from an
        // earlier test.
        onIo { db.clearAllTables() }
        val lanPort = printer.start()
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        app.config.serverPort = port
        app.config.serverApiKey = KEY
        service = Robolectric.buildService(PrinterAgentService::class.java).create().startCommand(0, 1)
        // /health needs no key. Connection errors while the server is still starting are caught,
        // and the call is retried.
        waitUntil { runCatching { call("GET", "/health", key = null) }.getOrNull()?.code == 200 }
        // The store sets up one LAN printer, P1, which the agent syncs in.
        runBlocking { app.laravelClient.createPrinter(lan("Counter", lanPort)) }
        // Pulls the printer just created on the backend into the local cache.
        PrinterAgentService.requestResync()
        waitUntil { onIo { db.printerCacheDao().all() }.size == 1 }
    }

    @After
    fun tearDown() {
        service?.destroy()
        printer.stop()
        backend.stop()
    }

    private fun lan(name: String, lanPort: Int) =
        mapOf("name" to name, "type" to "receipt", "connection" to "lan", "ip_address" to "127.0.0.1", "port" to lanPort)

    @Test
    fun screensTestJobIsQueuedAndPrintedAndHealthStatusIdentityAnswer() {
        // A well-formed job answers 202 "queued" at once, before it prints.
        val r = call("POST", "/print", body = """{"id":"J1","type":"test","printer_id":"P1","data":{}}""")
        assertEquals(202, r.code)
        assertEquals(json("""{"status":"queued","job_id":"J1"}"""), r.json)
        // The job counts as done once the printer has received bytes and the pending table is
        // empty. An empty dead-letter table shows it did not fail.
        waitUntil { printer.received().isNotEmpty() && onIo { db.pendingJobDao().count() } == 0 }
        assertEquals(0, onIo { db.deadLetterDao().count() })

        assertEquals(json("""{"status":"ok"}"""), call("GET", "/health", key = null).json)
        // queue_depth is 0 because the job has left the queue, and printers is 1 for P1.
        assertEquals(json("""{"queue_depth":0,"printers":1}"""), call("GET", "/status").json)
        val id = app.identity
        assertEquals(
            json("""{"uuid":"${id.uuid}","name":"${id.name}","os":"${id.platform}","approved":true}"""),
            call("GET", "/identity").json,
        )
    }

    @Test
    fun jobSubmittedWithTheAgentTokenIsAckedToTheBackend() {
        // The agent's own token is accepted as a key too. A job sent with it is ACKed to the
        // backend with success true.
        val r = call("POST", "/print", key = app.identity.token, body = """{"id":"D1","type":"test","printer_id":"P1"}""")
        assertEquals(202, r.code)
        waitUntil { backend.acks().isNotEmpty() }
        assertEquals(listOf("D1" to true), backend.acks().map { it.jobId to it.success })
    }

    @Test
    fun testPrintPrintsOnTheNamedPrinterAndAnswers500ForAnUnknownOne() {
        // /test-print answers 200 only after printing, so the printer already holds bytes when
        // checked.
        val ok = call("POST", "/test-print/P1")
        assertEquals(200, ok.code)
        assertEquals(json("""{"status":"ok","printer_id":"P1"}"""), ok.json)
        assertTrue(printer.received().isNotEmpty())

        // An unknown printer id answers 500, with an error that names it.
        val bad = call("POST", "/test-print/NOPE")
        assertEquals(500, bad.code)
        assertTrue(bad.json!!.jsonObject["error"]!!.jsonPrimitive.content.contains("NOPE"))
    }

    @Test
    fun deleteRoutesClearTheQueueTheDeadLettersAndThePrinterCache() {
        onIo {
            db.pendingJobDao().insert(PendingJobEntity("A", "P1", "test", null, "{}", 1L))
            db.pendingJobDao().insert(PendingJobEntity("B", "P1", "test", null, "{}", 2L))
            db.deadLetterDao().insert(DeadLetterEntity("X", "P1", "test", "{}", "boom", 3L))
        }
        // cleared counts the rows removed: 2 pending jobs, then 1 dead letter.
        assertEquals(json("""{"status":"ok","cleared":2}"""), call("DELETE", "/queue").json)
        assertEquals(0, onIo { db.pendingJobDao().count() })
        assertEquals(json("""{"status":"ok","cleared":1}"""), call("DELETE", "/dead-letter").json)
        assertEquals(0, onIo { db.deadLetterDao().count() })

        // The cache is emptied and pulled again from the backend, which now lists a second printer.
        runBlocking { app.laravelClient.createPrinter(lan("Bar", 9)) }
        assertEquals(json("""{"status":"ok"}"""), call("DELETE", "/printers/cache").json)
        assertEquals(listOf("Bar", "Counter"), onIo { db.printerCacheDao().all() }.map { it.name }.sorted())
    }

    @Test
    fun everyRouteButHealthAnswers401WithoutTheKey() {
        onIo {
            db.pendingJobDao().insert(PendingJobEntity("A", "P1", "test", null, "{}", 1L))
            db.deadLetterDao().insert(DeadLetterEntity("X", "P1", "test", "{}", "boom", 3L))
            db.idempotencyDao().upsert(IdempotencyEntity("test:1", System.currentTimeMillis()))
        }
        val routes = listOf(
            "GET" to "/status", "GET" to "/identity", "POST" to "/print", "POST" to "/test-print/P1",
            "DELETE" to "/queue", "DELETE" to "/idempotency?scope=all", "DELETE" to "/printers/cache",
            "DELETE" to "/dead-letter",
        )
        for ((method, path) in routes) {
            for (key in listOf(null, "wrong-key")) {
                // POST routes get a valid body, so the key is the only reason left to refuse them.
                val body = if (method == "POST") """{"id":"Z","type":"test","printer_id":"P1"}""" else null
                val r = call(method, path, key, body)
                assertEquals("$method $path key=$key", 401, r.code)
                assertEquals(json("""{"error":"Unauthorized"}"""), r.json)
            }
        }
        // After every refusal, each seeded row is still present, the cache still holds P1, and
        // nothing was printed.
        assertEquals(1, onIo { db.pendingJobDao().count() })
        assertEquals(1, onIo { db.deadLetterDao().count() })
        assertEquals(1, onIo { db.idempotencyDao().count() })
        assertEquals(1, onIo { db.printerCacheDao().all() }.size)
        assertTrue(printer.received().isEmpty())
    }

    @Test
    fun badJsonAndMissingFieldsAre400() {
        // Truncated JSON gets "Bad JSON". A body missing either type or printer_id gets one
        // message that names both fields.
        val bad = call("POST", "/print", body = """{"id":"J1","type":""")
        assertEquals(400, bad.code)
        assertEquals(json("""{"error":"Bad JSON"}"""), bad.json)
        for (body in listOf("""{"type":"test"}""", """{"printer_id":"P1"}""")) {
            val r = call("POST", "/print", body = body)
            assertEquals(400, r.code)
            assertEquals(json("""{"error":"Missing required fields: type, printer_id"}"""), r.json)
        }
        // None of the rejected requests left a job behind.
        assertEquals(0, onIo { db.pendingJobDao().count() })
    }

    @Test
    fun aJobAlreadyQueuedOrAnIdempotencyKeySeenIsADuplicate() {
        // J1 is seeded as pending, so posting J1 again is refused by id but still answers 202.
        onIo { db.pendingJobDao().insert(PendingJobEntity("J1", "P1", "test", null, "{}", 1L)) }
        val byId = call("POST", "/print", body = """{"id":"J1","type":"test","printer_id":"P1"}""")
        assertEquals(202, byId.code)
        assertEquals(json("""{"status":"duplicate","reason":"id","job_id":"J1"}"""), byId.json)

        val first = """{"id":"B1","type":"test","printer_id":"P1","idempotency_key":"fin:BILL-7"}"""
        assertEquals(json("""{"status":"queued","job_id":"B1"}"""), call("POST", "/print", body = first).json)
        // The same idempotency_key under the new id B2 is refused by key.
        val again = call("POST", "/print", body = first.replace("B1", "B2"))
        assertEquals(202, again.code)
        assertEquals(json("""{"status":"duplicate","reason":"idempotency_key","job_id":"B2"}"""), again.json)
    }

    @Test
    fun idempotencyScopesClearOnlyTheirKeys() {
        val now = System.currentTimeMillis()
        onIo {
            listOf("preview:1", "test:2", "fin:BILL-3", "fin:NOTE-4", "order-5")
                .forEach { db.idempotencyDao().upsert(IdempotencyEntity(it, now)) }
        }
        // Of the five keys, the default scope, transient, clears 2. financial then clears 1, and
        // all clears the last 2, leaving none.
        assertEquals(json("""{"status":"ok","scope":"transient","cleared":2}"""), call("DELETE", "/idempotency").json)
        assertEquals(json("""{"status":"ok","scope":"financial","cleared":1}"""), call("DELETE", "/idempotency?scope=financial").json)
        assertEquals(json("""{"status":"ok","scope":"all","cleared":2}"""), call("DELETE", "/idempotency?scope=all").json)
        assertEquals(0, onIo { db.idempotencyDao().count() })
    }

    private companion object {
        /**
         * The API key given to the service in setUp and sent by call by default.
         */
        const val KEY = "local-key"
    }
}
