package com.garmenix.printer.agent.wizard

/**
 * The connection kinds the wizard offers. The on-screen labels are Thai
 * (this is a merchant-facing flow); [connection] is the connection value
 * for the kind.
 */
enum class WizardKind(val label: String, val connection: String) {
    /**
     * Declaration order is not the offered order; WizardFlow.kindChoices lists kinds explicitly.
     */
    BUILTIN("เครื่องพิมพ์ในตัวเครื่องขาย", "sunmi_builtin"),
    BLUETOOTH("Bluetooth", "bluetooth"),
    USB("สาย USB (OTG)", "usb"),
    LAN("สายแลน / Wi-Fi (IP)", "lan"),
}
