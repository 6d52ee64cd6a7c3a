package com.garmenix.printer.agent.ui

import android.widget.LinearLayout
import com.garmenix.printer.agent.printer.bt.BtCandidate

internal class BluetoothPickListener(
    private val activity: PrinterWizardActivity,
    private val list: LinearLayout,
) : (List<BtCandidate>, Boolean) -> Unit {
    /**
     * Passes each scan result list and the still-scanning flag to the activity, which draws into
     * list.
     */
    override fun invoke(candidates: List<BtCandidate>, scanning: Boolean) {
        activity.showBluetoothCandidates(list, candidates, scanning)
    }
}
