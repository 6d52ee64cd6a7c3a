package com.garmenix.printer.agent.poller

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.data.identity.IdentityStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Only 2xx counts as success here, so a 304 does not.
 */
private fun HttpStatusCode.isSuccess(): Boolean = value in 200..299

/**
 * Defensive body extractor: reads the body as a String and returns an empty
 * string if that fails.
 */
private suspend fun HttpResponse.bodyAsTextSafe(): String = try {
    // Callers cannot tell a failed read from an empty body.
    body<String>()
} catch (_: Throwable) {
    ""
}

/**
 * Client of the store's Laravel backend (base [ConfigStore.laravelHost], timeout
 * [ConfigStore.timeoutMs]): registration with the bootstrap key or a pairing code, the
 * agent's printers, job polling and ACKs, heartbeats, diagnostics, discovered devices and
 * the latest app version. Every call carries `Authorization: Bearer` with the agent's token,
 * or the bootstrap key while it has none.
 */
class LaravelClient(
    private val identity: IdentityStore,
    private val config: ConfigStore,
) {

    /** Outcome of a printer create/update: HTTP [status] (-1 when no reply), raw [body], backend [error]. */
    data class PrinterResult(val ok: Boolean, val status: Int, val body: String?, val error: String?)

    /** Idle poll interval the backend last suggested (`next_poll_ms`); null until it sends one. */
    @Volatile
    var suggestedIdlePollMs: Long? = null
        private set

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
    }

    private val http = HttpClient(CIO) {
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout)
    }

    /**
     * Registers this agent with the bootstrap key unless it already holds a token, and adopts
     * the uuid and token the backend assigns. Failures are logged, never thrown.
     */
    suspend fun ensureRegistered(ip: String?, port: Int, version: String) {
        if (identity.hasToken) return
        runCatching {
            val resp = http.post(url("/api/agent/register")) {
                agent()
                jsonBody(RegisterRequest(identity.uuid, identity.name, version, identity.platform, ip, port))
            }
            val text = resp.bodyAsTextSafe()
            check(resp.status.isSuccess()) { "HTTP ${resp.status.value}: ${errorOf(text)}" }
            val r = json.decodeFromString(RegisterResponse.serializer(), text)
            identity.adoptIdentity(r.uuid, r.apiToken, r.isApproved, null)
            Timber.i("[Laravel] registered as ${r.uuid} (approved=${r.isApproved}) ${r.message ?: ""}")
        }.onFailure { Timber.w("[Laravel] register failed: ${it.message}") }
    }

    /**
     * Claims a pairing [code]: adopts the uuid, token and name the backend assigns and switches
     * to the server URL it names. Fails with the backend's reason when the code is refused.
     */
    suspend fun claim(code: String): Result<ClaimResponse> = runCatching {
        val resp = http.post(url("/api/agent/claim")) {
            agent()
            jsonBody(buildJsonObject {
                put("code", code.trim())
                put("uuid", identity.uuid)
                put("name", identity.name)
                put("os_platform", identity.platform)
            })
        }
        val text = resp.bodyAsTextSafe()
        check(resp.status.isSuccess()) { "HTTP ${resp.status.value}: ${errorOf(text)}" }
        val r = json.decodeFromString(ClaimResponse.serializer(), text)
        check(r.ok) { errorOf(text) ?: "claim refused" }
        identity.adoptIdentity(r.uuid, r.apiToken, r.isApproved, r.agentName)
        if (r.serverUrl.isNotBlank()) config.laravelHost = r.serverUrl
        Timber.i("[Laravel] pairing code claimed → ${r.uuid} (approved=${r.isApproved})")
        r
    }.onFailure { Timber.w("[Laravel] claim failed: ${it.message}") }

    /** The agent's printers with the agent config and list revision; null on any failure. */
    suspend fun fetchMyPrinters(): MyPrintersResponse? = runCatching {
        val resp = http.get(url("/api/agent/printers")) { agent() }
        val text = resp.bodyAsTextSafe()
        check(resp.status.isSuccess()) { "HTTP ${resp.status.value}: ${errorOf(text)}" }
        json.decodeFromString(MyPrintersResponse.serializer(), text)
    }.onFailure { Timber.w("[Laravel] fetch printers failed: ${it.message}") }.getOrNull()

    /** Creates a printer from a registration payload (name, type=role, connection, address...). */
    suspend fun createPrinter(payload: Map<String, Any?>): PrinterResult =
        printerCall { http.post(url("/api/agent/printers")) { agent(); jsonBody(payload.toJson()) } }

    /** Changes the given fields (e.g. name, type) of the printer [uuid]. */
    suspend fun updatePrinter(uuid: String, payload: Map<String, Any?>): PrinterResult =
        printerCall { http.patch(url("/api/agent/printers/$uuid")) { agent(); jsonBody(payload.toJson()) } }

    /** Deletes the printer [uuid]; true when the backend confirms. */
    suspend fun deletePrinter(uuid: String): Boolean = runCatching {
        http.delete(url("/api/agent/printers/$uuid")) { agent() }.status.isSuccess()
    }.onFailure { Timber.w("[Laravel] delete printer failed: ${it.message}") }.getOrDefault(false)

    /**
     * The next job for this agent, or null when there is none. Records the backend's
     * `next_poll_ms` hint. Throws when the backend can't be reached or answers an error.
     */
    suspend fun nextJob(): NextJobPayload? {
        val resp = http.get(url("/api/agent/jobs/next")) { agent() }
        val text = resp.bodyAsTextSafe()
        check(resp.status.isSuccess()) { "HTTP ${resp.status.value}: ${errorOf(text)}" }
        if (resp.status == HttpStatusCode.NoContent || text.isBlank()) return null
        val r = json.decodeFromString(NextJobResponse.serializer(), text)
        r.nextPollMs?.let { suggestedIdlePollMs = it }
        return r.data
    }

    /** Reports a job's outcome; returns the HTTP status (-1 when the backend can't be reached). */
    suspend fun ack(jobId: String, success: Boolean, error: String?): Int = runCatching {
        http.post(url("/api/agent/jobs/$jobId/ack")) {
            agent()
            jsonBody(buildJsonObject {
                put("success", success)
                put("error", error)
            })
        }.status.value
    }.onFailure { Timber.w("[Laravel] ack $jobId failed: ${it.message}") }.getOrDefault(-1)

    /** Sends one heartbeat; the reply may ask for a printer resync. Null on failure. */
    suspend fun heartbeat(body: HeartbeatRequest): HeartbeatResponse? = runCatching {
        val resp = http.post(url("/api/agent/heartbeat")) { agent(); jsonBody(body) }
        val text = resp.bodyAsTextSafe()
        check(resp.status.isSuccess()) { "HTTP ${resp.status.value}: ${errorOf(text)}" }
        json.decodeFromString(HeartbeatResponse.serializer(), text)
    }.onFailure { Timber.w("[Laravel] heartbeat failed: ${it.message}") }.getOrNull()

    /** Uploads one diagnostics report; returns the HTTP status (429 when rate-limited). */
    suspend fun uploadLogs(payload: DiagnosticsPayload): Int =
        http.post(url("/api/agent/logs")) {
            agent()
            jsonBody(buildJsonObject {
                put("reason", payload.reason)
                put("job_id", payload.jobId)
                put("printer_id", payload.printerId)
                put("elapsed_ms", payload.elapsedMs)
                put("app_version", payload.appVersion)
                put("log", payload.lines)
            })
        }.status.value

    /** Reports devices found by a scan; true when the backend accepts them. */
    suspend fun pushDiscovered(items: List<DiscoveredItem>): Boolean = runCatching {
        http.post(url("/api/agent/discovered")) {
            agent()
            jsonBody(DiscoveredUpload(items))
        }.status.isSuccess()
    }.onFailure { Timber.w("[Laravel] push discovered failed: ${it.message}") }.getOrDefault(false)

    /** The latest build offered for [platform]/[appType], given this app's [version]; null on failure. */
    suspend fun latestVersion(platform: String, version: String, appType: String): LatestVersionResponse? =
        runCatching {
            val resp = http.get(url("/api/agent/latest-version")) {
                agent()
                parameter("platform", platform)
                parameter("version", version)
                parameter("app_type", appType)
            }
            val text = resp.bodyAsTextSafe()
            check(resp.status.isSuccess()) { "HTTP ${resp.status.value}: ${errorOf(text)}" }
            json.decodeFromString(LatestVersionResponse.serializer(), text)
        }.onFailure { Timber.w("[Laravel] latest version failed: ${it.message}") }.getOrNull()

    private fun url(path: String) = config.laravelHost.trimEnd('/') + path

    /** Auth header, JSON accept and the configured timeout for one call. */
    private fun HttpRequestBuilder.agent() {
        header(HttpHeaders.Authorization, "Bearer ${identity.token ?: config.bootstrapKey}")
        accept(ContentType.Application.Json)
        timeout { requestTimeoutMillis = config.timeoutMs }
    }

    private inline fun <reified T> HttpRequestBuilder.jsonBody(body: T) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    private suspend fun printerCall(call: suspend () -> HttpResponse): PrinterResult = try {
        val resp = call()
        val text = resp.bodyAsTextSafe()
        val ok = resp.status.isSuccess()
        PrinterResult(ok, resp.status.value, text, if (ok) null else errorOf(text) ?: "HTTP ${resp.status.value}")
    } catch (e: Exception) {
        Timber.w("[Laravel] printer call failed: ${e.message}")
        PrinterResult(false, -1, null, e.message ?: e.javaClass.simpleName)
    }

    /** The backend's `message` (or `error`) from a JSON error body. */
    private fun errorOf(text: String): String? = runCatching {
        val o = json.parseToJsonElement(text).jsonObject
        (o["message"] as? JsonPrimitive)?.content ?: (o["error"] as? JsonPrimitive)?.content
    }.getOrNull()

    private fun Map<String, Any?>.toJson(): JsonObject = JsonObject(mapValues { (_, v) ->
        when (v) {
            null -> JsonNull
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })
}

/** Body of the discovered-devices report. */
@Serializable
private class DiscoveredUpload(val items: List<DiscoveredItem>)
