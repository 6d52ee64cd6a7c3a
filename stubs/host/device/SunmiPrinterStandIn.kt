package device

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IBinder
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Stands in for the built-in printer service of a Sunmi device (package woyou.aidlservice.jiuiv5):
 * one binder that answers both the woyou IWoyouService table (SunmiDriver) and the peripheral
 * library's SunmiPrinterService (SunmiPeripheralDriver), and records the raw bytes it prints.
 */
open class SunmiPrinterStandIn(
    private val version: String = "4.0.0",
    private val serial: String = "STANDIN0001",
    private val modal: String = "T2",
) : IWoyouService.Stub(), SunmiPrinterService {

    /** The printer state it reports: 1 = normal, 505 = no printer. Prints are refused unless 1. */
    @Volatile var state: Int = 1

    /** How many cuts and drawer kicks were asked for through the vendor API. */
    val cuts = AtomicInteger()
    val drawerKicks = AtomicInteger()

    private val printed = ByteArrayOutputStream()

    /** Every byte printed so far, in order. */
    fun received(): ByteArray = synchronized(printed) { printed.toByteArray() }

    override fun getServiceVersion(): String = version
    override fun getPrinterSerialNo(): String = serial
    override fun getPrinterModal(): String = modal
    override fun updatePrinterState(): Int = state

    override fun sendRAWData(data: ByteArray?, callback: ICallback?) {
        if (print(data)) callback?.onRunResult(true) else callback?.onRaiseException(state, notReady())
    }

    override fun sendRAWData(data: ByteArray?, callback: InnerResultCallback?) {
        if (print(data)) callback?.onRunResult(true) else callback?.onRaiseException(state, notReady())
    }

    override fun cutPaper(callback: ICallback?) {
        cuts.incrementAndGet()
        callback?.onRunResult(true)
    }

    override fun cutPaper(callback: InnerResultCallback?) {
        cuts.incrementAndGet()
        callback?.onRunResult(true)
    }

    override fun openDrawer(callback: ICallback?) {
        drawerKicks.incrementAndGet()
        callback?.onRunResult(true)
    }

    override fun openDrawer(callback: InnerResultCallback?) {
        drawerKicks.incrementAndGet()
        callback?.onRunResult(true)
    }

    private fun print(data: ByteArray?): Boolean {
        if (state != 1) return false
        synchronized(printed) { printed.write(data ?: ByteArray(0)) }
        return true
    }

    private fun notReady() = "printer not ready (state=$state)"

    /**
     * Installs this service on the Robolectric device: the package with a service answering the
     * woyou and peripheral actions, and this binder for the woyou bind intent. Binding then calls
     * onServiceConnected directly, as the drivers wait for it off the main thread.
     */
    fun install(context: Context) = installPrinterService(context, PACKAGE, ACTIONS, this)

    companion object {
        const val PACKAGE = "woyou.aidlservice.jiuiv5"
        val ACTIONS = listOf("woyou.aidlservice.jiuiv5.IWoyouService", "com.sunmi.peripheral.printer.InnerPrinterService")
    }
}

/**
 * Installs a device printer service on the Robolectric device: package [pkg] with a service answering
 * [actions], and [binder] for the first action's bind intent. Binding then calls onServiceConnected
 * directly, as the drivers wait for it off the main thread.
 */
internal fun installPrinterService(context: Context, pkg: String, actions: List<String>, binder: IBinder) {
    val app = context.applicationContext as Application
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })
    val component = ComponentName(pkg, "$pkg.PrinterService")
    pm.addServiceIfNotPresent(component)
    actions.forEach { pm.addIntentFilterForService(component, IntentFilter(it)) }
    val sa = shadowOf(app)
    sa.setComponentNameAndServiceForBindServiceForIntent(Intent(actions[0]).setPackage(pkg), component, binder)
    sa.setBindServiceCallsOnServiceConnectedDirectly(true)
}
