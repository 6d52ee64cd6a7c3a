package com.garmenix.printer.agent.printer.bt

/**
 * Scores BT devices by how likely they're a receipt printer.
 *
 * Priority, highest to lowest:
 *   PRINTER — name contains a printer/POS keyword OR DeviceClass major = IMAGING
 *   UNKNOWN — no class, MISC/UNCATEGORIZED major, or an unlisted major
 *   OTHER   — known phone/laptop/wearable/peripheral/audio-video class
 *
 * UNKNOWN sits between them: a nameless MISC device could be an unbranded
 * thermal printer, so it stays in the list, but below the likely printers.
 */
object BtDeviceRanker {

    /**
     * The merge sort uses order as its primary key, with lower values listed first.
     */
    enum class Rank(val order: Int) {
        PRINTER(0),
        UNKNOWN(1),
        OTHER(2),
    }

    // android.bluetooth.BluetoothClass.Device.Major values, as plain ints.
    const val MAJOR_MISC = 0x0000
    const val MAJOR_COMPUTER = 0x0100
    const val MAJOR_PHONE = 0x0200
    const val MAJOR_AUDIO_VIDEO = 0x0400
    const val MAJOR_PERIPHERAL = 0x0500
    const val MAJOR_IMAGING = 0x0600
    const val MAJOR_WEARABLE = 0x0700

    const val MAJOR_UNCATEGORIZED = 0x1F00

    /** Printer-bit (bit 7) inside Class-of-Device. */
    const val IMAGING_PRINTER_BIT = 0x80

    /**
     * Substrings (lowercased) that strongly suggest the device is a printer.
     * Covers: generic words + common ESC/POS branding lines —
     * XP-/PT-/MTP/RPP/Xprinter/Goojprt/MHT/HM-E/BT-58/etc.
     */
    private val PRINTER_NAME_HINTS = listOf(
        "print", "printer", "pos",
        "mtp", "rpp", "pt-", "pt2", "xp-", "xprinter",
        "zj-", "zjiang", "goojprt", "gprinter", "innerprinter",
        "thermal", "receipt", "58mm", "80mm",
        "bt-58", "bt58", "mht-", "hm-e", "rongta", "hprt", "hoin",
        "munbyn", "epson", "tm-", "bixolon",
        "spp-r", "peripage", "paperang", "sunmi",
        "label", "qr-", "milestone",
        "issyzone", "netum",
    )

    /**
     * Default to UNKNOWN when both signals (name + class) are missing — don't
     * eliminate, but don't promote either.
     */
    fun rankOf(c: BtCandidate): Rank {
        val name = c.name?.lowercase().orEmpty()
        // The name is checked before the class, so a device named "POS-58" still ranks PRINTER
        // even if its class says PHONE.
        if (name.isNotEmpty() && PRINTER_NAME_HINTS.any { it in name }) {
            return Rank.PRINTER
        }
        if (c.majorClass == MAJOR_IMAGING) return Rank.PRINTER
        // The raw Class-of-Device may carry IMAGING with the printer-bit (0x80) even when the major
        // bucket doesn't — catch them here so they still rank PRINTER instead of UNKNOWN.
        if (c.deviceClass != null && (c.deviceClass and 0x1F00) == MAJOR_IMAGING && (c.deviceClass and IMAGING_PRINTER_BIT) != 0) {
            return Rank.PRINTER
        }
        // Majors not listed here, such as 0x0300 or 0x0800, fall to UNKNOWN rather than OTHER.
        return when (c.majorClass) {
            null, MAJOR_MISC, MAJOR_UNCATEGORIZED -> Rank.UNKNOWN
            MAJOR_PHONE, MAJOR_AUDIO_VIDEO, MAJOR_COMPUTER,
            MAJOR_WEARABLE, MAJOR_PERIPHERAL,
            -> Rank.OTHER
            else -> Rank.UNKNOWN
        }
    }

    /** True when we're confident this is a printer (name keyword OR IMAGING class). */
    fun isLikelyPrinter(c: BtCandidate): Boolean = rankOf(c) == Rank.PRINTER

    /**
     * Merge candidates from multiple sources, dedupe by uppercased address,
     * and sort by rank, then bonded, then named, then display name.
     */
    fun merge(vararg lists: List<BtCandidate>): List<BtCandidate> {
        val byAddr = LinkedHashMap<String, BtCandidate>()
        for (list in lists) {
            for (c in list) {
                // Uppercasing the key merges "aa:bb:.." and "AA:BB:.." into one entry.
                val key = c.address.uppercase()
                // The first list to mention an address wins. Later lists only fill a blank name,
                // null classes or a false bonded flag, so the order of the lists passed in decides
                // which name is shown. The stored address keeps its first-seen casing.
                byAddr[key] = byAddr[key]?.let { existing ->
                    // Keep the existing entry's fields, filling gaps from the new one.
                    val nameSrc = existing.name?.takeIf { it.isNotBlank() } ?: c.name
                    existing.copy(
                        name = nameSrc,
                        majorClass = existing.majorClass ?: c.majorClass,
                        deviceClass = existing.deviceClass ?: c.deviceClass,
                        bonded = existing.bonded || c.bonded,
                    )
                } ?: c
            }
        }
        // Rank is compared first, so a bonded UNKNOWN device still sorts below an unbonded
        // PRINTER. sortedWith is stable, so entries that tie on all four keys keep their
        // first-seen order.
        return byAddr.values.sortedWith(
            compareBy(
                { rankOf(it).order },
                { if (it.bonded) 0 else 1 },          // bonded above un-bonded within same rank
                { if (it.name.isNullOrBlank()) 1 else 0 }, // named above nameless within same bonded group
                { it.displayName.lowercase() },
            ),
        )
    }
}
