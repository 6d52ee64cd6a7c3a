package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Heartbeat body: the agent version, its queue depth (total and per lane) and its printers. */
@Serializable
data class HeartbeatRequest(
    val version: String,
    @SerialName("queue_depth") val queueDepth: Int,
    val lanes: Map<String, Int>,
    val printers: List<HeartbeatPrinter>,
)
