/*
 * Runs the local print API and links direct jobs to backend ACKs. start first stops any previous
 * run, then starts the ACK retry loop, a collector on the queue's job-done flow and the CIO engine
 * without blocking the caller; stop undoes all three. A finished job is ACKed only if its id is in
 * directJobIds, and removing it there means each entry yields at most one ACK. Protected routes
 * are wrapped in the bearer check.
 */
package com.garmenix.printer.agent.http

import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.data.identity.IdentityStore
import com.garmenix.printer.agent.poller.AckReporter
import com.garmenix.printer.agent.poller.LaravelClient
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.queue.PrintQueue
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import timber.log.Timber

/**
 * The agent's local HTTP print API (Ktor CIO on [ConfigStore.serverPort]); routes live in
 * [HttpServerRoutes]. Callers authenticate with the server API key, or with the agent's token for
 * "direct" jobs from the backend, which are ACKed back when they finish.
 */
class HttpServer(
    private val config: ConfigStore,
    internal val identity: IdentityStore,
    internal val queue: PrintQueue,
    internal val printerManager: PrinterManager,
    internal val db: AppDatabase,
    client: LaravelClient,
    private val scope: CoroutineScope,
    private val resyncPrinters: suspend () -> Unit,
) {
    /** Ids of queued jobs submitted with the agent token; their outcome is ACKed to the backend. */
    internal val directJobIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * One reporter for the server's whole life: stop and start cycles restart its retry loop but
     * keep the ACKs still waiting.
     */
    internal val ackReporter = AckReporter(client, scope)

    private var engine: ApplicationEngine? = null
    private var ackJob: Job? = null

    fun start() {
        // Makes start repeatable: a second call shuts down the old engine and collector instead of
        // binding the port twice.
        stop()
        ackReporter.start()
        // The collector lives in the given scope until stop cancels it; ids missing from
        // directJobIds are skipped.
        ackJob = scope.launch {
            queue.jobDoneFlow.collect { done ->
                if (directJobIds.remove(done.jobId)) ackReporter.report(done.jobId, done.success, done.error)
            }
        }
        engine = embeddedServer(CIO, port = config.serverPort, host = "0.0.0.0") {
            install(ContentNegotiation) { json(JSON) }
            routing(HttpServerRoutes(this@HttpServer))
        }.start(wait = false)
        Timber.i("[HttpServer] listening on :${config.serverPort}")
    }

    fun stop() {
        // Allows a 500 ms grace period for in-flight calls and at most 2 s in all before the
        // engine is forced down.
        engine?.stop(500, 2_000)
        engine = null
        ackJob?.cancel(); ackJob = null
        ackReporter.stop()
    }

    /** True for "Bearer <server API key>" or "Bearer <agent token>". */
    fun checkAuth(header: String?): Boolean {
        // The header must start with exactly "Bearer " (case-sensitive, one space), and
        // substring(7) drops that prefix; "bearer abc" or a missing header gives false.
        val token = header?.takeIf { it.startsWith("Bearer ") }?.substring(7) ?: return false
        return token == config.serverApiKey || (identity.token != null && token == identity.token)
    }

    /** Called after DELETE /printers/cache: pulls the printers from the backend again. */
    suspend fun onPrintersCacheCleared() = resyncPrinters()

    private companion object {
        /** Replies are plain maps of strings and numbers; this writes their values as JSON primitives. */
        object AnyValueSerializer : KSerializer<Any> {
            /**
             * Borrows JsonElement's descriptor, so the JSON format treats these values like
             * free-form JSON elements.
             */
            override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
            override fun serialize(encoder: Encoder, value: Any) {
                // Numbers and booleans stay JSON numbers and booleans; anything else, such as an
                // enum or a UUID, is written as its toString() text.
                val element = when (value) {
                    is JsonElement -> value
                    is Number -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
                (encoder as JsonEncoder).encodeJsonElement(element)
            }
            /**
             * Encoding only: decoding an Any throws, so request bodies must use concrete types.
             */
            override fun deserialize(decoder: Decoder): Any = throw UnsupportedOperationException()
        }

        // ignoreUnknownKeys lets request bodies carry fields the models lack; the module registers
        // the Any serializer for contextual lookup.
        val JSON = Json {
            ignoreUnknownKeys = true
            serializersModule = SerializersModule { contextual(Any::class, AnyValueSerializer) }
        }
    }
}

internal typealias Handler = suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit

/** GET /health: the server is up. */
internal fun healthHandler(): Handler = { call.respond(mapOf("status" to "ok")) }

internal fun statusHandler(server: HttpServer): Handler = authorized(server) { respondQueueStatus(server) }

internal fun identityHandler(server: HttpServer): Handler = authorized(server) { respondIdentity(server) }

/**
 * Each factory call builds one JobSubmitHandler and reuses it for every request on that route; the
 * lambda forwards the pipeline context and subject.
 */
internal fun printHandler(server: HttpServer): Handler = JobSubmitHandler(server).let { h -> { h(this, it) } }

internal fun testPrintHandler(server: HttpServer): Handler =
    HttpServerTestPrintHandler(server).let { h -> { h.invoke(this) } }

internal fun clearQueueHandler(server: HttpServer): Handler =
    HttpServerClearQueueHandler(server).let { h -> { h.invoke(this) } }

/** Answers 401 unless the request carries the server key or the agent token. */
private fun authorized(server: HttpServer, handler: Handler): Handler = {
    if (server.checkAuth(call.request.headers["Authorization"])) handler(it)
    else call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
}
