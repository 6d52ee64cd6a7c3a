/*
 * Accepts print jobs, rejects duplicates, stores each job as a pending row and sends it to an
 * unbounded channel per lane, which one worker coroutine drains. enqueue checks the idempotency
 * key over a 24-hour window, then the job id, before inserting and routing. bootstrap runs at
 * startup: it replays surviving rows and moves rows whose id is still in the journal to dead
 * letter. The lanes and workers maps are created lazily by routeToLane and torn down together by
 * clearAll.
 */
package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.poller.DiagnosticsReporter
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.printer.PrinterManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import timber.log.Timber

/**
 * PrintQueue — persistent queue with 1 coroutine worker per printer lane.
 *
 * Reliability model (ป้องกันบิลซ้ำ — silent kill / reboot mid-print):
 * - bootstrap intersect DB กับ [InFlightJournal]: งาน in-flight ข้าม reboot → ย้ายไป dead letter, ไม่ replay
 */
class PrintQueue(
    internal val db: AppDatabase,
    internal val config: ConfigStore,
    internal val printerManager: PrinterManager,
    parentScope: CoroutineScope,
    internal val journal: InFlightJournal? = null,
    internal val diagnostics: DiagnosticsReporter? = null,
    internal val notSentRetryWindowMs: Long = PrinterManager.NOT_SENT_RETRY_WINDOW_MS,
) {
    // PrintQueue ใช้ internal CoroutineScope ของตัวเองพร้อม SupervisorJob ใหม่
    // เพื่อให้ worker ของ lane หนึ่งล้มแล้วไม่กระทบ lane อื่น; the SupervisorJob is a child of the
    // parent's Job, so cancelling the owner (the service) also stops every lane.
    private val scope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + Dispatchers.Default
    )
    /**
     * Keyed by the lane key from printerManager, not the printer id, so printers sharing a key
     * share one channel and one worker.
     */
    private val lanes = ConcurrentHashMap<String, Channel<PendingJobEntity>>()
    /**
     * Holds the worker per lane key so clearAll can cancel each one and wait for it.
     */
    private val workers = ConcurrentHashMap<String, Job>()

    /**
     * With no replay, events emitted while nobody collects are lost; up to 64 can be buffered
     * ahead of a slow collector.
     */
    internal val _events = MutableSharedFlow<JobDoneEvent>(extraBufferCapacity = 64)
    val jobDoneFlow: SharedFlow<JobDoneEvent> = _events

    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun bootstrap(
        /** Called per resumed job id, before it is routed to its lane. */
        onResumed: (String) -> Unit = {},
    ): List<PendingJobEntity> {
        // With no journal, no row counts as interrupted and every stored job is resumed.
        val inFlight = journal?.ids()
            ?: emptySet()
        val interrupted = mutableListOf<PendingJobEntity>()
        // Rows are handled in the order all() returns them, which becomes the order each lane
        // receives them.
        db.pendingJobDao().all().forEach { job ->
            if (job.id in inFlight) {
                // งานนี้กำลังพิมพ์อยู่ตอนแอปดับ → ไม่ replay ทุกกรณี (กันบิลซ้ำ)
                db.pendingJobDao().delete(job.id)
                // The dead-letter row keeps the original printer, type and payload, with
                // INTERRUPTED_ERROR as its error.
                db.deadLetterDao().insert(
                    DeadLetterEntity(
                        job.id,
                        job.printerId,
                        job.type,
                        job.dataJson,
                        INTERRUPTED_ERROR,
                        System.currentTimeMillis(),
                    )
                )
                interrupted += job
                Timber.w(
                    "[Queue] ${job.id} (${job.type} → ${job.printerId}) ส่งค้างตอนแอปปิด — " +
                        "ไม่พิมพ์ซ้ำอัตโนมัติ"
                )
            } else {
                onResumed(job.id)
                routeToLane(job)
            }
        }
        // Cleared only after every row was dead-lettered or routed; resumed jobs are journaled
        // again when their worker starts sending them.
        journal?.clearAll()
        // Only interrupted jobs are returned; an empty list means nothing was in flight.
        return interrupted
    }

    /**
     * Counts pending rows in the database rather than reading channel sizes.
     */
    suspend fun depthAccurate(): Int = db.pendingJobDao().count()

    /**
     * Keyed by printerId as grouped by the DAO, not by the lane key used for the channels.
     */
    suspend fun laneDepths(): Map<String, Int> =
        db.pendingJobDao().laneCounts().associate { it.printerId to it.cnt }

    suspend fun enqueue(payload: NextJobPayload): EnqueueResult {
        // A string under idempotency_key inside data wins over the top-level field; a
        // non-primitive value there falls back to payload.idempotencyKey.
        val idemKey = (payload.data["idempotency_key"] as? JsonPrimitive)
            ?.content
            ?: payload.idempotencyKey
        // A null or empty key skips this check, leaving only the id check.
        if (!idemKey.isNullOrEmpty()) {
            // cutoff is now minus 86,400,000 ms; a key last stored 25 hours ago falls outside it,
            // so the job is accepted and the key's time is refreshed.
            val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
            if (db.idempotencyDao().exists(idemKey, cutoff)) {
                return EnqueueResult.Duplicate("idempotency_key")
            }
            db.idempotencyDao().upsert(
                IdempotencyEntity(idemKey, System.currentTimeMillis())
            )
        }

        // Rejects a job whose id already has a pending row.
        if (db.pendingJobDao().exists(payload.id)) {
            return EnqueueResult.Duplicate("id")
        }

        val entity = PendingJobEntity(
            id = payload.id,
            printerId = payload.printerId,
            type = payload.type,
            idempotencyKey = idemKey,
            dataJson = json.encodeToString(JsonObject.serializer(), payload.data),
            createdAt = System.currentTimeMillis(),
        )

        // Any exception from insert is reported as Duplicate("id") and the job is not routed.
        try {
            db.pendingJobDao().insert(entity)
        } catch (e: Exception) {
            return EnqueueResult.Duplicate("id")
        }

        // A job reaches a channel only after its row is stored, so bootstrap can replay it after a
        // restart.
        routeToLane(entity)
        return EnqueueResult.Queued
    }

    suspend fun clearAll(): Int {
        // Counted before deleting, so the result is the number of rows removed.
        val count = db.pendingJobDao().count()
        db.pendingJobDao().clearAll()
        journal?.clearAll()
        // Channels are closed before workers are cancelled and joined; the maps are emptied last,
        // so the next routeToLane builds a fresh channel and worker.
        lanes.values.forEach { it.close() }
        workers.values.forEach { it.cancelAndJoin() }
        lanes.clear()
        workers.clear()
        return count
    }

    suspend fun clearDeadLetter(): Int = db.deadLetterDao().clearAll()

    private suspend fun routeToLane(row: PendingJobEntity) {
        val laneKey = printerManager.laneKeyFor(row.printerId)
        // The first job for a lane key creates its channel and starts its worker; UNLIMITED
        // capacity means send never waits for space.
        val channel = lanes.getOrPut(laneKey) {
            Channel<PendingJobEntity>(Channel.UNLIMITED).also { newChannel ->
                startWorker(laneKey, newChannel)
            }
        }
        channel.send(row)
    }

    /**
     * The worker gets this PrintQueue so it can reach its internal members.
     */
    private fun startWorker(laneKey: String, channel: Channel<PendingJobEntity>) {
        // หนึ่ง lane = หนึ่ง worker: พิมพ์ทีละงานตามลำดับที่เข้าคิว
        workers[laneKey] = scope.launch { runPrintWorker(this@PrintQueue, channel) }
    }

    companion object {
        /** ข้อความ error ของงานที่ค้างตอนแอปปิดและถูกย้ายไป dead letter */
        const val INTERRUPTED_ERROR =
            "แอปถูกปิดระหว่างส่งงานเข้าเครื่องพิมพ์ — อาจพิมพ์ออกไปแล้ว " +
                "ไม่พิมพ์ซ้ำอัตโนมัติ ตรวจกระดาษก่อนสั่งพิมพ์ใหม่"
        /**
         * 210,000 ms is 3.5 minutes; SLOW_JOB_MS is 20 seconds.
         */
        internal const val PRINT_TIMEOUT_MS = 210_000L
        const val SLOW_JOB_MS = 20_000L
    }
}

/**
 * 把异常(含直接 cause)格式化成 ACK 失败串:异常类名、非空白 message、cause 类名及其 message,
 * 以 " | " 连接,最多 500 字。
 */
internal fun Throwable.describeForAck(): String {
    // Example: IOException("timeout") caused by SocketException("reset") gives
    // "java.io.IOException | timeout | cause=java.net.SocketException: reset".
    val parts = ArrayList<String>()
    parts += javaClass.name
    message?.takeIf { it.isNotBlank() }?.let { parts += it }
    // A cause with a null message is written as its class name alone.
    cause?.let { parts += "cause=${it.javaClass.name}${it.message?.let { m -> ": $m" } ?: ""}" }
    return parts.joinToString(" | ").take(500)
}
