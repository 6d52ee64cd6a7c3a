/*
 * Registers the agent's HTTP endpoints on a Ktor Routing, passing the shared HttpServer to the
 * handler factories that serve most routes. The three inline DELETE routes first check the
 * Authorization header with server.checkAuth and answer 401 with an error map when it fails,
 * before any state is touched. Past that check they reach the server's database DAOs, printer
 * manager and queue, and reply with a status map.
 */
package com.garmenix.printer.agent.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import timber.log.Timber

/**
 * As a (Routing) -> Unit, an instance can be passed wherever a routing configuration lambda is
 * expected.
 */
class HttpServerRoutes(
    private val server: HttpServer
) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        with(routing) {
            get("/health", healthHandler())
            get("/status", statusHandler(server))
            get("/identity", identityHandler(server))
            post("/print", printHandler(server))
            post("/test-print/{printerId}", testPrintHandler(server))
            delete("/queue", clearQueueHandler(server))
            delete("/idempotency") {
                if (!server.checkAuth(call.request.headers["Authorization"])) {
                    call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
                    return@delete
                }
                // A missing scope defaults to transient, and any unrecognised value such as
                // ?scope=foo also falls through to clearTransient, while foo is still echoed back
                // as the scope.
                val scope = call.request.queryParameters["scope"] ?: "transient"
                val deleted = when (scope) {
                    "financial" -> server.db.idempotencyDao().clearFinancial()
                    "all" -> server.db.idempotencyDao().clearAll()
                    else -> server.db.idempotencyDao().clearTransient()
                }
                call.respond(mapOf("status" to "ok", "scope" to scope, "cleared" to deleted))
            }
            delete("/printers/cache") {
                if (!server.checkAuth(call.request.headers["Authorization"])) {
                    call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
                    return@delete
                }
                // The cache is emptied before restoreFromCache runs, so that call reads an
                // already-cleared cache; if the resync callback fails, the failure is only logged
                // and the route still answers ok.
                server.db.printerCacheDao().clearAll()
                server.printerManager.restoreFromCache()
                runCatching { server.onPrintersCacheCleared() }
                    .onFailure { Timber.w("[HttpServer] resync after clear failed: ${it.message}") }
                Timber.i("[HttpServer] printer cache cleared + resync triggered via API")
                call.respond(mapOf("status" to "ok"))
            }

            // DELETE /dead-letter: clears the print queue's dead-letter jobs.
            delete("/dead-letter") {
                if (!server.checkAuth(call.request.headers["Authorization"])) {
                    call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
                    return@delete
                }
                val cleared = server.queue.clearDeadLetter()
                call.respond(mapOf("status" to "ok", "cleared" to cleared))
            }
        }
    }
}
