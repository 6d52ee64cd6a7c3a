/*
 * Detects a built-in receipt printer in two ways, a matching bonded Bluetooth device name or
 * builtinAvailable, and either one is enough.
 */
package com.garmenix.printer.agent.ui

import android.bluetooth.BluetoothAdapter

/** Tells whether this device has a built-in receipt printer. */
internal object BuiltinPrinters {
    /**
     * True when a bonded Bluetooth device's name contains "InnerPrinter", or when the built-in
     * printer router finds a vendor printer service.
     */
    suspend fun hasInnerPrinter(activity: PrinterWizardActivity): Boolean {
        @Suppress("DEPRECATION", "MissingPermission")
        val bondedInner = runCatching {
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices
                ?.any { it.name?.contains("InnerPrinter", ignoreCase = true) == true } == true
        }.getOrDefault(false)
        // builtinAvailable is asked only when no bonded name matched, because || stops at the
        // first true.
        return bondedInner || builtinAvailable(activity)
    }
}
