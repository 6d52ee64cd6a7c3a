/*
 * Remembers which activity currently hosts the customer display. onHostStart sets it and
 * onHostStop clears it, and the volatile field lets other threads read host without locking.
 */
package com.garmenix.printer.agent.ui

import android.app.Activity
import android.app.Application

/**
 * The customer display (จอลูกค้า) side of the app: holds the activity that hosts it while that
 * activity is started.
 */
class CustomerDisplayManager(private val app: Application) {
    /** The started host activity, or null while none is started. */
    @Volatile
    var host: Activity? = null
        /**
         * Only onHostStart and onHostStop change host.
         */
        private set

    fun onHostStart(activity: Activity) {
        host = activity
    }

    fun onHostStop() {
        host = null
    }
}
