package com.garmenix.printer.agent.printer.bt

/**
 * A Bluetooth device surfaced in the first-run picker.
 */
data class BtCandidate(
    val address: String,
    val name: String?,
    /** [BluetoothClass.Device.Major] bucket as Int (e.g. COMPUTER, IMAGING, PHONE). */
    val majorClass: Int? = null,
    /**
     * Raw Bluetooth Class-of-Device. Used to spot an IMAGING printer
     * even when the major-class bucket doesn't read as IMAGING.
     * Null if not seen.
     */
    val deviceClass: Int? = null,
    /** Already paired with the phone — meaning the pairing happened at OS level. */
    val bonded: Boolean = false,
) {
    /** Display label; falls back to MAC when device didn't advertise a name. */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: address
}
