package device

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.imin.printerlib.IminPrintService
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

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
     * Installs this service on the Robolectric device: the package with its service, and this
     * binder for IminDriver's bind intent. Binding then calls onServiceConnected directly, as the
     * driver waits for it off the main thread.
     */
    fun install(context: Context) {
        val app = context.applicationContext as Application
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val component = ComponentName(PACKAGE, "$PACKAGE.PrinterService")
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, IntentFilter(ACTION))
        val sa = shadowOf(app)
        sa.setComponentNameAndServiceForBindServiceForIntent(Intent(ACTION).setPackage(PACKAGE), component, this)
        sa.setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    companion object {
        const val PACKAGE = "com.imin.printerservice"
        const val ACTION = "com.imin.printerlib.IminPrintService"
    }
}
