/*
 * Answers an HTTP call by checking its Authorization header through the shared HttpServer and,
 * only when that check passes, emptying the server's queue and replying with the count that
 * clearAll returns.
 */
package com.garmenix.printer.agent.http

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

/**
 * Handler that clears the [PrintQueue]. Returns
 * `{ status: "ok", cleared: <count> }`.
 */
internal class HttpServerClearQueueHandler(private val server: HttpServer) {
    suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        val authorization = call.request.headers[HttpHeaders.Authorization]
        if (!server.checkAuth(authorization)) {
            // The status is set before respond so the error map is sent with 401 rather than the
            // default success status.
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(mapOf("error" to "Unauthorized"))
            return
        }

        val cleared = server.queue.clearAll()
        call.respond(mapOf("status" to "ok", "cleared" to cleared))
    }
}
