// Stands in for: the store's Laravel backend that com.garmenix.printer.agent.poller.LaravelClient
// talks to (registration, pairing, printers, jobs/ACKs, heartbeats, diagnostics, discovered devices,
// latest app version). An in-memory HTTP server on 127.0.0.1 serving exactly those paths, plus
// /admin/ paths (and the Kotlin methods below) through which a test or run puts jobs in and reads
// back what the agent sent.
package stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The backend stand-in. [start] binds 127.0.0.1 on [port] (0 = a free port) and sets [baseUrl].
 * Agents register with [bootstrapKey] or claim a code from [issuePairingCode]; every other agent
 * call needs the token they got (else 401).
 */
class BackendStandIn(
    val bootstrapKey: String = "standin-bootstrap-key",
    private val port: Int = 0,
) {
    /** A registered agent. [seenRevision] is the printer-list revision it last fetched. */
    data class Agent(
        val uuid: String,
        val token: String,
        val name: String,
        val approved: Boolean,
        val version: String?,
        val lanIp: String?,
        val lanPort: Int?,
        val seenRevision: Long = -1,
    )

    /** One ACK as received. */
    data class Ack(val jobId: String, val success: Boolean, val error: String?, val agentUuid: String)

    private class Release(
        val version: String, val apk: File, val sha256: String?, val mandatory: Boolean, val notes: String?,
    )

    private val lock = Any()
    private val random = SecureRandom()
    private val agents = mutableMapOf<String, Agent>()            // token → agent
    private val codes = mutableMapOf<String, String?>()           // pairing code → agent name
    private val printerRows = mutableListOf<JsonObject>()
    private var printerSeq = 0
    private var revision = 1L
    private var resyncRequested = false
    private val jobs = ArrayDeque<JsonObject>()
    private val handedOut = mutableListOf<JsonObject>()
    private val ackList = mutableListOf<Ack>()
    private val heartbeatList = mutableListOf<JsonObject>()
    private val logList = mutableListOf<JsonObject>()
    private val discoveredList = mutableListOf<JsonObject>()
    private var release: Release? = null

    /** Poll interval hint sent with every next-job reply (`next_poll_ms`). */
    @Volatile var nextPollMs: Long = 1000L

    /** Sent as `config.default_thai_codepage` with the printer list. */
    @Volatile var defaultThaiCodepage: Int? = null

    /** While true, diagnostics uploads are answered 429. */
    @Volatile var rateLimitLogs: Boolean = false

    private var engine: ApplicationEngine? = null

    /** "http://127.0.0.1:PORT" once started. */
    lateinit var baseUrl: String
        private set

    fun start(): BackendStandIn {
        val e = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                // ---- the agent's paths (LaravelClient) ----
                post("/api/agent/register") { register(call) }
                post("/api/agent/claim") { claim(call) }
                get("/api/agent/printers") { withAgent(call) { a -> listPrinters(call, a) } }
                post("/api/agent/printers") { withAgent(call) { createPrinter(call) } }
                patch("/api/agent/printers/{uuid}") { withAgent(call) { updatePrinter(call) } }
                delete("/api/agent/printers/{uuid}") { withAgent(call) { deletePrinter(call) } }
                get("/api/agent/jobs/next") { withAgent(call) { a -> nextJob(call, a) } }
                post("/api/agent/jobs/{id}/ack") { withAgent(call) { a -> ack(call, a) } }
                post("/api/agent/heartbeat") { withAgent(call) { a -> heartbeat(call, a) } }
                post("/api/agent/logs") { withAgent(call) { a -> logs(call, a) } }
                post("/api/agent/discovered") { withAgent(call) { a -> discovered(call, a) } }
                get("/api/agent/latest-version") { withAgent(call) { latestVersion(call) } }
                get("/downloads/{name}") { download(call) }

                // ---- admin paths (tests, the start script) ----
                post("/admin/pairing-codes") {
                    val name = body(call)["agent_name"].str()
                    reply(call, HttpStatusCode.Created, buildJsonObject { put("code", issuePairingCode(name)) })
                }
                post("/admin/jobs") {
                    val b = body(call)
                    val type = b["type"].str()
                    val printerId = b["printer_id"].str()
                    if (type == null || printerId == null) {
                        return@post reply(call, HttpStatusCode.UnprocessableEntity, message("type and printer_id are required"))
                    }
                    val id = addJob(
                        printerId, type, b["data"] as? JsonObject ?: JsonObject(emptyMap()),
                        b["id"].str() ?: UUID.randomUUID().toString(), b["idempotency_key"].str(), b["printer_uuid"].str(),
                    )
                    reply(call, HttpStatusCode.Created, buildJsonObject { put("id", id) })
                }
                get("/admin/acks") {
                    reply(call, HttpStatusCode.OK, JsonArray(acks().map { a ->
                        buildJsonObject {
                            put("job_id", a.jobId); put("success", a.success); put("error", a.error); put("agent", a.agentUuid)
                        }
                    }))
                }
                get("/admin/heartbeats") { reply(call, HttpStatusCode.OK, JsonArray(heartbeats())) }
                get("/admin/logs") { reply(call, HttpStatusCode.OK, JsonArray(logs())) }
                get("/admin/printers") { reply(call, HttpStatusCode.OK, JsonArray(printers())) }
                get("/admin/discovered") { reply(call, HttpStatusCode.OK, JsonArray(discovered())) }
                get("/admin/agents") {
                    reply(call, HttpStatusCode.OK, JsonArray(agents().map { a ->
                        buildJsonObject {
                            put("uuid", a.uuid); put("name", a.name); put("version", a.version)
                            put("lan_ip", a.lanIp); put("lan_port", a.lanPort)
                        }
                    }))
                }
                post("/admin/latest-version") {
                    val b = body(call)
                    val version = b["version"].str()
                    val apk = b["apk_path"].str()?.let(::File)
                    if (version == null || apk == null || !apk.isFile) {
                        return@post reply(call, HttpStatusCode.UnprocessableEntity, message("version and an existing apk_path are required"))
                    }
                    setLatestVersion(version, apk, b["mandatory"].bool() ?: false, b["release_notes"].str())
                    reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true) })
                }
                post("/admin/logs-rate-limit") {
                    rateLimitLogs = body(call)["on"].bool() ?: true
                    reply(call, HttpStatusCode.OK, buildJsonObject { put("rate_limited", rateLimitLogs) })
                }
                post("/admin/config") {
                    defaultThaiCodepage = (body(call)["default_thai_codepage"] as? JsonPrimitive)?.intOrNull
                    reply(call, HttpStatusCode.OK, buildJsonObject { put("default_thai_codepage", defaultThaiCodepage) })
                }
                post("/admin/resync") {
                    requestResync()
                    reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true) })
                }
            }
        }
        e.start(wait = false)
        engine = e
        val bound = runBlocking { e.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$bound"
        return this
    }

    fun stop() {
        engine?.stop(100, 1000)
        engine = null
    }

    // ---- Kotlin admin API ----

    /** A fresh one-time 6-digit pairing code; the claiming agent gets [agentName] when given. */
    fun issuePairingCode(agentName: String? = null): String = synchronized(lock) {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in codes)
        codes[code] = agentName
        code
    }

    /** Queues a job for the next poll; returns its id. */
    fun addJob(
        printerId: String,
        type: String,
        data: JsonObject = JsonObject(emptyMap()),
        id: String = UUID.randomUUID().toString(),
        idempotencyKey: String? = null,
        printerUuid: String? = null,
    ): String = synchronized(lock) {
        jobs.addLast(buildJsonObject {
            put("id", id); put("type", type); put("printer_id", printerId)
            put("printer_uuid", printerUuid); put("idempotency_key", idempotencyKey); put("data", data)
        })
        id
    }

    /** A printer the store's staff set up in the backend, with the keys of the create payload; returns its id. */
    fun addPrinter(row: JsonObject): String = synchronized(lock) {
        val id = "P${++printerSeq}"
        printerRows += JsonObject(row + mapOf("id" to JsonPrimitive(id), "uuid" to JsonPrimitive(UUID.randomUUID().toString())))
        revision++
        id
    }

    /** Offers [apk] as release [version]; its sha256 is taken from the file, or sent as null without [withSha256]. */
    fun setLatestVersion(version: String, apk: File, mandatory: Boolean = false, notes: String? = null, withSha256: Boolean = true) {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        synchronized(lock) { release = Release(version, apk, sha.takeIf { withSha256 }, mandatory, notes) }
    }

    /** The next heartbeat of each agent answers resync = true. */
    fun requestResync() = synchronized(lock) { resyncRequested = true }

    fun acks(): List<Ack> = synchronized(lock) { ackList.toList() }
    fun heartbeats(): List<JsonObject> = synchronized(lock) { heartbeatList.toList() }
    fun logs(): List<JsonObject> = synchronized(lock) { logList.toList() }
    fun printers(): List<JsonObject> = synchronized(lock) { printerRows.toList() }
    fun discovered(): List<JsonObject> = synchronized(lock) { discoveredList.toList() }
    fun agents(): List<Agent> = synchronized(lock) { agents.values.toList() }
    /** Jobs handed out to agents so far, oldest first. */
    fun handedOutJobs(): List<JsonObject> = synchronized(lock) { handedOut.toList() }

    // ---- agent paths ----

    private suspend fun register(call: ApplicationCall) {
        if (bearer(call) != bootstrapKey) return reply(call, HttpStatusCode.Unauthorized, message("Invalid bootstrap key."))
        val b = body(call)
        val name = b["name"].str() ?: return reply(call, HttpStatusCode.UnprocessableEntity, message("name is required"))
        val agent = newAgent(b["uuid"].str(), name, b)
        reply(call, HttpStatusCode.Created, buildJsonObject {
            put("uuid", agent.uuid); put("api_token", agent.token); put("is_approved", agent.approved)
            put("message", "registered")
        })
    }

    private suspend fun claim(call: ApplicationCall) {
        val b = body(call)
        val code = b["code"].str()
        var agentName: String? = null
        // A code works once: claiming removes it.
        val valid = synchronized(lock) {
            (code != null && codes.containsKey(code)).also { if (it) agentName = codes.remove(code) }
        }
        if (!valid) {
            return reply(call, HttpStatusCode.UnprocessableEntity, buildJsonObject {
                put("ok", false); put("message", "Invalid or used pairing code.")
            })
        }
        val agent = newAgent(b["uuid"].str(), agentName ?: b["name"].str() ?: "agent", b)
        reply(call, HttpStatusCode.OK, buildJsonObject {
            put("ok", true); put("uuid", agent.uuid); put("api_token", agent.token)
            put("is_approved", agent.approved); put("server_url", baseUrl)
            put("agent_name", agent.name); put("store_id", 1)
        })
    }

    private fun newAgent(uuid: String?, name: String, b: JsonObject): Agent = synchronized(lock) {
        val id = uuid ?: UUID.randomUUID().toString()
        // A re-registering agent gets a new token; the old one stops working.
        agents.values.removeAll { it.uuid == id }
        val agent = Agent(
            uuid = id, token = token(), name = name, approved = true,
            version = b["version"].str(), lanIp = b["lan_ip"].str(), lanPort = (b["lan_port"] as? JsonPrimitive)?.intOrNull,
        )
        agents[agent.token] = agent
        agent
    }

    private suspend fun listPrinters(call: ApplicationCall, agent: Agent) {
        val reply = synchronized(lock) {
            agents[agent.token] = agent.copy(seenRevision = revision)
            buildJsonObject {
                put("printers", JsonArray(printerRows.toList()))
                put("config", buildJsonObject { put("default_thai_codepage", defaultThaiCodepage) })
                put("revision", revision)
            }
        }
        reply(call, HttpStatusCode.OK, reply)
    }

    private suspend fun createPrinter(call: ApplicationCall) {
        val b = body(call)
        if (b["name"].str().isNullOrBlank() || b["connection"].str().isNullOrBlank()) {
            return reply(call, HttpStatusCode.UnprocessableEntity, message("name and connection are required"))
        }
        val (status, out) = synchronized(lock) {
            val existing = printerRows.firstOrNull { addressKey(it) == addressKey(b) }
            if (existing != null) {
                HttpStatusCode.UnprocessableEntity to buildJsonObject {
                    put("message", "This printer is already registered."); put("error", "existing_printer")
                    put("printer", existing)
                }
            } else {
                val row = JsonObject(b.filterKeys { it != "id" && it != "uuid" } + mapOf(
                    "id" to JsonPrimitive("P${++printerSeq}"),
                    "uuid" to JsonPrimitive(UUID.randomUUID().toString()),
                ))
                printerRows += row
                revision++
                HttpStatusCode.Created to buildJsonObject { put("ok", true); put("printer", row) }
            }
        }
        reply(call, status, out)
    }

    private suspend fun updatePrinter(call: ApplicationCall) {
        val uuid = call.parameters["uuid"]
        val b = body(call)
        val row = synchronized(lock) {
            val i = printerRows.indexOfFirst { it["uuid"].str() == uuid }
            if (i < 0) return@synchronized null
            JsonObject(printerRows[i] + b.filterKeys { it != "id" && it != "uuid" }).also {
                printerRows[i] = it
                revision++
            }
        } ?: return reply(call, HttpStatusCode.NotFound, message("Printer not found."))
        reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true); put("printer", row) })
    }

    private suspend fun deletePrinter(call: ApplicationCall) {
        val uuid = call.parameters["uuid"]
        val removed = synchronized(lock) {
            printerRows.removeAll { it["uuid"].str() == uuid }.also { if (it) revision++ }
        }
        if (!removed) return reply(call, HttpStatusCode.NotFound, message("Printer not found."))
        reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true) })
    }

    private suspend fun nextJob(call: ApplicationCall, agent: Agent) {
        // Each job is handed out once.
        val job = synchronized(lock) { jobs.removeFirstOrNull()?.also { handedOut += it } }
        reply(call, HttpStatusCode.OK, buildJsonObject {
            put("success", true); put("data", job ?: JsonNull); put("next_poll_ms", nextPollMs)
        })
    }

    private suspend fun ack(call: ApplicationCall, agent: Agent) {
        val id = call.parameters["id"]!!
        val b = body(call)
        val success = b["success"].bool()
            ?: return reply(call, HttpStatusCode.UnprocessableEntity, message("success is required"))
        synchronized(lock) { ackList += Ack(id, success, b["error"].str(), agent.uuid) }
        reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true) })
    }

    private suspend fun heartbeat(call: ApplicationCall, agent: Agent) {
        val b = body(call)
        val resync = synchronized(lock) {
            heartbeatList += JsonObject(b + ("agent" to JsonPrimitive(agent.uuid)))
            // Resync when the list changed since this agent last fetched it, or when asked to.
            (resyncRequested || (agents[agent.token]?.seenRevision ?: -1) != revision).also { resyncRequested = false }
        }
        reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true); put("resync", resync) })
    }

    private suspend fun logs(call: ApplicationCall, agent: Agent) {
        if (rateLimitLogs) return reply(call, HttpStatusCode.TooManyRequests, message("Too Many Attempts."))
        val b = body(call)
        synchronized(lock) { logList += JsonObject(b + ("agent" to JsonPrimitive(agent.uuid))) }
        reply(call, HttpStatusCode.Created, buildJsonObject { put("ok", true) })
    }

    private suspend fun discovered(call: ApplicationCall, agent: Agent) {
        val items = (body(call)["items"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?: return reply(call, HttpStatusCode.UnprocessableEntity, message("items is required"))
        synchronized(lock) { items.forEach { discoveredList += JsonObject(it + ("agent" to JsonPrimitive(agent.uuid))) } }
        reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", true); put("count", items.size) })
    }

    private suspend fun latestVersion(call: ApplicationCall) {
        val r = synchronized(lock) { release }
            ?: return reply(call, HttpStatusCode.OK, buildJsonObject { put("ok", false); put("message", "No release.") })
        reply(call, HttpStatusCode.OK, buildJsonObject {
            put("ok", true); put("version", r.version); put("download_url", "$baseUrl/downloads/${r.apk.name}")
            put("sha256", r.sha256); put("mandatory", r.mandatory); put("release_notes", r.notes)
        })
    }

    private suspend fun download(call: ApplicationCall) {
        val r = synchronized(lock) { release }
        if (r == null || call.parameters["name"] != r.apk.name) {
            return reply(call, HttpStatusCode.NotFound, message("Not found."))
        }
        call.respondBytes(r.apk.readBytes(), ContentType.parse("application/vnd.android.package-archive"))
    }

    // ---- helpers ----

    /** Runs [block] for the agent whose token the call bears; 401 otherwise. */
    private suspend fun withAgent(call: ApplicationCall, block: suspend (Agent) -> Unit) {
        val agent = synchronized(lock) { bearer(call)?.let { agents[it] } }
            ?: return reply(call, HttpStatusCode.Unauthorized, message("Unauthenticated."))
        block(agent)
    }

    private fun bearer(call: ApplicationCall): String? =
        call.request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ") }?.substring(7)

    /** Where a printer physically is: the same key means the same printer. */
    private fun addressKey(p: JsonObject): String = when (p["connection"].str()?.lowercase()) {
        "usb" -> "usb:${p["usb_vid"].str()}:${p["usb_pid"].str()}"
        "bluetooth" -> "bt:${p["mac"].str()?.uppercase()}"
        "sunmi_builtin" -> "builtin"
        else -> "lan:${p["ip_address"].str()}:${p["port"].str() ?: "9100"}"
    }

    private fun token(): String = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private suspend fun body(call: ApplicationCall): JsonObject =
        runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private suspend fun reply(call: ApplicationCall, status: HttpStatusCode, body: JsonElement) =
        call.respondText(body.toString(), ContentType.Application.Json, status)

    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    private fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
}

/** Runs the stand-in alone: `[port]`; prints its URL, bootstrap key and one pairing code, then serves. */
fun main(args: Array<String>) {
    val backend = BackendStandIn(port = args.firstOrNull()?.toIntOrNull() ?: 0).start()
    println("BACKEND_URL=${backend.baseUrl}")
    println("BOOTSTRAP_KEY=${backend.bootstrapKey}")
    println("PAIRING_CODE=${backend.issuePairingCode()}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    Thread.currentThread().join()
}
