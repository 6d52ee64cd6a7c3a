package com.garmenix.printer.agent.poller

import kotlinx.serialization.Serializable

/** Heartbeat reply; [resync] asks the agent to pull its printers again. */
@Serializable
data class HeartbeatResponse(
    val resync: Boolean = false,
)
