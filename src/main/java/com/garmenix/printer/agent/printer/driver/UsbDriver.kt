/*
 * Finds USB printers and writes print data to them through the system USB manager, on the IO
 * dispatcher. A device qualifies only if it has a printer-class interface with a bulk OUT
 * endpoint; listing and printing use the same check. Printing opens the device, claims the
 * interface, sends in chunks, and always releases and closes the connection. Errors are split into
 * nothing sent and partly sent, which tells callers whether part of the job reached the printer.
 */
package com.garmenix.printer.agent.printer.driver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.garmenix.printer.agent.printer.PrintNotSentException
import com.garmenix.printer.agent.printer.PrintTruncatedException
import com.garmenix.printer.agent.printer.PrinterConfig
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * USB printer through Android's [UsbManager]: lists attached printer-class (7) devices — the
 * class the manifest's `usb_device_filter` names — and writes raw ESC/POS bytes to the bulk OUT
 * endpoint of the printer interface of the device whose vid/pid a [PrinterConfig] names.
 *
 * vid and pid are 4-digit lowercase hex strings ("04b8"), as the backend stores usb_vid/usb_pid.
 */
class UsbDriver(context: Context) {

    /** One attached USB printer, as the discovery screen and the wizard show it. */
    data class UsbPrinterInfo(
        val vid: String,
        val pid: String,
        val manufacturer: String?,
        val product: String?,
        val serial: String?,
    )

    private val appContext = context.applicationContext
    /**
     * Looked up on each access rather than kept; null when the platform gives no USB service.
     */
    private val usbManager: UsbManager?
        get() = appContext.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** Attached devices that have a printer interface. */
    fun listDevices(): List<UsbPrinterInfo> =
        usbManager?.deviceList.orEmpty().values
            .filter { printerInterface(it) != null }
            .map {
                UsbPrinterInfo(
                    vid = hex4(it.vendorId),
                    pid = hex4(it.productId),
                    manufacturer = it.manufacturerName,
                    product = it.productName,
                    // Reading the serial needs the device permission on newer Android versions.
                    serial = runCatching { it.serialNumber }.getOrNull(),
                )
            }

    /**
     * Sends [bytes] to the device [config] names. A missing device or permission, or a device
     * that can't be opened or claimed, is [PrintNotSentException] (a permission request is shown
     * first, so a later retry can print); a transfer that fails after the first chunk went out is
     * [PrintTruncatedException].
     */
    suspend fun print(config: PrinterConfig, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val manager = usbManager ?: throw PrintNotSentException("USB host not available on this device")
            // The stored hex strings are parsed base 16, so "04b8" becomes 1208; a missing or
            // unparsable id gives null, which matches no device.
            val vid = config.vid?.toIntOrNull(16)
            val pid = config.pid?.toIntOrNull(16)
            // The first attached device with that vid/pid is used, so two identical printers can't
            // be told apart here.
            val device = manager.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
                ?: throw PrintNotSentException("USB printer ${config.vid}:${config.pid} is not attached")
            if (!manager.hasPermission(device)) {
                // requestPermission only posts the dialog and returns, so this attempt fails now
                // instead of waiting for the answer.
                requestPermission(manager, device)
                throw PrintNotSentException("USB permission for ${config.vid}:${config.pid} requested — allow it on screen")
            }
            val iface = printerInterface(device)
                ?: throw PrintNotSentException("USB device ${config.vid}:${config.pid} has no printer interface")
            // printerInterface only returns interfaces that have a bulk OUT endpoint, so this
            // non-null assertion holds.
            val out = bulkOut(iface)!!
            val conn = manager.openDevice(device)
                ?: throw PrintNotSentException("USB open ${config.vid}:${config.pid} failed")
            try {
                // With force set to true, a kernel driver bound to the interface is detached
                // before the claim.
                if (!conn.claimInterface(iface, true)) {
                    throw PrintNotSentException("USB claim interface ${config.vid}:${config.pid} failed")
                }
                var off = 0
                while (off < bytes.size) {
                    // At most 16 KiB per bulkTransfer: a 40,000-byte job goes as 16384, 16384 and
                    // 7232, each advancing off by the count actually written.
                    val len = minOf(CHUNK_BYTES, bytes.size - off)
                    val n = conn.bulkTransfer(out, bytes, off, len, TRANSFER_TIMEOUT_MS)
                    // A failure on the first chunk means no byte reached the printer; a later
                    // failure leaves a partial print, hence the different exception.
                    if (n <= 0 && off == 0) throw PrintNotSentException("USB bulk transfer to ${config.vid}:${config.pid} failed")
                    if (n <= 0) throw PrintTruncatedException("USB transfer cut at $off/${bytes.size} bytes")
                    off += n
                }
                Timber.i("[USB] ${config.vid}:${config.pid} ส่ง ${bytes.size} ไบต์")
            } finally {
                // Release errors are swallowed so that close always runs and any earlier exception
                // is the one that propagates.
                runCatching { conn.releaseInterface(iface) }
                conn.close()
            }
        }
    }

    private fun requestPermission(manager: UsbManager, device: UsbDevice) {
        // The grant dialog result is kept by the system; the next attempt sees hasPermission.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            appContext, 0, Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName), flags,
        )
        runCatching { manager.requestPermission(device, pi) }
            .onFailure { Timber.w("[USB] requestPermission: ${it.message}") }
    }

    /**
     * The first interface of class 7 that has a bulk OUT endpoint; a composite device may list it
     * at any index.
     */
    private fun printerInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER && bulkOut(it) != null }

    private fun bulkOut(iface: UsbInterface): UsbEndpoint? =
        (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }

    /**
     * Zero-padded lowercase hex, as the backend stores it: 1208 becomes "04b8".
     */
    private fun hex4(id: Int): String = String.format(Locale.ROOT, "%04x", id)

    companion object {
        private const val ACTION_USB_PERMISSION = "com.garmenix.printer.agent.USB_PERMISSION"
        private const val CHUNK_BYTES = 16 * 1024
        private const val TRANSFER_TIMEOUT_MS = 5_000
    }
}
