package com.garmenix.printer.agent.printer

import com.garmenix.printer.agent.poller.DiscoveredItem

/**
 * Maps a discovered printer + role name to the registration payload.
 * paper_width is always sent.
 */
object PrinterRegistration {

    /**
     * Any connection other than usb, bluetooth or sunmi_builtin registers as lan, with port 9100
     * when none was discovered. Every payload uses poll mode.
     */
    fun payloadFor(item: DiscoveredItem, role: String, name: String,
                   paperWidth: String): Map<String, Any?> = when (item.connection) {
        "usb" -> mapOf(
            "name" to name, "type" to role, "connection" to "usb",
            "usb_vid" to item.vid, "usb_pid" to item.pid,
            "paper_width" to paperWidth, "print_mode" to "poll",
        )
        "bluetooth" -> mapOf(
            "name" to name, "type" to role, "connection" to "bluetooth",
            "mac" to item.mac, "encoding" to "utf-8",
            "paper_width" to paperWidth, "print_mode" to "poll",
        )
        // Built-in head: no hardware identifiers are sent.
        "sunmi_builtin" -> mapOf(
            "name" to name, "type" to role, "connection" to "sunmi_builtin",
            "paper_width" to paperWidth, "print_mode" to "poll",
        )
        else -> mapOf(
            "name" to name, "type" to role, "connection" to "lan",
            "ip_address" to item.ipAddress, "port" to (item.port ?: 9100),
            "paper_width" to paperWidth, "print_mode" to "poll",
        )
    }

    /** The paper_width to send for a discovered device. */
    fun paperWidthFor(item: DiscoveredItem, fallbackName: String): String {
        // Uses the discovered product name when present, otherwise the caller's fallback name, as
        // is.
        val name = item.product ?: fallbackName
        // The built-in test runs before any name guess and checks only item.product, never the
        // fallback name. A name the guess can't read gets "80".
        return when {
            // The built-in head, or a Bluetooth printer whose name marks it as
            // the built-in one, gets the built-in width.
            item.connection == "sunmi_builtin" ||
                (item.connection == "bluetooth" && PaperWidthGuess.isBuiltinName(item.product)) ->
                PaperWidthGuess.builtinPaperWidth()
            else -> PaperWidthGuess.guessFromName(name) ?: "80"
        }
    }
}
