/*
 * Turns the four real-time status replies into the printer byte plus two de-duplicated message
 * lists; healthy means both lists are empty. Each byte is first checked for the fixed bit pattern,
 * and only bytes that pass are read for condition bits.
 */
package com.garmenix.printer.agent.printer.driver

/**
 * A LAN printer's answer to Epson `DLE EOT 1..4` (printer, offline-cause, error and
 * roll-paper status bytes), decoded into warnings and the critical conditions that stop a print.
 */
data class PrinterStatus(
    /** The `DLE EOT 1` (printer status) byte. */
    val printer: StatusByte,
    val warnings: List<String>,
    val critical: List<String>,
) {
    /** True when the printer reports nothing to warn about. */
    val healthy: Boolean get() = warnings.isEmpty() && critical.isEmpty()

    /** One status byte as received, 0..255. */
    data class StatusByte(val raw: Int) {
        // Bits count from 0 at the least significant end: raw 0x16 has bits 1, 2 and 4 set.
        internal fun bit(n: Int): Boolean = (raw shr n) and 1 == 1

        /** Every ESC/POS status byte has bits 1 and 4 set and bits 0 and 7 clear. */
        internal val valid: Boolean get() = raw and 0x93 == 0x12
    }

    companion object {
        /**
         * Decodes the four reply bytes to `DLE EOT 1`, `2`, `3` and `4`, in that order. A byte that
         * is not shaped like an ESC/POS status byte is only warned about, never read for bits.
         */
        fun decode(buf: ByteArray): PrinterStatus {
            // buf must hold at least four bytes, because destructuring a shorter list throws; any
            // extra bytes are ignored.
            val (printer, offline, error, paper) = buf.take(4).map { StatusByte(it.toInt() and 0xFF) }
            val warnings = mutableListOf<String>()
            val critical = mutableListOf<String>()
            listOf(printer, offline, error, paper).forEachIndexed { i, b ->
                if (!b.valid) warnings += "unrecognised status n=${i + 1} (0x${b.raw.toString(16)})"
            }
            if (printer.valid && printer.bit(3)) warnings += "offline"
            if (offline.valid) {
                if (offline.bit(2)) critical += "cover open"
                if (offline.bit(5)) critical += "paper out"
                if (offline.bit(6)) critical += "error"
            }
            if (error.valid) {
                if (error.bit(2)) critical += "autocutter error"
                if (error.bit(3)) critical += "unrecoverable error"
                if (error.bit(5)) warnings += "auto-recoverable error"
            }
            if (paper.valid) {
                // Paper out needs both bits of the pair: 0x72 (bits 5 and 6 plus the fixed bits 1
                // and 4) reports it.
                if (paper.bit(5) && paper.bit(6)) critical += "paper out"
                if (paper.bit(2) && paper.bit(3)) warnings += "paper near end"
            }
            // distinct drops the second "paper out" when both the offline byte and the roll-paper
            // byte report it.
            return PrinterStatus(printer, warnings.distinct(), critical.distinct())
        }
    }
}
