/*
 * Finds Bluetooth devices and pairs with them, using the system adapter. It can list the bonded
 * devices, run a classic discovery scan, or pair with one device by trying PINs in order.
 * Discovery keeps a single receiver in a field, which is dropped when a new scan starts or when
 * the scan finishes. Each pairing attempt suspends on its own receiver until a bond state change
 * or a timeout. Platform exceptions are caught and turned into empty lists, false or a Failed
 * result.
 */
package com.garmenix.printer.agent.printer.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import kotlin.coroutines.resume

/**
 * ค้นหาและจับคู่อุปกรณ์ Bluetooth แบบ Classic: รายการที่ bonded, discovery และ pair ด้วย PIN
 */
@SuppressLint("MissingPermission")
class BtScanner(context: Context) {

    /**
     * Only the application context is kept, and every receiver is registered on it.
     */
    private val ctx: Context = context.applicationContext
    /**
     * The receiver of the running scan, or null when no scan is running.
     */
    private var discoveryReceiver: BroadcastReceiver? = null

    
    /**
     * Looks the adapter up on every call and gives null when the device has no Bluetooth.
     */
    fun getAdapter(): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    val isSupported: Boolean get() = getAdapter() != null
    /**
     * Any exception from the adapter counts as disabled.
     */
    val isEnabled: Boolean get() = runCatching { getAdapter()?.isEnabled == true }.getOrDefault(false)

