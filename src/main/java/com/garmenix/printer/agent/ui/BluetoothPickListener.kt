package com.garmenix.printer.agent.ui

import android.widget.LinearLayout
import com.garmenix.printer.agent.printer.bt.BtCandidate

private class BluetoothPickListener(
    private val activity: PrinterWizardActivity,
    private val list: LinearLayout,
) : (List<BtCandidate>, Boolean) -> Unit {
    /**
     * Passes each scan result list and the permission-denied flag to the activity, which draws
     * into list.
     */
    override fun invoke(candidates: List<BtCandidate>, denied: Boolean) {
        activity.renderPickBluetoothShow(list, candidates, denied)
    }
}
