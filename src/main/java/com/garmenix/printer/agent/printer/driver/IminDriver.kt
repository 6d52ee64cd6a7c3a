/*
 * Drives the iMin built-in printer by binding to one of its Android services and passing raw bytes
 * through it. print moves to the IO dispatcher, calls ensureBound, then writes and sleeps.
 * ensureBound returns the cached binder if there is one. Otherwise it lets exactly one caller bind
 * while any concurrent callers poll in waitForBinder. The binding flag, serviceRef and
 * connectLatch are shared with the ServiceConnection callbacks, which set or clear serviceRef.
 * release unbinds and clears the binder, so the next print binds again.
 */
package com.garmenix.printer.agent.printer.driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import com.imin.printerlib.IminPrintService
import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * iMin built-in printer, reached by binding to the iMin printer service and sending raw
 * ESC/POS bytes through `IminPrintService.sendRAWData`.
 */
class IminDriver(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Cached binder, null until onServiceConnected and again after a disconnect or release; a null
     * here makes the next ensureBound bind anew.
     */
    private val serviceRef = AtomicReference<IminPrintService?>(null)
    /**
     * True while one thread is inside the bind path; compareAndSet in ensureBound lets only that
     * thread call bindService.
     */
    private val binding = AtomicBoolean(false)
    /**
     * A fresh latch per bind attempt, counted down by onServiceConnected to wake the thread
     * waiting in ensureBound.
     */
    private val connectLatch = AtomicReference<CountDownLatch?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            serviceRef.set(IminPrintService.Stub.asInterface(binder))
            // Counted down only after serviceRef is set, so the woken waiter reads a non-null
            // binder.
            connectLatch.get()?.countDown()
            Timber.i("[IminDriver] connected ($name)")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Nothing rebinds here; the shown code binds again only when a later ensureBound finds
            // serviceRef null.
            serviceRef.set(null)
            Timber.w("[IminDriver] disconnected ($name) — will rebind")
        }
    }

    val isAvailable: Boolean
        get() {
            val packageManager = appContext.packageManager
            // True if any of the three packages is installed; this does not show that a bind would
            // succeed.
            return SERVICE_PACKAGES.any { pkg ->
                try {
                    packageManager.getPackageInfo(pkg, 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }
        }

    /**
     * Binds to the iMin printer service (if not bound yet) and sends [bytes] as-is.
     * A bind failure is reported as [PrintNotSentException]; a failed write as [IOException].
     */
    suspend fun print(config: PrinterConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // Bind failures, timeouts included, become PrintNotSentException, so callers can tell that
        // no bytes reached the printer.
        val service = try {
            ensureBound()
        } catch (e: Exception) {
            throw PrintNotSentException("printer service bind failed: ${e.message}", e)
        }
        try {
            service.sendRAWData(bytes)
            // Best-effort drain so a printer cut right after this write doesn't truncate the tail.
            Thread.sleep(WRITE_DRAIN_DELAY_MS)
        } catch (e: Exception) {
            throw IOException("iMin sendRAWData failed: ${e.message}", e)
        }
    }

    private fun ensureBound(): IminPrintService {
        serviceRef.get()?.let { return it }
        // A thread that loses the compareAndSet does not bind; it polls for the winner's binder
        // instead.
        if (!binding.compareAndSet(false, true)) {
            return waitForBinder()
        }
        try {
            // The latch is installed before bindService so that an early onServiceConnected finds
            // it.
            connectLatch.set(CountDownLatch(1))
            val bound = bindOneOf()
            if (!bound) throw IOException("No iMin printer service on this device")
            val latch = connectLatch.get()!!
            // Blocks this IO thread for up to 4500 ms waiting for the callback.
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IOException("iMin service bind timeout (${BIND_TIMEOUT_MS}ms)")
            }
            return serviceRef.get()
                ?: throw IOException("iMin service connected but binder null")
        } finally {
            // Cleared in finally so a failed or timed-out attempt lets the next call try binding
            // again.
            binding.set(false)
        }
    }

    private fun waitForBinder(): IminPrintService {
        // Polls every 50 ms until BIND_TIMEOUT_MS passes, which is about 90 checks of serviceRef.
        val deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            serviceRef.get()?.let { return it }
            Thread.sleep(50)
        }
        throw IOException("iMin service did not become ready")
    }

    private fun bindOneOf(): Boolean {
        // Pairs are tried in order and the loop stops at the first bindService that returns true;
        // a thrown exception counts as false.
        for ((action, pkg) in SERVICE_BINDINGS) {
            val intent = Intent(action).apply { setPackage(pkg) }
            val ok = try {
                appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                Timber.w(e, "[IminDriver] bind attempt failed for $action")
                false
            }
            if (ok) {
                Timber.i("[IminDriver] binding to $action")
                return true
            }
        }
        return false
    }

    fun release() {
        // Wrapped because unbindService throws when the connection was never registered.
        runCatching { appContext.unbindService(connection) }
        serviceRef.set(null)
    }

    companion object {
        private const val BIND_TIMEOUT_MS = 4500L
        /** Give the printer a beat to drain its buffer after our write returns. */
        private const val WRITE_DRAIN_DELAY_MS = 350L

        private val SERVICE_PACKAGES = listOf(
            "com.imin.printerservice",
            "com.imin.print",
            "com.imin.printerlib",
        )

        /**
         * Each pair is an intent action and the package it is bound in. Only two of the three
         * SERVICE_PACKAGES appear here.
         */
        private val SERVICE_BINDINGS = listOf(
            "com.imin.printerlib.IminPrintService" to "com.imin.printerservice",
            "com.imin.print.action.IPrinterService" to "com.imin.print",
        )
    }
}