    /** เครื่องที่ pair แล้ว bonded state = 12 */
    fun bonded(): List<BtCandidate>  =
        runCatching {
            // A null adapter gives an empty list.
            getAdapter()?.bondedDevices.orEmpty().map { it.toCandidate(bonded = true) }
        }.getOrElse {
            Timber.w("[BtScanner] bonded: ${it.message}")
            emptyList()
        }

   
    /**
     * Returns false when there is no adapter or the scan fails to start; the receiver is then
     * already gone and neither callback runs.
     */
    fun startDiscovery(onFound: (BtCandidate) -> Unit, onFinished: () -> Unit): Boolean {
        val adapter = getAdapter() ?: return false
        // Keeps at most one discovery receiver registered at a time.
        stopDiscovery() 

        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val d = i.device() ?: return
                        // Exceptions thrown by onFound are swallowed, so later results still
                        // arrive.
                        runCatching { onFound(d.toCandidate(bonded = d.bondState == BluetoothDevice.BOND_BONDED)) }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        // The receiver is unregistered before onFinished runs, so onFinished can
                        // start a new scan.
                        stopDiscovery()
                        onFinished()
                    }
                }
            }
        }
        val f = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(ctx, r, f, ContextCompat.RECEIVER_EXPORTED)
        discoveryReceiver = r

        val started = runCatching { adapter.startDiscovery() }
            .getOrElse { Timber.w("[BtScanner] startDiscovery: ${it.message}"); false }
        if (!started) stopDiscovery()
        return started
    }

    fun stopDiscovery() {
        runCatching { getAdapter()?.cancelDiscovery() }
        discoveryReceiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        discoveryReceiver = null
    }

    // ---------- Pairing ----------

    sealed class PairResult {
        object Paired : PairResult()
        data class Failed(val reason: String) : PairResult()
    }

   
    /**
     * Each PIN gets up to perAttemptMs, and the first success returns Paired. Otherwise the
     * message from the last attempt is returned: with the default PINs, a rejected 0000 followed
     * by a timeout on 1234 gives the 30-second timeout message.
     */
    suspend fun pair(address: String, pins: List<String> = DEFAULT_PINS, perAttemptMs: Long = 30_000): PairResult {
        val adapter = getAdapter() ?: return PairResult.Failed("เครื่องนี้ไม่มี Bluetooth")
        val dev = runCatching { adapter.getRemoteDevice(address) }.getOrNull()
            ?: return PairResult.Failed("ที่อยู่อุปกรณ์ไม่ถูกต้อง")

        // An existing bond returns Paired without trying any PIN.
        if (runCatching { dev.bondState }.getOrNull() == BluetoothDevice.BOND_BONDED) return PairResult.Paired

        runCatching { adapter.cancelDiscovery() }

        var lastErr = "จับคู่ไม่สำเร็จ"
        // An empty list still makes one attempt with an empty PIN, which bondOnce never sends.
        for (pin in pins.ifEmpty { listOf("") }) {
            // A null result means the attempt timed out; the cancellation then unregisters that
            // attempt's receiver.
            val ok = withTimeoutOrNull(perAttemptMs) { dev.bondOnce(pin) }
            if (ok == true) return PairResult.Paired
            lastErr = when (ok) {
                // Uses integer division, so 30000 ms shows as 30 and 1500 ms as 1.
                null -> "หมดเวลารอจับคู่ (${perAttemptMs / 1000} วิ)"
                else -> "รหัส $pin ไม่ผ่าน"
            }
            Timber.w("[BtScanner] pair $address pin=$pin → $lastErr")
        }
        return PairResult.Failed(lastErr)
    }

    /** pair 1 รอบ ตอบ true/false */
    private suspend fun BluetoothDevice.bondOnce(pin: String): Boolean = suspendCancellableCoroutine { cont ->
        val dev = this
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val d = i.device() ?: return
                // Broadcasts about other devices are ignored; addresses are compared without
                // regard to case.
                if (!d.address.equals(dev.address, ignoreCase = true)) return
                when (i.action) {
                    BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                        val variant = i.getIntExtra(
                            BluetoothDevice.EXTRA_PAIRING_VARIANT,
                            -1
                        )
                        // Only the PIN variant is answered, and only with a non-empty PIN;
                        // anything else leaves the request unhandled here.
                        if (variant == BluetoothDevice.PAIRING_VARIANT_PIN && pin.isNotEmpty()) {
                            runCatching {
                                d.setPin(pin.toByteArray())
                                // Stops lower-priority receivers from getting this request when it
                                // is an ordered broadcast; priority 999 below puts this receiver
                                // ahead of them.
                                abortBroadcast()
                            }.onFailure { Timber.w("[BtScanner] setPin: ${it.message}") }
                        }
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val state = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                        val prev = i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                        when {
                            state == BluetoothDevice.BOND_BONDED -> finish(true)
                            // Only a drop from BONDING to NONE counts as failure; any other change
                            // keeps waiting until the timeout.
                            state == BluetoothDevice.BOND_NONE && prev == BluetoothDevice.BOND_BONDING -> finish(false)
                        }
                    }
                }
            }
            // Resumes at most once, because later broadcasts or cancellation can arrive after the
            // attempt has ended.
            private fun finish(result: Boolean) {
                runCatching { ctx.unregisterReceiver(this) }
                if (cont.isActive) cont.resume(result)
            }
        }
        val f = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            priority = 999
        }
        ContextCompat.registerReceiver(ctx, r, f, ContextCompat.RECEIVER_EXPORTED)
        cont.invokeOnCancellation { runCatching { ctx.unregisterReceiver(r) } }

        // If createBond returns false or throws, the attempt ends at once with false, and pair
        // reports it as a rejected PIN.
        if (runCatching { createBond() }.getOrDefault(false).not()) {
            runCatching { ctx.unregisterReceiver(r) }
            if (cont.isActive) cont.resume(false)
        }
    }

    // ---------- helpers ----------
    private fun BluetoothDevice.toCandidate(bonded: Boolean) = BtCandidate(
        address = address,
        name = runCatching { name }.getOrNull(),
        majorClass = runCatching { bluetoothClass?.majorDeviceClass }.getOrNull(),
        deviceClass = runCatching { bluetoothClass?.deviceClass }.getOrNull(),
        bonded = bonded,
    )

    /**
     * API 33 and up uses the typed getParcelableExtra; older releases use the deprecated untyped
     * form.
     */
    private fun Intent.device(): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else
            @Suppress("DEPRECATION") getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

    /**
     * These PINs are tried in order when pair gets no pins argument.
     */
    companion object {
        // ลำดับ PIN ที่ลอง
        val DEFAULT_PINS = listOf("0000", "1234")
    }
}
