package com.garmenix.printer.agent.wizard

import com.garmenix.printer.agent.poller.DiscoveredItem
import com.garmenix.printer.agent.printer.PrinterConfig
import com.garmenix.printer.agent.printer.PrinterType

/**
 * Maps the merchant's wizard selection onto the existing printer driver + Laravel client
 * shapes.
 *
 * The wizard's [WizardTarget] carries the connection + identity the merchant discovered;
 * the remaining print settings are fixed defaults so the driver is given a complete
 * [PrinterConfig].
 */
object WizardTargets {

    /** Build the [DiscoveredItem] shape the existing [PrinterRegistration] payload builder expects. */
    fun toDiscovered(t: WizardTarget): DiscoveredItem = DiscoveredItem(
        connection = t.kind.connection,
        ipAddress = t.ip,
        port = t.port,
        vid = t.vid,
        pid = t.pid,
        mac = t.mac,
        product = t.name,
    )

    /**
     * Build a full [PrinterConfig] for a one-shot test print from the selected paper width.
     * Cut is always `"full"`; charset follows the connection.
     */
    fun toConfig(t: WizardTarget, paperWidth: String): PrinterConfig {
        // A built-in printer with a Bluetooth address is driven as a Bluetooth printer, matching
        // how register reports it.
        val type = when (t.kind) {
            WizardKind.LAN -> PrinterType.LAN
            WizardKind.USB -> PrinterType.USB
            WizardKind.BLUETOOTH -> PrinterType.BLUETOOTH
            WizardKind.BUILTIN -> if (t.mac != null) PrinterType.BLUETOOTH else PrinterType.SUNMI_BUILTIN
        }
        // A LAN target without a port falls back to 9100; other kinds keep a null port.
        val port = t.port ?: if (t.kind == WizardKind.LAN) 9100 else null
        // Bluetooth and built-in kinds, including built-ins with an address, get utf-8 and the
        // rest get CP874; only "58" paper gives 32 columns, and any other width string gives 48.
        return PrinterConfig(
            agentId = "wizard-test",
            uuid = null,
            name = t.name,
            type = type,
            ip = t.ip,
            port = port,
            vid = t.vid,
            pid = t.pid,
            mac = t.mac,
            encoding = if (t.kind == WizardKind.BLUETOOTH || t.kind == WizardKind.BUILTIN) "utf-8" else "CP874",
            widthCols = if (paperWidth == "58") 32 else 48,
            paperWidth = paperWidth,
            cutType = "full",
            copies = 1,
            characterCodeTable = null,
            templateCommandsJson = null,
            // Receipts are rendered as raster images.
            renderMode = "raster",
        )
    }
}
