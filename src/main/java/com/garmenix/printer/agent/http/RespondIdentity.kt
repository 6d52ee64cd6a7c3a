/*
 * Replies to a Ktor call with a JSON object of four fields read from server.identity each time the
 * route runs; it keeps no state of its own.
 */
package com.garmenix.printer.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondIdentity(server: HttpServer) =
    call.respond(
        buildJsonObject {
            put("uuid", server.identity.uuid)
            put("name", server.identity.name)
            // The platform value is sent under the key os, so clients must read it by that name.
            put("os", server.identity.platform)
            put("approved", server.identity.approved)
        },
    )
