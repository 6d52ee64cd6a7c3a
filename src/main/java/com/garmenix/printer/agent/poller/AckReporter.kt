/*
 * Keeps backend ACKs in a FIFO guarded by its own lock. report tries once right away and queues an
 * ACK that can be retried; the loop begun by start flushes the queue in order every five seconds.
 * Because flush stops at the first failure, queued ACKs never overtake each other, but a fresh
 * report may go out before older queued ones.
 */
package com.garmenix.printer.agent.poller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Sends job ACKs to the backend. An ACK the backend could not take (no reply or a 5xx)
 * is kept and sent again every [RETRY_MS] while started; one the backend answered with a
 * 4xx is dropped, since sending it again would get the same answer.
 */
class AckReporter(
    private val client: LaravelClient,
    private val scope: CoroutineScope,
) {

    /** How many ACKs wait for a retry. */
    data class Snapshot(val pending: Int)

    private data class Ack(val jobId: String, val success: Boolean, val errorMessage: String?)

    private val pending = ArrayDeque<Ack>()
    private var retryJob: Job? = null

    fun start() {
        stop()
        retryJob = scope.launch {
            while (isActive) {
                delay(RETRY_MS)
                flush()
            }
        }
    }

    fun stop() {
        retryJob?.cancel(); retryJob = null
    }

    /** ACK one job now; on a failed send it is queued for retry. */
    suspend fun report(jobId: String, success: Boolean, errorMessage: String?) {
        val ack = Ack(jobId, success, errorMessage)
        // The send runs outside the lock; only the deque access is synchronized.
        if (!send(ack)) synchronized(pending) { pending.addLast(ack) }
    }

    fun snapshot(): Snapshot = Snapshot(pending = synchronized(pending) { pending.size })

    /** Retries the queued ACKs in order; stops at the first one that still can't be sent. */
    private suspend fun flush() {
        while (true) {
            // Peeks rather than polls, so the ACK stays at the head while it is sent and stays
            // there if the send fails; remove(ack) drops the first equal entry.
            val ack = synchronized(pending) { pending.firstOrNull() } ?: return
            if (!send(ack)) return
            synchronized(pending) { pending.remove(ack) }
        }
    }

    /** True when the ACK is done with: accepted, or refused for good (4xx). */
    private suspend fun send(ack: Ack): Boolean {
        // Any status outside 2xx and 4xx counts as retryable, whatever value client.ack returns
        // when there is no reply.
        val status = client.ack(ack.jobId, ack.success, ack.errorMessage)
        return when (status) {
            in 200..299 -> true
            in 400..499 -> {
                Timber.w("[Ack] ${ack.jobId} refused (HTTP $status) — dropped")
                true
            }
            else -> {
                Timber.w("[Ack] ${ack.jobId} not delivered (HTTP $status) — will retry")
                false
            }
        }
    }

    companion object {
        private const val RETRY_MS = 5_000L
    }
}
