package com.garmenix.printer.agent.printer.driver

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Driver สำหรับ **Sunmi Inner Printer** ผ่านไลบรารีอย่างเป็นทางการ
 * (`InnerPrinterManager` + `SunmiPrinterService`).
 *
 * flow: `bindService` → `sendRAWData(bytes, callback)` → รอ callback
 * (success/error/timeout) → แจ้ง success หรือ throw
 *
 * [isAvailable] ใช้ query service intent `woyou.aidlservice.jiuiv5.IWoyouService` /
 * `com.sunmi.peripheral.printer.InnerPrinterService` (+ package `woyou.aidlservice.jiuiv5`)
 * เพื่อตรวจว่ามี printer service บนเครื่องนี้หรือไม่
 */
class SunmiPeripheralDriver(private val context: Context) {

    @Volatile private var service: SunmiPrinterService? = null
    private val bindLock = Any()
    /** The callback the service was bound with; release unbinds with it. */
    private var bindCallback: InnerPrinterCallback? = null

    /**
     * ตรวจว่ามี SDK printer service บนเครื่องนี้หรือไม่ (query intent — ไม่ bind)
     *
     * `queryIntentServices` คืน empty ทุก action หรือ query พัง → false
     */
    val isAvailable: Boolean get() = try {
        val pm: PackageManager = context.packageManager
        // any stops at the first action that has a matching service in PERIPHERAL_PACKAGE.
        PERIPHERAL_ACTIONS.any { action ->
            pm.queryIntentServices(Intent(action).setPackage(PERIPHERAL_PACKAGE), 0).isNotEmpty()
        }
    } catch (_: Exception) { false }

