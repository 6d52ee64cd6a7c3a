package com.garmenix.printer.agent.printer.driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiDriver(context: Context) {

    /** Set once the bound binder has answered the raw-table check. */
    @Volatile
    private var tableVerified = false

    private val appContext: Context = context.applicationContext
    private val serviceRef = AtomicReference<IWoyouService?>(null)
    private val binding = AtomicBoolean(false)
    private val connectLatch = AtomicReference<CountDownLatch?>(null)

    /** Cached positive hardware probe (true once a real thermal printer is seen). */
    private val hardwareCheckCache = AtomicReference<Boolean?>(null)
    /** Timestamp of last negative probe — avoid re-probing too often. */
    private val lastNegativeProbeAt = AtomicLong(0L)

    val isAvailable: Boolean get() {
        // The package check comes first so no bind is attempted on devices without the service
        // installed.
        if (!hasServicePackage()) return false
        // The service package alone is not enough: probe the service and treat
        // state == 505 ("no printer") as not available.
        return hasPrinterHardware()
    }

    private fun hasServicePackage(): Boolean {
        val pm = appContext.packageManager
        // Any one installed package passes this check, while binding only tries the actions in
        // SERVICE_INTENTS.
        return SERVICE_PACKAGES.any { pkg ->
            try { pm.getPackageInfo(pkg, 0); true } catch (_: PackageManager.NameNotFoundException) { false }
        }
    }

    /**
     * Probe the printer service for real hardware. Binds on demand.
     *
     * Result caching: a positive answer is cached for the lifetime of the driver.
     * A NEGATIVE answer is only honoured for 20s, after which the service is
     * probed again.
     */
    private fun hasPrinterHardware(): Boolean {
        // Only true is ever stored, so after one positive probe this returns without touching the
        // binder.
        hardwareCheckCache.get()?.let { if (it) return true }

        val now = System.currentTimeMillis()
        // Example: after a negative probe at t, every call before t + 20000 ms returns false
        // without binding. lastNegativeProbeAt starts at 0, so the first call always probes.
        val tooSoon = (now - lastNegativeProbeAt.get()) < NEGATIVE_RECHECK_MS
        if (tooSoon) return false

        val present = runCatching {
            val binder = ensureBound().asBinder()
            val serial = runCatching { rawReadString(binder, TX_SERIAL) }.getOrNull()
            val model = runCatching { rawReadString(binder, TX_MODAL) }.getOrNull()
            val state = runCatching { rawReadInt(binder, TX_STATE) }.getOrNull()
            Timber.i("[SunmiDriver] probe: serial='${serial ?: ""}' modal='${model ?: ""}' state=$state")
            // 505 = no printer connected. Any other answer means the service
            // controls real hardware; no answer means none.
            state != null && state != STATE_NO_PRINTER
        }.getOrElse { e ->
            // A failure to even talk to the binder also means no printer from
            // our perspective.
            Timber.w("[SunmiDriver] hardware probe failed: ${e.message} — treating as no hardware (will re-probe)")
            false
        }

        if (present) {
            hardwareCheckCache.set(true)
        } else {
            // Don't cache negatives indefinitely — hardware may appear later.
            lastNegativeProbeAt.set(now)
        }
        return present
    }

    suspend fun print(@Suppress("UNUSED_PARAMETER") config: PrinterConfig, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val svc = try { ensureBound() } catch (e: Exception) {
                // Bind and interface-check failures happen before any byte is transmitted, so they
                // are reported as PrintNotSentException.
                throw PrintNotSentException("printer service bind failed: ${e.message}", e)
            }
            val binder = svc.asBinder()

            // Verify the binder really is the Woyou interface — abort before
            // anything reaches the printer.
            try { verifyWoyouTable(binder) } catch (e: Exception) {
                throw PrintNotSentException("sunmi binder check failed: ${e.message}", e)
            }

            // Some Sunmi firmwares accept the raw data but never fire the callback.
            // Timing out here is non-fatal unless the printer reports state 505.
            val latch = CountDownLatch(1)
            // The first error reported by any callback wins. Later ones are dropped by
            // compareAndSet.
            val errorRef = AtomicReference<String?>(null)
            val cb = object : ICallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {
                    if (!isSuccess) errorRef.compareAndSet(null, "sunmi onRunResult=false")
                    latch.countDown()
                }
                override fun onReturnString(result: String?) {}
                override fun onRaiseException(code: Int, msg: String?) {
                    errorRef.compareAndSet(null, "sunmi exception code=$code msg=$msg")
                    latch.countDown()
                }
                override fun onPrintResult(code: Int, msg: String?) {
                    if (code != 0) errorRef.compareAndSet(null, "sunmi printResult code=$code msg=$msg")
                    latch.countDown()
                }
            }
            val silent = object : ICallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {}
                override fun onReturnString(result: String?) {}
                override fun onRaiseException(code: Int, msg: String?) {
                    errorRef.compareAndSet(null, "sunmi exception code=$code msg=$msg")
                }
                override fun onPrintResult(code: Int, msg: String?) {}
            }

            // From here on, failures become IOException rather than PrintNotSentException, because
            // chunks may already have reached the service.
            try {
                // Send in chunks. Only the FINAL chunk carries the real callback;
                // the rest get silent callbacks that only record errors.
                var off = 0
                var chunkIdx = 0
                // With an empty payload the loop never runs and nothing is sent. cb then never
                // fires, so the wait below always runs the full grace period before the state
                // check.
                while (off < bytes.size) {
                    val end = min(off + RAW_CHUNK_BYTES, bytes.size)
                    // A payload that fits in one chunk is passed as-is; larger ones are copied per
                    // chunk. For example, 10,000 bytes go as 4096, 4096 and 1808 bytes, three
                    // transactions in order.
                    val piece = if (off == 0 && end == bytes.size) bytes else bytes.copyOfRange(off, end)
                    val isLast = end >= bytes.size
                    // Only the last chunk carries cb, so the latch is counted down for the job as
                    // a whole. Earlier chunks use silent, which can only record an error.
                    val callback = if (isLast) cb else silent

                    rawTx(binder, TX_SEND_RAW) {
                        it.writeByteArray(piece)
                        it.writeStrongBinder(callback.asBinder())
                    }.recycle()

                    off = end
                    chunkIdx++
                }
                Timber.i("[SunmiDriver] sent ${bytes.size} bytes in $chunkIdx chunk(s) via raw-table(code=$TX_SEND_RAW)")
            } catch (e: Exception) {
                throw IOException("Sunmi sendRAWData failed: ${e.message}", e)
            }

            // Errors recorded by silent callbacks before the final callback arrives are raised
            // here too, not only those from cb.
            if (latch.await(CALLBACK_GRACE_MS, TimeUnit.MILLISECONDS)) {
                errorRef.get()?.let { throw IOException(it) }
            } else {
                // No callback within the grace period: treat as submitted unless an earlier
                // chunk recorded an error or the printer reports that no hardware is connected.
                errorRef.get()?.let { throw IOException(it) }
                val state = runCatching { rawReadInt(binder, TX_STATE) }.getOrNull()
                // A state read that fails gives null, and that counts as submitted. Only an exact
                // 505 is raised as an error.
                Timber.w("[SunmiDriver] no print callback within ${CALLBACK_GRACE_MS}ms (firmware quirk) — state=$state; treating as submitted")
                if (state == STATE_NO_PRINTER) {
                    throw IOException("Sunmi: no printer (state=505)")
                }
            }
        }
    }

    // ── Cash-drawer kick ────────────────────────────────────────────────────
    //
    // Passes a null callback; the result of this call is not needed.

    suspend fun openDrawer() {
        withContext(Dispatchers.IO) {
            val binder = ensureBound().asBinder()
            verifyWoyouTable(binder)
            try {
                // A null callback binder is written, so no result comes back for this call.
                rawTx(binder, TX_OPEN_DRAWER) { it.writeStrongBinder(null) }.recycle()
                Timber.i("[SunmiDriver] openDrawer via raw-table(code=$TX_OPEN_DRAWER)")
            } catch (e: Exception) {
                throw IOException("Sunmi openDrawer failed: ${e.message}", e)
            }
        }
    }

    // ── Auto-cut ────────────────────────────────────────────────────────────
    //
    // Passes a null callback; the result of this call is not needed.

    suspend fun cutPaper() {
        withContext(Dispatchers.IO) {
            val binder = ensureBound().asBinder()
            verifyWoyouTable(binder)
            try {
                rawTx(binder, TX_CUT_PAPER) { it.writeStrongBinder(null) }.recycle()
                Timber.i("[SunmiDriver] cutPaper via raw-table(code=$TX_CUT_PAPER)")
            } catch (e: Exception) {
                throw IOException("Sunmi cutPaper failed: ${e.message}", e)
            }
        }
    }

    // ── Raw-table binder transport ──────────────────────────────────────────

    /**
     * Confirm the bound binder is actually the Woyou printer interface by reading
     * codes 3/6/8 (strings) and 32 (state) through raw transactions, the same
     * path print() uses. A binder that answers none of them aborts the check
     * before any receipt is sent. Runs once per driver after a success.
     */
    private fun verifyWoyouTable(binder: IBinder) {
        // Once set, this flag is never cleared, even after a disconnect, rebind or release().
        if (tableVerified) return
        val version = runCatching { rawReadString(binder, TX_SERVICE_VERSION) }.getOrNull()
        val serial = runCatching { rawReadString(binder, TX_SERIAL) }.getOrNull()
        val model = runCatching { rawReadString(binder, TX_MODAL) }.getOrNull()
        val state = runCatching { rawReadInt(binder, TX_STATE) }.getOrNull()
        Timber.i("[SunmiDriver] table verify: v3='$version' s6='$serial' m8='$model' state32=$state")

        // Any one of: a non-blank codes-3/6/8 string, or a state32 within the
        // 1-505 range, proves the interface is live.
        val stringAnswered = !(version.isNullOrBlank() && serial.isNullOrBlank() && model.isNullOrBlank())
        // A state of 0 or a negative state does not count. 505 does, because this only checks that
        // the interface answers, not that paper hardware is attached.
        val intAnswered = state != null && state in 1..STATE_NO_PRINTER
        if (!stringAnswered && !intAnswered) {
            throw IOException(
                "Sunmi: ตรวจสอบ interface ของ printer service ไม่ผ่าน (state=$state) — " +
                    "ไม่ส่งข้อมูลพิมพ์เพื่อกันเครื่องพ่นใบทดสอบ"
            )
        }
        tableVerified = true
    }

    /**
     * Run "void writeInterfaceToken + extra payload" then transact(code).
     * Returns the reply Parcel (caller typically reads then recycles it).
     * Always reads exception so SecurityException etc. surface.
     */
    private inline fun rawTx(
        binder: IBinder,
        code: Int,
        write: (Parcel) -> Unit = {},
    ): Parcel {
        // On success the caller owns the returned reply and must recycle it. On any failure it is
        // recycled here. data is always recycled.
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(WOYOU_DESCRIPTOR)
            write(data)
            binder.transact(code, data, reply, 0)
            // This rethrows an exception reported by the remote side, such as a SecurityException,
            // as a local exception before the caller reads the reply.
            reply.readException()
        } catch (t: Throwable) {
            reply.recycle()
            throw t
        } finally {
            data.recycle()
        }
        return reply
    }

    /** readString() from a 0-arg call code, then clean up. */
    private fun rawReadString(binder: IBinder, code: Int): String? {
        val reply = rawTx(binder, code)
        return try { reply.readString() } finally { reply.recycle() }
    }

    /** readInt() from a 0-arg call code, then clean up. */
    private fun rawReadInt(binder: IBinder, code: Int): Int {
        val reply = rawTx(binder, code)
        return try { reply.readInt() } finally { reply.recycle() }
    }

    // ── Service binding ─────────────────────────────────────────────────────

    private fun ensureBound(): IWoyouService {
        serviceRef.get()?.let { return it }
        // Only one caller runs the bind. Concurrent callers poll serviceRef every 50 ms for up to
        // BIND_TIMEOUT_MS instead.
        if (!binding.compareAndSet(false, true)) {
            return waitForBinder()
        }
        try {
            val latch = CountDownLatch(1)
            // The latch is published before bindService so that onServiceConnected can always find
            // it to count down.
            connectLatch.set(latch)
            if (!bindOneOf()) throw IOException("No Sunmi printer service available on this device")
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IOException("Sunmi service bind timeout after ${BIND_TIMEOUT_MS}ms")
            }
            // The connection callback can store null when it gets no binder, and the latch is
            // released in that case too.
            return serviceRef.get() ?: throw IOException("Sunmi service connected but binder is null")
        } finally {
            // Cleared on every exit, so after a failed or timed-out bind the next caller starts a
            // fresh attempt.
            binding.set(false)
        }
    }

    private fun waitForBinder(): IWoyouService {
        val deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            serviceRef.get()?.let { return it }
            Thread.sleep(50)
        }
        throw IOException("Sunmi service did not become ready")
    }

    private fun bindOneOf(): Boolean {
        for (action in SERVICE_INTENTS) {
            // The target package is set explicitly because Android rejects implicit intents in
            // bindService.
            val intent = Intent(action).apply { `package` = SERVICE_INTENT_TO_PACKAGE[action] }
            val ok = try {
                appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                Timber.w(e, "[SunmiDriver] bind attempt failed for $action")
                false
            }
            if (ok) {
                Timber.i("[SunmiDriver] binding to $action")
                return true
            }
        }
        return false
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val svc = binder?.let { IWoyouService.Stub.asInterface(it) }
            serviceRef.set(svc)
            // The latch is released even when svc is null. ensureBound checks for that case
            // separately.
            connectLatch.get()?.countDown()
            val descriptor = runCatching { binder?.interfaceDescriptor }.getOrNull()
            Timber.i("[SunmiDriver] connected (svc=$name, descriptor=$descriptor)")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Once this is cleared, the next ensureBound starts a new bindService call.
            serviceRef.set(null)
            Timber.w("[SunmiDriver] disconnected (svc=$name) — will rebind on next print")
        }
    }

    fun release() {
        // unbindService throws if the connection was never bound, so that error is swallowed here.
        // The probe caches and tableVerified are left as they are.
        runCatching { appContext.unbindService(connection) }
        serviceRef.set(null)
    }

    companion object {
        private const val BIND_TIMEOUT_MS = 12_000L
        // Some firmwares never fire the callback for raw data; 8s grace then move on.
        private const val CALLBACK_GRACE_MS = 8_000L
        // Bytes sent per raw-data binder transaction.
        private const val RAW_CHUNK_BYTES = 4 * 1024

        // Raw Binder transaction codes on the Woyou interface.
        private const val TX_SERVICE_VERSION = 3   // readString
        private const val TX_CUT_PAPER = 33        // 0-arg, auto-cut
        private const val TX_OPEN_DRAWER = 35      // 0-arg, kick cash drawer
        private const val TX_SERIAL = 6            // readString
        private const val TX_MODAL = 8             // readString
        private const val TX_STATE = 32            // readInt (505 = no printer)
        private const val TX_SEND_RAW = 11         // byte[] + callback

        private const val WOYOU_DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

        private const val STATE_NO_PRINTER = 505
        // Re-probe a negative hardware answer at most this often.
        private const val NEGATIVE_RECHECK_MS = 20_000L

        private val SERVICE_PACKAGES = listOf(
            "woyou.aidlservice.jiuiv5",
            "com.sunmi.extprinterservice",
        )
        private val SERVICE_INTENTS = listOf(
            "woyou.aidlservice.jiuiv5.IWoyouService",
        )
        // Package that hosts each service intent.
        private val SERVICE_INTENT_TO_PACKAGE = mapOf(
            "woyou.aidlservice.jiuiv5.IWoyouService" to "woyou.aidlservice.jiuiv5",
        )
    }
}
