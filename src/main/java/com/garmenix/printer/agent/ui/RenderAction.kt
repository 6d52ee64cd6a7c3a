/*
 * Callback object that only asks the wizard activity to redraw.
 */
package com.garmenix.printer.agent.ui

internal class RenderAction(
    private val activity: PrinterWizardActivity,
) : () -> Unit {
    override fun invoke() {
        activity.render()
    }
}
