package com.garmenix.printer.agent.printer.driver

import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrintTruncatedException
import com.garmenix.printer.agent.printer.PrinterConfig
import com.garmenix.printer.agent.printer.PrinterNotReadyException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * LAN thermal printer — raw ESC/POS bytes over TCP (default port 9100).
 *
 *  - Single connection per send: open, optional preamble, short status query
 *    (Epson DLE EOT — see [queryStatus]), write, confirm, close.
 *  - Chunked, paced raw-socket writes with a fixed post-write drain delay
 *    before the connection is confirmed and closed.
 *  - Per-host close-cooldown before another connect on the same (ip, port).
 *  - Watchdogs close the socket when a write phase runs past its deadline.
 */
class LanDriver(
    /**
     * Time budget (ms) for one job's write phase, from payload size.
     */
    private val writeDeadlineFor: (Int) -> Long =
        { payloadBytes: Int -> writeDeadlineMs(payloadBytes) },
    /**
     * Throughput ceiling (bytes/sec) the write loop paces against.
     * Zero or less disables pacing.
     */
    private val pacingBytesPerSec: Int = PACING_BYTES_PER_SEC,
    /**
     * Minimum gap required after the previous writer closes before we connect.
     */
    private val settleGapMs: Long = SETTLE_GAP_MS,
    /**
     * Send [PREAMBLE] (9224 NULs + ESC @) right after connect, before the payload.
     */
    private val sendPreamble: Boolean = true,
    /**
     * How long after the last payload byte the printer has to close its side
     * of the connection before the job is logged as unconfirmed.
     */
    private val confirmTimeoutMs: Long = CONFIRM_TIMEOUT_MS,
) {
    /**
     * Per-(ip,port) close timestamps. Stored in-process only.
     */
    private val lastClosedAt = ConcurrentHashMap<String, Long>()

    suspend fun print(config: PrinterConfig, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            // Without an IP no socket is opened, so the job counts as not sent.
            val ip = config.ip ?: throw PrintNotSentException("Printer \"${config.agentId}\" has no IP")
            val port = config.port ?: 9100
            val key = "$ip:$port"

            // Anti-collision: wait out the close-cooldown for this host.
            val last = lastClosedAt[key]
            // Example: closed 200 ms ago with a 500 ms gap means a 300 ms wait. If the cooldown
            // already passed, or the clock moved backwards, the value is ≤ 0 and there is no wait.
            val settleWaitMs = if (last != null) last + settleGapMs - System.currentTimeMillis() else 0L
            if (settleWaitMs > 0) delay(settleWaitMs)

            val sock = Socket()
            try {
                // Connect failure = nothing in flight → PrintNotSentException (safe
                // to retry). Run the diagnostic probe so the operator sees WHY.
                val tConnect = System.currentTimeMillis()
                try {
                    sock.tcpNoDelay = true
                    // Set before connect, as the socket options require.
                    sock.sendBufferSize = SEND_BUFFER_BYTES
                    sock.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                } catch (e: IOException) {
                    LanReachability.logWhyUnreachable(ip, port)
                    throw PrintNotSentException("LAN connect $ip:$port failed: ${e.message}", e)
                }
                val connectMs = System.currentTimeMillis() - tConnect

                // Preamble bytes go out before the payload, so if this write fails
                // the print is still "not sent": PrintNotSentException, never
                // PrintTruncatedException.
                if (sendPreamble) {
                    // Bound this send + flush with a hard wall-clock deadline: the
                    // watchdog closes the socket, so a stuck flush throws.
                    val preambleWatchdog = WATCHDOG.schedule(Runnable {
                        runCatching { sock.close() }
                    }, PREAMBLE_DEADLINE_MS, TimeUnit.MILLISECONDS)
                    try {
                        sock.getOutputStream().apply {
                            write(PREAMBLE)
                            flush()
                        }
                    } catch (e: IOException) {
                        // Pre-payload — not sent yet → safe to retry.
                        throw PrintNotSentException(
                            "LAN $ip:$port ส่งไบต์ล้างสถานะไม่สำเร็จ: ${e.message}", e
                        )
                    } finally {
                        // cancel(false) does not interrupt. If the watchdog already fired, the
                        // socket is closed and the next step fails.
                        preambleWatchdog.cancel(false)
                    }
                }

                // Gate on the printer's own status (Epson DLE EOT). Critical
                // conditions → PrinterNotReadyException (not sent). No status
                // answer → proceed and write.
                val status = queryStatus(sock)
                // A null status (no reply, short reply or error) does not block the job. Only a
                // decoded status with critical conditions does.
                if (status != null && status.critical.isNotEmpty()) {
                    throw PrinterNotReadyException(config.agentId, status.critical.joinToString(", "))
                }

                // Bound the write phase: the watchdog force-closes the socket at
                // `deadline`, so a blocked write throws instead of hanging.
                val deadline = writeDeadlineFor(bytes.size)
                // Tells a watchdog-forced close apart from the printer dropping the connection.
                // Both surface as the same write exception.
                val stalled = AtomicBoolean(false)
                val watchdog = WATCHDOG.schedule(Runnable {
                    stalled.set(true)
                    runCatching { sock.close() }
                }, deadline, TimeUnit.MILLISECONDS)

                val planned = planChunks(bytes)
                val tWrite = System.currentTimeMillis()
                var cumulative = 0
                try {
                    val os = sock.getOutputStream()
                    for ((off, len) in planned) {
                        // Pace against the throughput ceiling, timed from the
                        // start of the payload write (tWrite).
                        if (pacingBytesPerSec > 0 && cumulative > 0) {
                            // Target time for the bytes sent so far, at the pacing rate. At 65536
                            // B/s, after 8192 bytes the next chunk may start no earlier than
                            // tWrite + 125 ms. The first chunk is never delayed.
                            val targetMs = tWrite + (cumulative.toLong() * 1000L) / pacingBytesPerSec
                            val sleepMs = targetMs - System.currentTimeMillis()
                            if (sleepMs > 0) Thread.sleep(sleepMs)
                        }
                        // One chunk = one write + one flush.
                        os.write(bytes, off, len)
                        os.flush()
                        cumulative += len
                    }
                    val tWriteMs = System.currentTimeMillis() - tWrite
                    // Fixed delay before confirming and closing, giving the
                    // printer time to drain what it has received.
                    Thread.sleep(WRITE_DRAIN_DELAY_MS)
                    // settleWaitMs may be negative when no wait happened, so it is clamped for the
                    // log.
                    Timber.i("[LAN] $key ส่ง ${bytes.size} ไบต์ ${planned.size} ก้อน write=${tWriteMs}ms connect=${connectMs}ms settle=${settleWaitMs.coerceAtLeast(0)}ms preamble=${if (sendPreamble) PREAMBLE.size else 0}")
                } catch (writeErr: Exception) {
                    // Partial bytes may already be on the printer — ambiguous →
                    // PrintTruncatedException, not a plain retryable failure.
                    Timber.w("[LAN] $key ส่งขาดกลางทาง $cumulative/${bytes.size} ไบต์ หลัง ${System.currentTimeMillis() - tWrite}ms — งานถัดไปเริ่มด้วยไบต์ล้างสถานะ")
                    // A socket closed by the watchdog is reported as a plain IOException carrying
                    // the deadline. This check comes before the IOException branch, so a stall is
                    // never classed as truncated.
                    if (stalled.get()) {
                        throw IOException(
                            "LAN $ip:$port ไม่รับข้อมูลครบภายใน ${deadline / 1000}s " +
                                "($cumulative/${bytes.size} bytes) — เครื่องพิมพ์อาจกระดาษหมด/ฝาเปิด/ค้าง",
                            writeErr,
                        )
                    }
                    if (writeErr is IOException) {
                        throw PrintTruncatedException(
                            "LAN $key เครื่องพิมพ์รับงานไม่ครบ ($cumulative/${bytes.size} bytes) — " +
                                "การเชื่อมต่อถูกตัดกลางทาง: ${writeErr.message}",
                            writeErr,
                        )
                    }
                    // Non-I/O errors are rethrown unchanged, for example an interrupt during
                    // Thread.sleep.
                    throw writeErr
                } finally {
                    watchdog.cancel(false)
                }

                // Runs after the write watchdog is cancelled. This wait is bounded only by
                // confirmTimeoutMs.
                confirmReceived(sock, key, bytes.size, stalled)

                runCatching { sock.close() }
                // The close time is recorded on success and on failure (below). Either way, the
                // next job to this ip:port waits settleGapMs.
                lastClosedAt[key] = System.currentTimeMillis()
            } catch (e: Throwable) {
                // Throwable also covers coroutine cancellation, so the socket is closed and the
                // cooldown recorded on every exit.
                runCatching { sock.close() }
                lastClosedAt[key] = System.currentTimeMillis()
                throw e
            }
        }
    }

    /**
     * Probe printer reachability + device-side status ([PrinterStatus]).
     * Returns null if anything fails.
     */
    suspend fun probe(ip: String, port: Int = 9100): PrinterStatus? = withContext(Dispatchers.IO) {
        try {
            Socket().use { sock ->
                sock.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                // The socket is closed by use{} whether the query succeeds or throws.
                sock.soTimeout = STATUS_TIMEOUT_MS
                queryStatus(sock)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Half-closes the output and reads until the printer closes its side (FIN)
     * within [confirmTimeoutMs]. A timeout is only logged; any other I/O error
     * means the connection was cut after the payload was written.
     */
    private fun confirmReceived(sock: Socket, key: String, size: Int, timedOut: AtomicBoolean) {
        val tStart = System.currentTimeMillis()
        val deadlineMs = confirmTimeoutMs + tStart
        try {
            // Sends FIN so the printer sees end of input. Its own close then shows up here as
            // read() returning -1.
            sock.shutdownOutput()
            val inStream = sock.getInputStream()
            val rb = ByteArray(64)
            do {
                val remaining = deadlineMs - System.currentTimeMillis()
                // Reuses the timeout branch, so an expired deadline is only logged and never fails
                // the job.
                if (remaining <= 0L) throw SocketTimeoutException()
                // soTimeout is recomputed before each read, so the total wait stays within
                // deadlineMs. Bytes read are discarded.
                sock.soTimeout = remaining.toInt()
            } while (inStream.read(rb) >= 0)
            Timber.i("[LAN] $key เครื่องยืนยันรับครบ confirm=${System.currentTimeMillis() - tStart}ms")
        } catch (e: SocketTimeoutException) {
            Timber.w("[LAN] $key เครื่องไม่ปิดการเชื่อมต่อภายใน ${confirmTimeoutMs}ms — ยืนยันไม่ได้ว่ารับครบ")
        } catch (e: IOException) {
            // A close caused by the write watchdog is reported as a plain IOException, not as
            // truncation.
            if (timedOut.get()) {
                throw IOException(
                    "LAN $key ไม่รับข้อมูลครบภายในเพดานเวลา " +
                        "($size bytes ลงบัฟเฟอร์แล้ว) — " +
                        "เครื่องพิมพ์อาจกระดาษหมด/ฝาเปิด/ค้าง",
                    e,
                )
            }
            Timber.w("[LAN] $key ถูกตัดการเชื่อมต่อก่อนเครื่องรับครบ หลังส่งเสร็จ ${System.currentTimeMillis() - tStart}ms: ${e.message}")
            // The whole payload was written, but the connection was cut before the printer closed
            // its side. The result is ambiguous, so it is reported as truncated.
            throw PrintTruncatedException(
                "LAN $key เครื่องพิมพ์รับงานไม่ครบ ($size bytes) — " +
                    "การเชื่อมต่อถูกตัดหลังส่ง ใบอาจออกมาแต่หัว ไม่มีรายการ: ${e.message}",
                e,
            )
        }
    }

    /**
     * Sends Epson ESC/POS `DLE EOT 1..4` on an OPEN socket and decodes the four
     * reply bytes. Null on any failure or short reply. Used by [probe] and by
     * [print]'s pre-write gate.
     */
    private fun queryStatus(sock: Socket): PrinterStatus? = try {
        sock.soTimeout = STATUS_TIMEOUT_MS
        val os = sock.getOutputStream()
        os.write(STATUS_QUERY)
        os.flush()
        val buf = ByteArray(4)
        val ins = sock.getInputStream()
        val deadline = System.currentTimeMillis() + STATUS_TIMEOUT_MS
        var got = 0
        // Bounded both by STATUS_TIMEOUT_MS per read and by this overall deadline.
        while (got < 4 && System.currentTimeMillis() < deadline) {
            val n = ins.read(buf, got, 4 - got)
            // read() returning -1 means the printer closed the connection; stop with what was
            // received.
            if (n <= 0) break
            got += n
        }
        // Fewer than four reply bytes gives null rather than a partial decode.
        if (got >= 4) PrinterStatus.decode(buf) else null
    } catch (_: Exception) {
        null
    }

    companion object {
        const val MAX_CHUNK_BYTES = 4096
        private const val WRITE_DRAIN_DELAY_MS = 350L
        const val SETTLE_GAP_MS = 500L
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val STATUS_TIMEOUT_MS = 300

        /** Socket send-buffer size, set before connect. */
        private const val SEND_BUFFER_BYTES: Int = 16384

        /**
         * Per-job write-phase time budget in ms: 15 s plus 1 ms per 4 payload bytes.
         */
        internal fun writeDeadlineMs(payloadBytes: Int): Long =
            payloadBytes / 4 + 15_000L

        /** Default throughput ceiling for the pacing loop, bytes per second. */
        const val PACING_BYTES_PER_SEC: Int = 1024 * 64

        /** Default for [confirmTimeoutMs]. */
        const val CONFIRM_TIMEOUT_MS = 5000L

        /**
         * Number of NUL bytes at the head of [PREAMBLE]; the trailing ESC @
         * initializes the printer before the payload's own commands run.
         */
        const val PREAMBLE_ZERO_BYTES = 9224

        /**
         * Preamble bytes = `PREAMBLE_ZERO_BYTES` NULs + `ESC @`.
         */
        internal val PREAMBLE: ByteArray = ByteArray(PREAMBLE_ZERO_BYTES + 2).also { buf ->
            // ByteArray starts zeroed; only the ESC @ tail needs setting.
            buf[buf.size - 2] = 0x1B
            // PREAMBLE is PREAMBLE_ZERO_BYTES + 2 bytes long, 9226 in total.
            buf[buf.size - 1] = 0x40
        }

        /**
         * Wall-clock deadline for the preamble write+flush; when it passes, the
         * watchdog closes the socket so a stuck `flush()` throws.
         */
        private const val PREAMBLE_DEADLINE_MS = 5_000L

        /** Raw status query (Epson DLE EOT 1..4, see [queryStatus]). */
        internal val STATUS_QUERY = byteArrayOf(
            0x10, 0x04, 0x01, 0x10, 0x04, 0x02,
            0x10, 0x04, 0x03, 0x10, 0x04, 0x04,
        )

        /**
         * Shared watchdog timer. One daemon thread services every in-flight
         * write, so we don't spawn a thread per job. When it fires it closes the
         * socket, which makes the blocked `write()`/`flush()` on the print thread
         * throw — so a stall surfaces as an exception, not a hung coroutine.
         */
        private val WATCHDOG: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "lan-write-watchdog").apply { isDaemon = true }
            }

        /**
         * Splits [bytes] into (offset, length) write chunks of at most [maxChunk]
         * bytes. A GS v 0 raster image is kept inside one chunk unless the image
         * alone is larger than [maxChunk], in which case it is split on its own.
         */
        internal fun planChunks(bytes: ByteArray, maxChunk: Int = MAX_CHUNK_BYTES): List<Pair<Int, Int>> {
            val n = bytes.size
            // Initial capacity guess only. Images split on their own can add more entries.
            val out = ArrayList<Pair<Int, Int>>(n / maxChunk + 4)
            var off = 0
            var i = 0
            while (i < n) {
                val end = if (
                    i + 7 < n &&
                    bytes[i] == 0x1D.toByte() && bytes[i + 1] == 0x76.toByte() && bytes[i + 2] == 0x30.toByte()
                ) {
                    // GS v 0 header: bytes i+4..i+5 are the width in bytes and i+6..i+7 the height
                    // in rows, both little-endian. The byte at i+3 is skipped.
                    val widthBytes = ((bytes[i + 4].toInt() and 0xFF) or ((bytes[i + 5].toInt() and 0xFF) shl 8)).toLong()
                    val heightRows = ((bytes[i + 6].toInt() and 0xFF) or ((bytes[i + 7].toInt() and 0xFF) shl 8)).toLong()
                    // Size is computed in Long because 65535 × 65535 overflows Int. It is capped
                    // at n, so an image cut short ends at the buffer end. Example: width 48,
                    // height 100 gives 8 + 4800 = 4808 bytes.
                    minOf(n.toLong(), i + 8L + widthBytes * heightRows).toInt()
                } else {
                    i + 1
                }
                val atomicLen = end - i
                // An image bigger than maxChunk, such as the 4808-byte one, is split on its own
                // into 4096 + 712 bytes. Pending bytes before it are emitted first, so its first
                // chunk starts at the GS v 0 header.
                if (atomicLen > maxChunk) {
                    if (i > off) { out.add(Pair(off, i - off)); off = i }
                    var ci = i
                    while (ci < end) {
                        val ce = minOf(end, ci + maxChunk)
                        out.add(Pair(ci, ce - ci))
                        ci = ce
                    }
                    off = end
                } else if (end - off > maxChunk) {
                    if (i > off) { out.add(Pair(off, i - off)); off = i }
                }
                i = end
            }
            // Trailing remainder. Empty input yields an empty list, so the write loop writes
            // nothing.
            if (n > off) out.add(Pair(off, n - off))
            return out
        }
    }
}
