package com.garmenix.printer.agent.wizard

import android.content.Context
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.printer.PaperWidthGuess
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.PrinterRegistration
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.util.NetworkUtil
import kotlinx.coroutines.CancellationException

/**
 * Talks to a printer for the wizard: prints one test, and registers the printer with
 * Laravel. A built-in router is created fresh for a test print and released afterwards,
 * so it is never held between steps.
 */
class WizardPrinter(context: Context) {

    private val ctx = context.applicationContext
    private val app get() = GarmeNixApp.from(ctx)

    /**
     * Paper width for a target, as a string. Built-in printers use the built-in width
     * guess; everything else uses the registration heuristic for the discovered device.
     */
    fun paperWidthFor(t: WizardTarget): String =
        if (t.kind == WizardKind.BUILTIN) PaperWidthGuess.builtinPaperWidth()
        else PrinterRegistration.paperWidthFor(
            WizardTargets.toDiscovered(t), t.name,
        )

    /**
     * Print one test receipt using the printer settings the merchant chose. Opens a fresh
     * [PrinterManager] (with a new built-in router when needed) and releases the router in
     * `finally`. Returns elapsed ms, or a failure if the print itself fails.
     */
    suspend fun printTest(t: WizardTarget): Result<Long> {
        // Built-in printers with a Bluetooth address print over Bluetooth (toConfig maps them to
        // BLUETOOTH), so only an address-less built-in needs a router.
        val router = if (t.kind == WizardKind.BUILTIN && t.mac == null) BuiltinPrinterRouter(ctx) else null
        return try {
            val pm = PrinterManager(
                db = app.db,
                usbDriver = UsbDriver(ctx),
                bluetoothDriver = BluetoothDriver(ctx),
                builtinRouter = router,
                context = ctx,
            )
            val start = System.currentTimeMillis()
            try {
                pm.printDirect(WizardTargets.toConfig(t, paperWidthFor(t)))
                // Time from just before the print call until it returned.
                Result.success(System.currentTimeMillis() - start)
            } catch (e: CancellationException) {
                // Cancellation of the caller propagates; it is no print failure.
                throw e
            } catch (e: Throwable) {
                // Only print failures become a failure result; an exception while building the
                // manager propagates out of printTest, after the router is released.
                Result.failure(e)
            }
        } finally {
            // Wrapped so that a release error cannot replace the print result or an exception
            // already in flight.
            runCatching { router?.release() }
        }
    }

    /**
     * Register the printer with Laravel, and persist the chosen settings.
     */
    suspend fun register(t: WizardTarget): Result<Unit> = try {
        val laravel = app.laravelClient
        // Make sure we hold a real agent registration before upserting printers.
        laravel.ensureRegistered(
            ip = NetworkUtil.localIpv4(),
            port = app.config.serverPort,
            version = BuildConfig.VERSION_NAME,
        )
        // A built-in printer with a Bluetooth address is registered as a BLUETOOTH printer.
        val registrationTarget = if (t.kind == WizardKind.BUILTIN && t.mac != null) t.copy(kind = WizardKind.BLUETOOTH) else t
        // Only the connection comes from registrationTarget; name and paper width still come from t, so a
        // built-in with an address keeps the built-in width guess.
        val discovered = WizardTargets.toDiscovered(registrationTarget)
        val payload = PrinterRegistration.payloadFor(
            discovered, role = "receipt", name = t.name, paperWidth = paperWidthFor(t),
        )
        val r = laravel.createPrinter(payload)
        // A 422 reporting an existing printer counts as success.
        val dup = r.status == 422 && r.body?.contains("existing_printer") == true
        if (!r.ok && !dup) throw IllegalStateException(r.error ?: "HTTP ${r.status}")

        // Persist the wizard's settings, then request an immediate resync.
        app.config.wizardPrinterJson = t.toJson()
        PrinterAgentService.requestResync()
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
