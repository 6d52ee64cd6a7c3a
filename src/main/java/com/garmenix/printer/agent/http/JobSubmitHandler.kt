/*
 * Turns an authenticated JSON request into a queued print job and answers with a JSON status map.
 * The request passes through token check, body parsing, field validation and payload assembly
 * before it reaches the server's queue. The handler shares the server's identity token, queue, set
 * of direct job ids and ack reporter, so direct jobs are tracked there after enqueueing.
 */
package com.garmenix.printer.agent.http

import com.garmenix.printer.agent.escpos.string
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.queue.EnqueueResult
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handler for direct job submission, extracted from [HttpServer]. Validates the
 * submitted JSON, enqueues a NextJobPayload, and (if the caller authenticated
 * with the agent identity's token) records the job as a "direct" job.
 */
internal class JobSubmitHandler(private val server: HttpServer) {

    /**
     * The auth check runs before the body is read, so a rejected caller gets 401 without its JSON
     * being parsed.
     */
    suspend operator fun invoke(ctx: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = ctx.call
        val auth = call.request.headers[HttpHeaders.Authorization]
        if (!server.checkAuth(auth)) {
            respond(call, HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
            return
        }
        val body = try {
            call.receive<JsonObject>()
        } catch (e: Throwable) {
            respond(call, HttpStatusCode.BadRequest, mapOf("error" to "Bad JSON"))
            return
        }

        // A missing id gets a random UUID, so the caller learns it only from "job_id" in the
        // response.
        val id = body.string("id")
            ?: UUID.randomUUID().toString()
        val type = body.string("type")
        val printerId = body.string("printer_id")
        if (type == null || printerId == null) {
            respond(call, HttpStatusCode.BadRequest, mapOf("error" to "Missing required fields: type, printer_id"))
            return
        }

        // Strips the 7-character "Bearer " prefix, so "Bearer abc" gives "abc"; any other scheme
        // or no header gives null.
        val authToken = auth?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        // The null check keeps a missing identity token from matching a null authToken.
        val isDirect = server.identity.token != null && server.identity.token == authToken

        // A missing or non-object "data" becomes an empty object.
        val rawData = (body["data"] as? JsonObject) ?: JsonObject(emptyMap())
        val idempotencyKey = body.string("idempotency_key")
        // A top-level key is copied into data only when data has none of its own: key "k1" with
        // data {} gives {"idempotency_key":"k1"}, while a key already in data is kept.
        val data = if (idempotencyKey != null && rawData["idempotency_key"] == null) {
            buildJsonObject {
                for ((k, v) in rawData) put(k, v)
                put("idempotency_key", idempotencyKey)
            }
        } else {
            rawData
        }

        val payload = NextJobPayload(
            id = id,
            type = type,
            printerId = printerId,
            idempotencyKey = idempotencyKey,
            data = data,
        )
        when (val result = server.queue.enqueue(payload)) {
            EnqueueResult.Queued -> {
                // Only a newly queued job is recorded as direct.
                if (isDirect) server.directJobIds.add(id)
                // 202 Accepted: the job was queued, not yet printed.
                respond(call, HttpStatusCode.Accepted, mapOf("status" to "queued", "job_id" to id))
            }
            is EnqueueResult.Duplicate -> {
                // Direct submissions still get an ACK for the duplicate.
                if (isDirect) {
                    // The duplicate is acked as a success, with its reason carried in the message
                    // text.
                    server.ackReporter.report(id, success = true, errorMessage = "duplicate:${result.reason}")
                }
                respond(
                    call,
                    HttpStatusCode.Accepted,
                    mapOf("status" to "duplicate", "reason" to result.reason, "job_id" to id),
                )
            }
        }
    }

    private suspend fun respond(call: ApplicationCall, status: HttpStatusCode, body: Map<String, String>) {
        call.respond(status, body)
    }
}
