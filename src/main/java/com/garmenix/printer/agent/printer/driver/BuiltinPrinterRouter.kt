/*
 * Chooses which on-device printer SDK driver serves print, drawer and cut requests, and forwards
 * each call to it. All three drivers are built up front from the same context. getVendor runs
 * detectVendor on first use and caches only a found vendor in resolvedVendor. Detection prefers a
 * driver whose vendor name appears in Build.MANUFACTURER, then falls back to whichever driver
 * reports itself available in a fixed order.
 */
package com.garmenix.printer.agent.printer.driver

import android.content.Context
import android.os.Build
import com.garmenix.printer.agent.printer.PrinterConfig
import timber.log.Timber

/**
 * Picks the OEM built-in driver that actually exists on this device. The
 * manufacturer is used as a hint, and each SDK's `isAvailable()` is asked
 * at first use; a found vendor is cached.
 *
 * Detection order:
 *   1. SUNMI_NEW — [SunmiPeripheralDriver]. Manufacturer hint wins if
 *      present, else generic scan.
 *   2. SUNMI     — [SunmiDriver]. Only hit if SUNMI_NEW isn't available.
 *   3. IMIN      — [IminDriver].
 *   4. NONE      — operations throw IllegalStateException.
 */
class BuiltinPrinterRouter(context: Context) {

    /**
     * NONE is returned but never cached.
     */
    enum class Vendor { SUNMI_NEW, SUNMI, IMIN, NONE }

    /**
     * All three drivers are built eagerly, even though only one is ever routed to, which is why
     * release frees each of them.
     */
    private val sunmi    = SunmiDriver(context)
    private val sunmiNew = SunmiPeripheralDriver(context)
    private val imin     = IminDriver(context)

    @Volatile private var resolvedVendor: Vendor? = null

    /** Return the vendor of this device; caches it once a vendor is found. */
    fun getVendor(): Vendor {
        resolvedVendor?.let { return it }
        val detected = detectVendor()
        // NONE is not stored, so on a device without a vendor every later call repeats the
        // availability probes.
        if (detected != Vendor.NONE) resolvedVendor = detected
        return detected
    }

    fun isAvailable(): Boolean = getVendor() != Vendor.NONE

    suspend fun print(config: PrinterConfig, bytes: ByteArray) {
        when (getVendor()) {
            Vendor.SUNMI_NEW -> sunmiNew.print(config, bytes)
            Vendor.SUNMI     -> sunmi.print(config, bytes)
            Vendor.IMIN      -> imin.print(config, bytes)
            // The message includes Build.MANUFACTURER to show which device had no built-in
            // service.
            Vendor.NONE -> throw IllegalStateException(
                "No built-in printer service on this device (manufacturer=${Build.MANUFACTURER}). " +
                "Switch to network/USB/Bluetooth connection.",
            )
        }
    }

    /**
     * Open the cash drawer connected to the built-in printer.
     *   SUNMI_NEW   → [SunmiPeripheralDriver.openDrawer]
     *   SUNMI       → [SunmiDriver.openDrawer]
     *   IMIN        → UnsupportedOperationException (use ESC/POS instead).
     *   NONE        → IllegalStateException.
     */
    suspend fun openDrawer() {
        when (getVendor()) {
            Vendor.SUNMI_NEW -> sunmiNew.openDrawer()
            Vendor.SUNMI     -> sunmi.openDrawer()
            // IMIN throws UnsupportedOperationException rather than the IllegalStateException used
            // for NONE, so callers can tell "no such API" apart from "no printer".
            Vendor.IMIN      -> throw UnsupportedOperationException(
                "iMin: ไม่มี API เปิดลิ้นชัก — ใช้ ESC/POS แทน",
            )
            Vendor.NONE -> throw IllegalStateException("ไม่พบเครื่องพิมพ์ในตัวบนอุปกรณ์นี้")
        }
    }

    /**
     * Cut the paper. Same routing as [openDrawer].
     *
     *   SUNMI_NEW   → [SunmiPeripheralDriver.cutPaper]
     *   SUNMI       → [SunmiDriver.cutPaper]
     *   IMIN        → UnsupportedOperationException (use ESC/POS instead).
     *   NONE        → IllegalStateException.
     */
    suspend fun cutPaper() {
        when (getVendor()) {
            Vendor.SUNMI_NEW -> sunmiNew.cutPaper()
            Vendor.SUNMI     -> sunmi.cutPaper()
            Vendor.IMIN      -> throw UnsupportedOperationException(
                "iMin: ไม่มี API ตัดกระดาษ — ใช้ ESC/POS แทน",
            )
            Vendor.NONE -> throw IllegalStateException("ไม่พบเครื่องพิมพ์ในตัวบนอุปกรณ์นี้")
        }
    }

    /** Release every SDK's bindings, ignoring failures. */
    fun release() {
        // Each release is wrapped separately, so one failing SDK does not stop the others from
        // being released.
        runCatching { sunmiNew.release() }
        runCatching { sunmi.release() }
        runCatching { imin.release() }
    }

    @Suppress("ReturnCount")
    private fun detectVendor(): Vendor {
        // Lowercased so that a manufacturer string such as "SUNMI" matches the lowercase hints.
        val manufacturer = Build.MANUFACTURER.lowercase()

        // Manufacturer hint first, but only if the matching driver is
        // actually available.
        if (manufacturer.contains("sunmi") && sunmiNew.isAvailable) {
            return Vendor.SUNMI_NEW.also { logChoice(it) }
        }
        // Reached on a SUNMI-branded device only when the peripheral driver reports itself
        // unavailable.
        if (manufacturer.contains("sunmi") && sunmi.isAvailable) {
            return Vendor.SUNMI.also { logChoice(it) }
        }
        if (manufacturer.contains("imin") && imin.isAvailable) {
            return Vendor.IMIN.also { logChoice(it) }
        }

        // No matching hint — try each by availability in preference order.
        if (sunmiNew.isAvailable) return Vendor.SUNMI_NEW.also { logChoice(it) }
        if (sunmi.isAvailable)    return Vendor.SUNMI.also { logChoice(it) }
        if (imin.isAvailable)     return Vendor.IMIN.also { logChoice(it) }

        // Returned when no driver reports itself available.
        return Vendor.NONE
    }

    private fun logChoice(v: Vendor) =
        Timber.i("[BuiltinPrinterRouter] vendor=$v (mfr=${Build.MANUFACTURER}, model=${Build.MODEL})")
}
