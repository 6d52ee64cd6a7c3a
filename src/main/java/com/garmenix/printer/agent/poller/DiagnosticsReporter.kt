package com.garmenix.printer.agent.poller

/**
 * Reports failure context.
 *
 * @param reason    Short human-readable reason.
 * @param jobId     Job id, null if unknown.
 * @param printerId Printer id, null if unknown.
 * @param elapsedMs Elapsed time in milliseconds.
 */
interface DiagnosticsReporter {
    /**
     * elapsedMs is non-null here, though DiagnosticsPayload allows it to be null.
     */
    fun report(reason: String, jobId: String?, printerId: String?, elapsedMs: Long)
}
