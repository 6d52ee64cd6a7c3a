package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One printer's liveness and breaker state as sent in a heartbeat. */
@Serializable
data class HeartbeatPrinter(
    val uuid: String?,
    @SerialName("agent_id") val agentId: String,
    val status: String,
    @SerialName("last_seen") val lastSeen: String?,
    val breaker: String,
    @SerialName("last_error") val lastError: String?,
)
