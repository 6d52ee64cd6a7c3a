package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.queue.EnqueueResult
import com.garmenix.printer.agent.queue.PrintQueue
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Job Poller — pulls print jobs from Laravel.
 *
 *  1. Poller แค่ enqueue job แล้ว track ว่า job ไหนมาจาก server
 *  2. ACK ยิงจาก `queue.jobDoneFlow` SharedFlow เมื่อ job เสร็จ
 *  3. Filter ใน jobDoneFlow collector: ยิง ack เฉพาะ job ที่อยู่ใน `polledIds`
 */
class JobPoller(
    private val client: LaravelClient,
    private val queue: PrintQueue,
    private val config: ConfigStore,
    private val scope: CoroutineScope,
) {

    @Volatile
    var connected: Boolean = false
        private set

    @Volatile
    var lastPollAt: Long = 0L
        private set

    @Volatile
    var lastJobAt: Long = 0L
        private set

    @Volatile
    var jobsPolled: Long = 0L
        private set

    @Volatile
    var lastError: String? = null
        private set

    private val ackReporter = AckReporter(client, scope)
    private var pollerJob: Job? = null
    private var ackJob: Job? = null

    /**
     * Set of job ids ที่ poller deliver ให้ queue แล้ว **แต่ยัง**ไม่ได้รับ ack
     * กลับ. ถ้า jobDone emit มาแล้ว jobId อยู่ใน set นี้ → ack กลับ backend
     *
     * ไม่อยู่ใน set → silent ไม่ ack
     */
    private val polledIds: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    /**
     * subset ของ [polledIds] ที่เป็น relay job. ถ้า relay job จบแบบ
     * failed และไม่ได้ส่งถึงเครื่อง (`notSent`) → ไม่ ack
     */
    private val relayIds: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    fun start() {
        // Stopping first lets start() be called again without leaving a second poll loop or
        // collector running.
        stop()
        if (!config.pollerEnabled) {
            Timber.i("[Poller] disabled in config — skipping")
            return
        }
        ackReporter.start()
        Timber.i("[Poller] starting — base=${config.pollIntervalMs}ms host=${config.laravelHost}")

        pollerJob = scope.launch {
            while (isActive) {
                // A failed tick counts as idle, so errors back off to the idle interval instead of
                // retrying every 100 ms.
                val busy = runCatching { tick() }.onFailure {
                    lastError = it.message.also { msg -> Timber.w("[Poller] tick failed: $msg") }
                    connected = false
                }.getOrDefault(false)

                // idle path: ใช้ server hint (suggestedIdlePollMs) หรือค่าจาก config
                // working path: พัก FAST_JOB_DELAY_MS กัน tight loop
                val delayMs = if (busy) FAST_JOB_DELAY_MS
                              else (client.suggestedIdlePollMs ?: config.pollIntervalMs)
                // Cancelling pollerJob throws out of delay(), which ends the loop.
                delay(delayMs)
            }
        }

        // ack collector: ฟัง queue.jobDoneFlow, ยิง ack เฉพาะ job ที่ถูก track ไว้
        // caller ควร call trackServerJob(jobId) BEFORE queue.enqueue
        // เพื่อให้ collector เห็นทัน
        ackJob = scope.launch {
            // Each jobDone is acked at most once per tracking: remove() returns false for ids
            // never tracked or already handled, so repeated or foreign emissions are ignored.
            queue.jobDoneFlow.collect { done ->
                if (!polledIds.remove(done.jobId)) return@collect // not tracked
                // relay job ที่ failed และไม่ได้ส่งถึงเครื่อง → skip ack.
                // กรณีอื่นยิง ack ตามปกติด้านล่าง.
                if (relayIds.remove(done.jobId) && !done.success && done.notSent) {
                    Timber.i(
                        "[Poller] relay ${done.jobId} ไม่ถึงเครื่อง — ไม่ ack " +
                            "ให้หน้าเว็บพับกลับเป็น poll",
                    )
                    return@collect
                }
                Timber.i(
                    "[Poller] ack ${done.jobId} → ${if (done.success) "success" else "failed: ${done.error}"}",
                )
                // The ack runs in its own coroutine so a slow report never holds up the collector
                // for the next jobDone.
                scope.launch {
                    ackReporter.report(done.jobId, done.success, done.error)
                }
            }
        }
    }

    /**
     * register jobId ที่ต้องการ ack. ต้องเรียกก่อน queue.enqueue
     * เพื่อให้ jobDone collector เห็น jobId
     */
    fun trackServerJob(jobId: String) {
        polledIds.add(jobId)
    }

    /**
     * relay job. ใส่ทั้ง [polledIds] (ให้ collector ยิง ack เหมือน server job)
     * และ [relayIds] (ให้กฎ failed + notSent → ไม่ ack ทำงาน).
     */
    fun trackRelayJob(jobId: String) {
        // relayIds is filled before polledIds so that, once the collector can match the id, the
        // relay rule already applies. In the other order a job finishing in between would be acked
        // as a plain server job.
        relayIds.add(jobId)
        polledIds.add(jobId)
    }

    /**
     * เลิก track job นี้ แล้ว ack "success" พร้อม marker duplicate.
     */
    fun reportDuplicate(jobId: String, reason: String) {
        // Untracking first means a later jobDone for this id finds nothing and sends no second
        // ack.
        polledIds.remove(jobId)
        relayIds.remove(jobId)
        scope.launch { ackReporter.report(jobId, true, "duplicate:$reason") }
    }

    /**
     * ยิง `ack(success=false)` พร้อม error ที่ caller ส่งมาสำหรับงานที่ถูกขัดจังหวะ.
     */
    fun reportInterrupted(jobId: String, error: String) {
        scope.launch { ackReporter.report(jobId, false, error) }
    }

    fun stop() {
        pollerJob?.cancel(); pollerJob = null
        ackJob?.cancel(); ackJob = null
        ackReporter.stop()
    }

    /** Run one tick on demand. */
    suspend fun forcePoll() {
        runCatching { tick() }.onFailure { Timber.w("[Poller] forcePoll: ${it.message}") }
    }

    /**
     * One polling iteration.
     * @return true ถ้า "มี job feed เข้ามา / ใช้เวลา working" — caller ใช้
     *  เลือก wait path สั้น (FAST_JOB_DELAY_MS) หรือ long (suggested idle)
     */
    private suspend fun tick(): Boolean {
        // This is stamped before the network call, so it records attempts, including ones that
        // fail.
        lastPollAt = System.currentTimeMillis()
        val job = client.nextJob()
        // This is reached only when nextJob() returns without throwing.
        connected = true
        lastError = null
        if (job == null) return false           // empty queue → use server hint
        jobsPolled++
        lastJobAt = System.currentTimeMillis()
        Timber.i("[Poller] received job ${job.id} type=${job.type} printer=${job.printerId}")

        // track ก่อน enqueue ทันที — jobDone collector จะเจอ jobId ใน set
        // ทันทีหลัง job เสร็จ
        runCatching {
            // The id is tracked before enqueue because the job can finish and emit jobDone before
            // enqueue returns.
            polledIds.add(job.id)
            when (val r = queue.enqueue(job)) {
                EnqueueResult.Queued -> {
                    Timber.i("[Poller] enqueued ${job.id} → wait for jobDone")
                }
                is EnqueueResult.Duplicate -> {
                    // queue บอกว่าเป็น duplicate → ack success ทันที
                    polledIds.remove(job.id)
                    Timber.w("[Poller] duplicate ${job.id} (${r.reason}) — acking as success")
                    scope.launch { ackReporter.report(job.id, true, "duplicate:${r.reason}") }
                }
            }
        }.onFailure { e ->
            // enqueue พัง → ack fail กลับทันที
            polledIds.remove(job.id)
            Timber.e(e, "[Poller] enqueue/print pipeline failed for ${job.id}")
            scope.launch {
                ackReporter.report(job.id, false, e.message ?: e.javaClass.simpleName)
            }
        }
        // This returns true even for duplicates and enqueue failures: a job came in, so the next
        // poll waits only FAST_JOB_DELAY_MS.
        return true
    }

    fun ackSnapshot(): AckReporter.Snapshot = ackReporter.snapshot()

    fun snapshot() = Snapshot(
        enabled = config.pollerEnabled,
        connected = connected,
        lastPollAt = lastPollAt,
        lastJobAt = lastJobAt,
        jobsPolled = jobsPolled,
        lastError = lastError,
        ackPending = ackReporter.snapshot().pending,
    )

    data class Snapshot(
        val enabled: Boolean,
        val connected: Boolean,
        val lastPollAt: Long,
        val lastJobAt: Long,
        val jobsPolled: Long,
        val lastError: String?,
        val ackPending: Int,
    )

    companion object {
        // This is the wait between polls while jobs keep arriving, e.g. at most about 10 polls per
        // second.
        private const val FAST_JOB_DELAY_MS = 100L
    }
}
