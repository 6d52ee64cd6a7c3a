/*
 * Click action for a Bluetooth scan result that makes it the wizard's target by display name and
 * address.
 */
package com.garmenix.printer.agent.ui

import com.garmenix.printer.agent.printer.bt.BtCandidate
import com.garmenix.printer.agent.wizard.WizardKind
import com.garmenix.printer.agent.wizard.WizardTarget

/** Pairs the candidate if needed, then selects it and re-renders. */
internal class PickBluetoothAction(
    private val activity: PrinterWizardActivity,
    private val candidate: BtCandidate,
) : () -> Unit {
    override fun invoke() {
        activity.btPairFlow.stop()
        // The pick and redraw run only inside the callback, so nothing is selected until
        // pairIfNeeded invokes it.
        activity.btPairFlow.pairIfNeeded(candidate) {
            activity.flow.pick(
                WizardTarget(WizardKind.BLUETOOTH, candidate.displayName, candidate.address),
            )
            activity.render()
        }
    }
}
