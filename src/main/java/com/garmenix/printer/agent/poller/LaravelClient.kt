package com.garmenix.printer.agent.poller

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

/**
 * Only 2xx counts as success here, so a 304 does not.
 */
private fun HttpStatusCode.isSuccess(): Boolean = value in 200..299

/**
 * Defensive body extractor: reads the body as a String and returns an empty
 * string if that fails.
 */
private suspend fun io.ktor.client.statement.HttpResponse.bodyAsTextSafe(): String = try {
    // Callers cannot tell a failed read from an empty body.
    body<String>()
} catch (_: Throwable) {
    ""
}
