/*
 * Runs one coroutine loop that builds a heartbeat from the queue and the printer manager, posts
 * it, and starts a printer resync when the reply asks. A failing beat, including one thrown by
 * resync, is logged, and the loop goes on after the usual pause.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.queue.PrintQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Sends a heartbeat every [INTERVAL_MS] (the first right at start) with the agent [version],
 * the queue depth per lane and each printer's state, and runs [resync] when the backend's
 * reply asks for it.
 */
class Heartbeater(
    private val client: LaravelClient,
    private val queue: PrintQueue,
    private val printerManager: PrinterManager,
    private val config: ConfigStore,
    private val scope: CoroutineScope,
    private val resync: suspend () -> Unit,
    private val version: String,
) {

    private var job: Job? = null

    fun start() {
        stop()
        job = scope.launch {
            while (isActive) {
                // delay follows each beat, so a slow beat or resync pushes the next one later; the
                // 30 s is counted from the end of a beat.
                runCatching { beat() }.onFailure { Timber.w("[Heartbeat] failed: ${it.message}") }
                delay(INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
    }

    private suspend fun beat() {
        // Without a backend host there is nobody to tell.
        if (!config.isConfigured) return
        val body = HeartbeatRequest(
            version = version,
            queueDepth = queue.depthAccurate(),
            lanes = queue.laneDepths(),
            printers = printerManager.heartbeatPayload(),
        )
        // A null reply ends this beat with no resync check; the next beat asks again.
        val reply = client.heartbeat(body) ?: return
        if (reply.resync) {
            Timber.i("[Heartbeat] backend asks for a resync")
            resync()
        }
    }

    companion object {
        const val INTERVAL_MS = 30_000L
    }
}
