/*
 * Suspends until the relay queue emits a done event matching the job id, then stops collecting.
 */
package com.garmenix.printer.agent.queue

import kotlinx.coroutines.flow.first

suspend fun NativeRelay.jobDoneFirst(id: String): JobDoneEvent =
    queue.jobDoneFlow.first { it.jobId == id }
