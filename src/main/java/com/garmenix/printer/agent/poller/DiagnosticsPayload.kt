package com.garmenix.printer.agent.poller

/**
 * Diagnostics context: a reason and the formatted log lines, plus optional
 * job, printer, timing and version details.
 */
data class DiagnosticsPayload(
    val reason: String,
    val jobId: String?,
    val printerId: String?,
    val elapsedMs: Long?,
    val appVersion: String?,
    val lines: String,
)
