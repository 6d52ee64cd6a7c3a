/*
 * Suspends until the given deferred completes, returning its job-done event or rethrowing its
 * failure.
 */
package com.garmenix.printer.agent.queue

import kotlinx.coroutines.Deferred

suspend fun awaitDone(done: Deferred<JobDoneEvent>): JobDoneEvent =
    done.await()
