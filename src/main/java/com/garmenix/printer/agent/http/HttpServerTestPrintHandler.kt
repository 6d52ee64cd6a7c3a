/*
 * Answers a test-print HTTP call in three gated steps. First the Authorization header must pass
 * HttpServer.checkAuth, then the printerId route parameter must be non-blank, and only then is the
 * server's printer manager called with that id, the string "test" and a small JSON payload. Each
 * failed step sets its own status (401, 400 or 500), responds with an error map and ends the call.
 */
package com.garmenix.printer.agent.http

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Handler for a test print request.
 *
 * Authenticates the request, resolves the `printerId` parameter, then delegates
 * into [PrinterManager.print] with a synthetic test payload.
 */
internal class HttpServerTestPrintHandler(private val server: HttpServer) {
    suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        val authorization = call.request.headers[HttpHeaders.Authorization]
        if (!server.checkAuth(authorization)) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(mapOf("error" to "Unauthorized"))
            return
        }

        val printerId = call.parameters["printerId"]
        // isNullOrBlank also rejects an empty or whitespace-only id such as "  ", so such a value
        // never reaches print.
        if (printerId.isNullOrBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "Missing printerId"))
            return
        }

        // Synthetic test payload, tagged with where the print came from.
        val payload = buildJsonObject {
            put("source", "android-test-print")
        }

        // An exception thrown by print is caught and logged here. The client then gets its
        // message, or the exception's simple class name when the message is null.
        runCatching {
            server.printerManager.print(printerId, "test", payload)
        }.onSuccess {
            call.respond(mapOf("status" to "ok", "printer_id" to printerId))
        }.onFailure { e ->
            Timber.w(e, "[HttpServer] test print failed for $printerId")
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(mapOf("error" to (e.message ?: e.javaClass.simpleName)))
        }
    }
}
