/*
 * Seeds the app's Room database with two pending jobs, one dead letter, four idempotency keys and
 * one cached printer, then drives MaintenanceActivity. Its storage text lists one count per line
 * after a colon, which shows parses, and each clear button must empty only its own table. One test
 * starts PrinterAgentService with a LAN printer reporting paper out and checks that clearing the
 * queue stops the held jobs. The last test confirms a factory reset that empties all four tables,
 * drops the token and host, and opens SetupActivity.
 */
package com.garmenix.printer.agent.ui

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.databinding.ActivityMaintenanceBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import printer.LanPrinterStandIn

/** The maintenance screen counts the real database's tables and clears each of them. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    /**
     * A getter, so each use reads app.db afresh rather than keeping one captured instance.
     */
    private val db get() = app.db
    private var service: ServiceController<PrinterAgentService>? = null

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        db.clearAllTables()
        db.pendingJobDao().insert(PendingJobEntity("J1", "P1", "receipt", null, "{}", 1L))
        db.pendingJobDao().insert(PendingJobEntity("J2", "P1", "receipt", null, "{}", 2L))
        db.deadLetterDao().insert(DeadLetterEntity("J0", "P1", "receipt", "{}", "cut off", 1L))
        // Four keys with different prefixes; after the two dedup buttons run, the count goes from
        // 4 to 2 to 0.
        listOf("test:1", "preview:2", "fin:CUT-3", "order-4").forEach { db.idempotencyDao().upsert(IdempotencyEntity(it, 1L)) }
        cachePrinter(9100)
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private suspend fun cachePrinter(port: Int) = db.printerCacheDao().upsert(listOf(PrinterCacheEntity("P1", null,
        "Counter", "lan", "receipt", "127.0.0.1", port, null, null, null, "CP874", null, 48, "80", null, false, 1, null, "text", 0L)))

    private fun open(): ActivityMaintenanceBinding {
        val activity = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        return ActivityMaintenanceBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    /**
     * Keeps the text after the first colon of each line and waits for the four counts in order.
     * For example, shows(2, 1, 4, 1) needs the lines to read 2, 1, "4 keys" and 1.
     */
    private fun ActivityMaintenanceBinding.shows(pending: Int, dlq: Int, keys: Int, cache: Int) = uiWait {
        tvStorage.text.toString().lines().map { it.substringAfter(':').trim() } ==
            listOf("$pending", "$dlq", "$keys keys", "$cache")
    }

    @Test
    fun countsEachTableAndEachClearEmptiesItsOwn() {
        val b = open()
        b.shows(2, 1, 4, 1)
        assertTrue(b.tvDiagnostics.text.contains("• P1 | Counter | lan | 127.0.0.1:9100"))

        b.btnClearQueue.performClick(); b.shows(0, 1, 4, 1)
        b.btnClearDlq.performClick(); b.shows(0, 0, 4, 1)
        // The plain button clears only the transient (test/preview) keys.
        b.btnClearDedup.performClick(); b.shows(0, 0, 2, 1)
        b.btnClearCache.performClick(); b.shows(0, 0, 2, 0)
        assertTrue(b.tvDiagnostics.text.contains("(none — agent not synced yet)"))
        // Clearing every key, financial ones included, asks first.
        b.btnClearDedupAll.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        b.shows(0, 0, 0, 0)
        assertEquals(0, runBlocking { db.idempotencyDao().count() })
    }

    @Test
    fun clearQueueStopsTheJobsTheRunningServicesLaneHolds() {
        val printer = LanPrinterStandIn(lanDir()).apply { status = LanPrinterStandIn.PAPER_OUT }
        // Re-caches P1 at the port the printer actually listens on, in place of the 9100 set by
        // setUp.
        runBlocking(Dispatchers.IO) { cachePrinter(printer.start()) }
        // No backend runs in this test; the host points at a loopback port nothing listens on.
        app.config.laravelHost = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        app.config.serverPort = ServerSocket(0).use { it.localPort }
        val b = open()
        // The service resumes J1 and J2 into the lane of the switched-off printer, which keeps retrying.
        service = Robolectric.buildService(PrinterAgentService::class.java).create().startCommand(0, 1)
        // Waits until the paper-out printer has been contacted, so the jobs are held by the
        // running service when the queue is cleared.
        uiWait { printer.received().isNotEmpty() }
        // Only the pending count drops; the dead letter, keys and cache stay as they were.
        b.btnClearQueue.performClick(); b.shows(0, 1, 4, 1)
        val tried = printer.received().size
        printer.status = LanPrinterStandIn.READY
        // Five real seconds with the printer ready: any retry still alive would send more data and
        // change the count.
        Thread.sleep(5_000)
        assertEquals(tried, printer.received().size)
        printer.stop()
    }

    @Test
    fun factoryResetWipesEverythingAndSendsTheDeviceToSetup() {
        // Gives the device a stored identity so the reset has a token to drop.
        app.identity.adoptIdentity("U-1", "token-1234567890", true, "Counter")
        app.config.laravelHost = "http://127.0.0.1:9"
        val activity = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        ActivityMaintenanceBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)).btnFactoryReset.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reset finishes the activity when it is done, so polling for that waits out its work.
        uiWait { activity.isFinishing }
        assertEquals(listOf(0, 0, 0, 0), runBlocking {
            listOf(db.pendingJobDao().count(), db.deadLetterDao().count(), db.idempotencyDao().count(), db.printerCacheDao().all().size)
        })
        assertEquals(null to "", app.identity.token to app.config.laravelHost)
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
