package device

import android.content.Context
import com.imin.printerlib.IminPrintService
import java.io.ByteArrayOutputStream

/**
 * Stands in for the built-in printer service of an iMin device (package com.imin.printerservice):
 * the IminPrintService binder IminDriver binds, recording the raw bytes it prints.
 */
class IminPrinterStandIn : IminPrintService.Stub() {

    private val printed = ByteArrayOutputStream()

    /** Every byte printed so far, in order. */
    fun received(): ByteArray = synchronized(printed) { printed.toByteArray() }

    override fun sendRAWData(data: ByteArray?) {
        synchronized(printed) { printed.write(data ?: ByteArray(0)) }
    }

    /**
     * Installs this service on the Robolectric device, with this binder for IminDriver's bind
     * intent.
     */
    fun install(context: Context) = installPrinterService(context, PACKAGE, listOf(ACTION), this)

    companion object {
        const val PACKAGE = "com.imin.printerservice"
        const val ACTION = "com.imin.printerlib.IminPrintService"
    }
}
