package com.garmenix.printer.agent.poller

import android.os.Build
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.util.LogBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.HashMap

/**
 * ส่ง log วินิจฉัยขึ้น backend
 *
 * **best-effort / ไม่กัน print pipeline:**
 *  - `report()` เป็น fire-and-forget — รันบน [scope] ของตัวเอง ไม่ตาม print job
 *  - ก๊อกส่ง ≤1/นาที ต่อ reason · ≤10/ชม. รวม · หยุดส่ง 10 นาทีถ้าเจอ 429
 *
 * ล้างข้อมูลด้วย [DiagnosticsFormat] ก่อนส่ง: scrub token จาก [secretsProvider]
 */
class DiagnosticsUploader(
    private val scope: CoroutineScope,
    private val uploadFn: suspend (DiagnosticsPayload) -> Int,                 // HTTP status
    private val secretsProvider: () -> List<String> = { emptyList() },            // token เพื่อล้างออกจาก log
    private val snapshot: () -> List<LogBuffer.Line> = { LogBuffer.snapshot() },
    private val header: () -> String = { defaultHeader() },
    private val clock: () -> Long = { System.currentTimeMillis() },
) : DiagnosticsReporter {

    /** epoch-ms ที่ถูก pause อยู่ (ตั้งตอน 429) — ส่ง log ได้อีกเมื่อ clock ผ่านจุดนี้ */
    @Volatile private var pausedUntil = 0L
    private val lastByReason = HashMap<String, Long>()                       // reason → เวลาก๊อกล่าสุด
    private val recent = ArrayDeque<Long>()                                  // timestamp ที่อนุญาตให้ส่งใน 1 ชม.

    // Refusals return before anything is recorded, so refused calls never use up the per-reason
    // gap or the hourly quota.
    @Synchronized
    internal fun allow(reason: String, now: Long): Boolean {
        if (now < pausedUntil) return false
        lastByReason[reason]?.let { if (now - it < PER_REASON_GAP_MS) return false }
        // Drops send times 60 minutes old or older (3,600,000 ms), freeing slots for the hourly
        // cap of 10.
        while (recent.isNotEmpty() && now - recent.first() >= HOUR_MS) recent.removeFirst()
        if (recent.size >= MAX_PER_HOUR) return false
        lastByReason[reason] = now
        recent.addLast(now)
        return true
    }

    override fun report(reason: String, jobId: String?, printerId: String?, elapsedMs: Long) {
        // A slot is claimed before sending, so a failed or 429 send still counts against both
        // limits.
        if (!allow(reason, clock())) {
            Timber.i("[Diag] ไม่ส่ง log ($reason job=$jobId) — เพิ่งส่งไปเมื่อไม่นาน/เกินโควตา")
            return
        }
        val raw = "${header()} | reason=$reason job=$jobId printer=$printerId elapsed=${elapsedMs}ms"
        val log = DiagnosticsFormat.build(raw, snapshot(), secretsProvider())
        val payload = DiagnosticsPayload(
            reason = reason, jobId = jobId, printerId = printerId,
            elapsedMs = elapsedMs, appVersion = BuildConfig.VERSION_NAME, lines = log,
        )
        scope.launch {
            // An exception from uploadFn becomes -1 and takes the else branch: the log is dropped with
            // no retry.
            val status = runCatching { uploadFn(payload) }.getOrDefault(-1)
            when {
                status in 200..299 -> Timber.i("[Diag] ส่ง log ($reason) แล้ว ${log.length} ตัวอักษร")
                // The pause runs from when the 429 arrives: 600,000 ms after clock() at that
                // point.
                status == 429 -> { pausedUntil = clock() + RATE_LIMITED_PAUSE_MS
                    Timber.w("[Diag] เซิร์ฟเวอร์จำกัดอัตรา — หยุดส่ง log 10 นาที") }
                else -> Timber.w("[Diag] ส่ง log ไม่สำเร็จ (HTTP $status) — ทิ้ง ไม่ลองซ้ำ")
            }
        }
    }

    companion object {
        private const val HOUR_MS = 60L * 60_000L
        const val PER_REASON_GAP_MS = 60_000L      // ก๊อก ≤1 ครั้ง/นาที/อาการ
        const val MAX_PER_HOUR = 10                // เพดานฝั่ง agent
        private const val RATE_LIMITED_PAUSE_MS = 10 * 60_000L

        /**
         * If Build cannot be read, the header falls back to one without device details.
         */
        internal fun defaultHeader(): String = runCatching {
            "# Kestrel agent ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) | " +
                "Android ${Build.VERSION.RELEASE} | ${Build.MANUFACTURER} ${Build.MODEL}"
        }.getOrDefault("# Kestrel agent ${BuildConfig.VERSION_NAME}")
    }
}
