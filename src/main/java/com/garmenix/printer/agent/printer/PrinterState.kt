package com.garmenix.printer.agent.printer

/** Liveness and circuit-breaker state of a printer. */
data class PrinterState(
    val agentId: String,
    val uuid: String?,
    val status: String = "unknown",
    val lastSeen: String? = null,
    val lastError: String? = null,
    // Circuit-breaker state.
    val breaker: String = "closed",
    val consecutiveFails: Int = 0,
    val breakerOpenedAt: Long = 0L,
)
