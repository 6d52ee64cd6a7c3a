package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.printer.CircuitOpenException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

/**
 * Long-lived consumer. Pulls jobs from [channel] one at a time and reports a [JobDoneEvent]
 * for each, so jobs waiting on an ack can be resolved.
 */
internal suspend fun CoroutineScope.runPrintWorker(
    queue: PrintQueue,
    channel: Channel<PendingJobEntity>,
) {
    for (entity in channel) {
        // Stops before taking another job once the scope is cancelled.
        if (!isActive) break
        try {
            processPrintJob(queue, entity)
        } catch (e: Throwable) {
            recordJobFailure(queue, entity, e)
        }
    }
}

/** Runs one job to completion and records the outcome (success or failure + instrumentation). */
private suspend fun CoroutineScope.processPrintJob(queue: PrintQueue, entity: PendingJobEntity) {
    // Unparseable or non-object dataJson becomes an empty object instead of failing the job.
    val dataObject = runCatching { queue.json.parseToJsonElement(entity.dataJson) as? JsonObject }
        .getOrNull() ?: JsonObject(emptyMap())
    val startMs = System.currentTimeMillis()
    var failureReason: String? = null
    var breakerOpen = false
    var rasterFallback: Exception? = null
    var usedRasterFallback = false
    try {
        withTimeout(PrintQueue.PRINT_TIMEOUT_MS) {
            usedRasterFallback = executePrintJobWithFallback(
                queue, entity, dataObject,
                onRasterFallback = { rasterFallback = it },
            )
        }
    } catch (e: CircuitOpenException) {
        failureReason = "breaker open: ${e.message}"; breakerOpen = true
    } catch (e: CancellationException) {
        // withTimeout signals expiry as a CancellationException, so an active scope means the 210
        // s limit was hit and the job is failed; if the scope itself was cancelled, the exception
        // is rethrown.
        if (!isActive) throw e
        failureReason = e.describeForAck()
    } catch (e: Exception) {
        failureReason = e.describeForAck()
    }
    val durationMs = System.currentTimeMillis() - startMs
    // Instrumentation: flag soft-signal + slow jobs. Breaker refusals don't alert.
    when {
        // Only the first matching branch reports, so each job produces at most one diagnostic. A
        // failure outranks a raster fallback, which outranks slowness.
        failureReason != null && !breakerOpen ->
            runCatching { queue.diagnostics?.report("failed", entity.id, entity.printerId, durationMs) }
        rasterFallback != null ->
            runCatching { queue.diagnostics?.report("raster_fallback", entity.id, entity.printerId, durationMs) }
        durationMs > PrintQueue.SLOW_JOB_MS ->
            runCatching { queue.diagnostics?.report("slow", entity.id, entity.printerId, durationMs) }
    }
    val succeeded = failureReason == null
    // The pending row is removed for both outcomes, so a job is never retried from here.
    queue.db.pendingJobDao().delete(entity.id)
    queue.journal?.clear(entity.id)
    // A failed job releases its idempotency claim unless the fallback path was taken.
    val forgetClaim = !succeeded && !usedRasterFallback
    if (!succeeded) {
        queue.db.deadLetterDao().insert(
            DeadLetterEntity(
                id = entity.id,
                printerId = entity.printerId,
                type = entity.type,
                dataJson = entity.dataJson,
                error = failureReason ?: "unknown",
                failedAt = System.currentTimeMillis(),
            )
        )
    }
    // Jobs without an idempotency key have no claim to release.
    if (forgetClaim && entity.idempotencyKey != null) {
        runCatching { queue.db.idempotencyDao().delete(entity.idempotencyKey) }
    }
    queue._events.emit(JobDoneEvent(entity.id, succeeded, failureReason, forgetClaim))
}

/**
 * Records a job whose processing threw: remove the job from persistence, clear the write-ahead
 * journal, move it to the dead-letter log, and emit a failure [JobDoneEvent] so any waiting
 * client is unblocked.
 */
private suspend fun CoroutineScope.recordJobFailure(
    queue: PrintQueue,
    entity: PendingJobEntity,
    e: Throwable,
) {
    val reason = e.describeForAck()
    // Persistence errors are swallowed here so the failure event below is still emitted and no
    // waiting client blocks.
    runCatching {
        queue.db.pendingJobDao().delete(entity.id)
        queue.journal?.clear(entity.id)
        queue.db.deadLetterDao().insert(
            DeadLetterEntity(
                id = entity.id, printerId = entity.printerId, type = entity.type,
                dataJson = entity.dataJson, error = reason, failedAt = System.currentTimeMillis(),
            )
        )
    }
    queue._events.emit(JobDoneEvent(entity.id, false, reason))
}

/**
 * Prints one job through [PrinterManager.print] with the configured retries, the queue's not-sent
 * window and raster fallback. The id is journaled as each attempt starts sending and cleared when
 * that attempt surely never reached the printer, so a kill while bytes may be going out leaves it
 * in the journal and bootstrap moves it to dead letter instead of printing again, while a kill in
 * the not-sent backoff resumes it. Returns true when the raster path failed and the job went out
 * on the native path.
 */
private suspend fun executePrintJobWithFallback(
    queue: PrintQueue,
    entity: PendingJobEntity,
    data: JsonObject,
    onRasterFallback: (Exception) -> Unit,
): Boolean {
    var fellBack = false
    queue.printerManager.print(
        entity.printerId, entity.type, data,
        maxAttempts = queue.config.retryCount,
        retryBaseDelayMs = queue.config.retryDelayMs,
        onSending = { queue.journal?.mark(entity.id) },
        onNotSent = { queue.journal?.clear(entity.id) },
        notSentRetryWindowMs = queue.notSentRetryWindowMs,
        onRasterFallback = { reason ->
            fellBack = true
            onRasterFallback(IllegalStateException("raster fallback: $reason"))
        },
    )
    return fellBack
}
