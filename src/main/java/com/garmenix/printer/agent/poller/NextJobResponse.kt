/*
 * Decoded reply to a next-job poll; `data` and `nextPollMs` fall back to null when the JSON omits
 * them.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NextJobResponse(
    val success: Boolean,
    val data: NextJobPayload? = null,
    @SerialName("next_poll_ms") val nextPollMs: Long? = null,
)
