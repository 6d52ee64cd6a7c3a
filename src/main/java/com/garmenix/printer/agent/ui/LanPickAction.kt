/*
 * Selects a LAN printer at ip and port as the wizard target, then redraws the wizard.
 */
package com.garmenix.printer.agent.ui

import com.garmenix.printer.agent.wizard.WizardKind
import com.garmenix.printer.agent.wizard.WizardTarget

internal class LanPickAction(
    private val activity: PrinterWizardActivity,
    private val ip: String,
    private val port: Int,
) : () -> Unit {
    override fun invoke() {
        activity.flow.pick(
            WizardTarget(
                kind = WizardKind.LAN,
                name = "เครื่องพิมพ์ $ip",
                ip = ip,
                port = port,
            ),
        )
        // Redraw after the pick so the screen shows the new selection.
        activity.render()
    }
}
