/*
 * Screens print jobs handed over natively before they reach PrintQueue. submit runs its steps in a
 * fixed order: printer ownership, then the pending-duplicate probe, then tracking through
 * onPicked, then the queue's own enqueue. Each refusal is reported through the constructor's
 * callbacks. The relay keeps no state of its own: ownership, duplicates and tracking all live in
 * the functions it is given.
 */
package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.poller.NextJobPayload
import timber.log.Timber

/**
 * Takes print jobs the POS page hands over natively (ZunNative.print through the GarmeNixAndroid
 * bridge): checks that this agent owns the printer and that the job is new, then enqueues it. The
 * caller awaits the job's [JobDoneEvent] through [jobDoneFirst].
 */
class NativeRelay(
    val queue: PrintQueue,
    private val isDuplicate: suspend (String) -> Boolean,
    private val onPicked: (String) -> Unit,
    private val onDuplicate: (String, String) -> Unit,
    private val ownsPrinter: (NextJobPayload) -> Boolean,
) {
    /**
     * Returns null when the printer is not this agent's, so nothing was enqueued; otherwise the
     * queue's answer. A job already waiting here, or refused by the queue as a duplicate, is
     * reported through onDuplicate.
     */
    suspend fun submit(payload: NextJobPayload): EnqueueResult? {
        // A foreign printer returns before any callback runs, so nothing is tracked and nothing is
        // reported as a duplicate.
        if (!ownsPrinter(payload)) {
            Timber.w("[Relay] ${payload.id} → ${payload.printerId} ไม่ใช่เครื่องพิมพ์ของ agent นี้")
            return null
        }
        // This check runs before onPicked, so a job already waiting is never tracked a second
        // time. Its reason is always the fixed "pending".
        if (isDuplicate(payload.id)) {
            onDuplicate(payload.id, "pending")
            return EnqueueResult.Duplicate("pending")
        }
        // Tracked before enqueue, so the done event of a fast job is not missed by the ACK path.
        onPicked(payload.id)
        val result = queue.enqueue(payload)
        // When the queue refuses the job here, the job was already tracked through onPicked. The
        // queue's own reason is passed on unchanged.
        if (result is EnqueueResult.Duplicate) onDuplicate(payload.id, result.reason)
        return result
    }
}