    /**
     * ส่ง raw ESC/POS bytes ไป inner printer.
     *
     * - [PrintNotSentException] — bind service ไม่สำเร็จ ยังไม่ได้ส่ง byte ใด ๆ
     * - [IOException] — `sendRAWData` พัง, printer report error ผ่าน callback,
     *   หรือ callback timeout แต่ printer state ไม่ใช่ STATE_NORMAL/STATE_PREPARING
     * - ไม่ throw → ส่งสำเร็จ
     */
    suspend fun print(config: PrinterConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // Any failure in ensureBound, including its own IOExceptions, means no byte was sent. It
        // is rethrown as PrintNotSentException so the caller can tell.
        val sv = try {
            ensureBound()
        } catch (e: Exception) {
            throw PrintNotSentException("printer service bind failed: ${e.message}", e)
        }
        val done = CountDownLatch(1)
        val err = AtomicReference<String?>(null)
        val finalCb = object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                // compareAndSet keeps the first error reported. A later callback from the same job
                // cannot overwrite it.
                if (!isSuccess) err.compareAndSet(null, "sunmi onRunResult=false")
                done.countDown()
            }
            override fun onReturnString(result: String?) {}
            override fun onRaiseException(code: Int, msg: String?) {
                err.compareAndSet(null, "sunmi exception code=$code msg=$msg")
                done.countDown()
            }
            override fun onPrintResult(code: Int, msg: String?) {
                if (code != 0) err.compareAndSet(null, "sunmi printResult code=$code msg=$msg")
                done.countDown()
            }
        }
        val silent = object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {}
            override fun onReturnString(result: String?) {}
            override fun onRaiseException(code: Int, msg: String?) {
                err.compareAndSet(null, "sunmi exception code=$code msg=$msg")
            }
            override fun onPrintResult(code: Int, msg: String?) {}
        }
        // ข้อมูลที่ยาวเกิน RAW_CHUNK_BYTES แตกเป็น chunk ละ ≤4KB แล้วเรียก sendRAWData ทีละ chunk;
        // chunk สุดท้ายใช้ finalCb รอผลของทั้ง job; chunk กลาง ๆ ใช้ cb ที่เก็บเฉพาะ error
        try {
            // Exactly RAW_CHUNK_BYTES (4096) bytes still goes out in a single call.
            if (bytes.size > RAW_CHUNK_BYTES) {
                var off = 0
                while (off < bytes.size) {
                    val len = minOf(RAW_CHUNK_BYTES, bytes.size - off)
                    val end = off + len
                    // Only the last chunk gets finalCb, so the latch is released once per job.
                    // Errors from middle chunks are recorded by silent but never release the
                    // latch.
                    val cb = if (end >= bytes.size) finalCb else silent
                    sv.sendRAWData(bytes.copyOfRange(off, end), cb)
                    off = end
                }
                // Chunk count is rounded up. For example, 10000 bytes gives (10000 + 4095) / 4096
                // = 3 chunks of 4096, 4096 and 1808.
                Timber.i("[SunmiPeripheral] sent ${bytes.size} bytes in ${(bytes.size + RAW_CHUNK_BYTES - 1) / RAW_CHUNK_BYTES} chunks")
            } else {
                sv.sendRAWData(bytes, finalCb)
            }
        } catch (e: Exception) {
            // With chunked data, earlier chunks may already be at the printer when a later call
            // fails. That is why this is an IOException and not PrintNotSentException.
            throw IOException("Sunmi peripheral sendRAWData failed: ${e.message}", e)
        }
        // Whichever finalCb callback fires first releases the latch. err is read only after that,
        // so an error recorded before the release is seen.
        if (done.await(CALLBACK_GRACE_MS, TimeUnit.MILLISECONDS)) {
            err.get()?.let { throw IOException(it) }
            return@withContext
        }
        // callback ไม่กลับภายใน grace budget — ตรวจ printer state:
        // STATE_NORMAL(1)/PREPARING(2) หรืออ่าน state ไม่ได้ = ถือว่าส่งงานแล้ว ไม่ throw
        val st = runCatching { sv.updatePrinterState() }.getOrNull()
        Timber.w("[SunmiPeripheral] no print callback within ${CALLBACK_GRACE_MS}ms — state=$st; treating as submitted")
        // Only a readable state other than STATE_NORMAL or STATE_PREPARING counts as a failure.
        if (st != null && st != STATE_NORMAL && st != STATE_PREPARING) {
            throw IOException("Sunmi peripheral: printer state=$st (ไม่พร้อมพิมพ์)")
        }
    }

    /**
     * สั่งเปิดลิ้นชักผ่าน inner printer (cash drawer).
     *
     * เรียก `openDrawer` ผ่าน reflection เพราะ service บางเวอร์ชันไม่มีเมธอดนี้;
     * ไม่มี → throw [IOException]
     */
    suspend fun openDrawer() = withContext(Dispatchers.IO) {
        // Bind failures here propagate as IOException, not PrintNotSentException.
        val sv = ensureBound()
        val cb = object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {}
            override fun onReturnString(result: String?) {}
            override fun onRaiseException(code: Int, msg: String?) {}
            override fun onPrintResult(code: Int, msg: String?) {}
        }
        // getMethod on the runtime class finds only public methods. A missing method gives null,
        // not an exception.
        val m = runCatching { sv.javaClass.getMethod("openDrawer", InnerResultCallback::class.java) }.getOrNull()
        if (m == null) {
            throw IOException("Sunmi peripheral: ไลบรารีเวอร์ชันนี้ไม่มีเมธอด openDrawer")
        }
        runCatching { m.invoke(sv, cb) }.onFailure {
            throw IOException("Sunmi peripheral openDrawer failed: ${it.message}", it)
        }
        Timber.i("[SunmiPeripheral] openDrawer ผ่าน API ทางการแล้ว")
    }

    /**
     * ตัดกระดาษผ่าน API `cutPaper(cb)` ของ service — เรียกผ่าน reflection เช่นเดียวกับ
     * openDrawer; ไม่มีเมธอด → throw [IOException]
     */
    suspend fun cutPaper() = withContext(Dispatchers.IO) {
        val sv = ensureBound()
        val cb = object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {}
            override fun onReturnString(result: String?) {}
            override fun onRaiseException(code: Int, msg: String?) {}
            override fun onPrintResult(code: Int, msg: String?) {}
        }
        val cutM = runCatching { sv.javaClass.getMethod("cutPaper", InnerResultCallback::class.java) }.getOrNull()
        if (cutM == null) throw IOException("Sunmi peripheral: ไลบรารีเวอร์ชันนี้ไม่มีเมธอด cutPaper")
        runCatching { cutM.invoke(sv, cb) }.onFailure {
            throw IOException("Sunmi peripheral cutPaper failed: ${it.message}", it)
        }
        Timber.i("[SunmiPeripheral] cutPaper ผ่าน API ทางการแล้ว")
    }

    /** bind ครั้งเดียว (lazy + memo) — คนแรก block สูงสุด [BIND_TIMEOUT_MS]; fail ไม่
     *  บันทึกไว้ ลองใหม่ได้ครั้งหน้า */
    private fun ensureBound(): SunmiPrinterService {
        service?.let { return it }
        // Concurrent callers block here for up to BIND_TIMEOUT_MS while the first one binds.
        synchronized(bindLock) {
            // Checked again under the lock: a caller that waited here may find the service already
            // bound by the caller before it.
            service?.let { return it }
            val latch = CountDownLatch(1)
            val bound = try {
                InnerPrinterManager.getInstance().bindService(context, object : InnerPrinterCallback() {
                    override fun onConnected(s: SunmiPrinterService) {
                        // service is set before the latch is released, so the waiting thread sees
                        // it after await returns.
                        service = s
                        Timber.i("[SunmiPeripheral] connected (official printerlibrary)")
                        latch.countDown()
                    }
                    override fun onDisconnected() {
                        Timber.w("[SunmiPeripheral] service disconnected")
                        service = null
                    }
                }.also { bindCallback = it })
            } catch (e: Exception) {
                throw IOException("Sunmi peripheral bind error: ${e.message}", e)
            }
            if (!bound) {
                throw IOException("Sunmi peripheral printer service not available on this device")
            }
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IOException("Sunmi peripheral bind timeout after ${BIND_TIMEOUT_MS}ms")
            }
            // onDisconnected may have cleared service between connect and this read.
            return service ?: throw IOException("Sunmi peripheral connected but service is null")
        }
    }

    /** ปล่อย binding */
    fun release() {
        if (service == null) return
        // Cleared before unbinding, so the next ensureBound binds again instead of reusing a
        // released service.
        service = null
        try {
            InnerPrinterManager.getInstance().unBindService(context, bindCallback)
        } catch (_: Throwable) { /* best-effort */ }
    }

    companion object {
        private const val PERIPHERAL_PACKAGE = "woyou.aidlservice.jiuiv5"
        private val PERIPHERAL_ACTIONS = listOf(
            PERIPHERAL_PACKAGE + ".IWoyouService",
            "com.sunmi.peripheral.printer.InnerPrinterService",
        )
        /** เวลารอ bind service สูงสุด */
        private const val BIND_TIMEOUT_MS = 10_000L
        /** รอ callback การพิมพ์สูงสุดก่อนตัดสินด้วย updatePrinterState */
        private const val CALLBACK_GRACE_MS = 8_000L
        private const val STATE_NORMAL = 1        // updatePrinterState: รับงานได้
        private const val STATE_PREPARING = 2     // กำลังเตรียม — พิมพ์ต่อในคิว
        /** ต่อ sendRAWData ≤4KB (ดูใน [print]) */
        private const val RAW_CHUNK_BYTES = 4096
    }
}
