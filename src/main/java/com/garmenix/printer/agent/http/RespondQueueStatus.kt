/*
 * Replies to a Ktor call with a JSON object of queue depth and printer count, both read from the
 * server each time the route runs.
 */
package com.garmenix.printer.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondQueueStatus(server: HttpServer) =
    call.respond(
        buildJsonObject {
            put("queue_depth", server.queue.depthAccurate())
            // Only the size of the getStatus result is sent, not the statuses themselves.
            put("printers", server.printerManager.getStatus().size)
        },
    )
