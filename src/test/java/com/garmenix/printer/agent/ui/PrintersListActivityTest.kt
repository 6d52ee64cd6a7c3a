/*
 * Starts PrinterAgentService against a backend holding one LAN receipt printer and waits until the
 * sync has filled the printer cache. It then opens PrintersListActivity and works on its single
 * row: a test print must reach the LAN printer, and a rename must reach the backend and show after
 * the resync. The file also holds helpers the UI tests share. uiWait polls while advancing the
 * main looper, viewsOf, allViews and textsOf walk a view tree, and lanDir makes a temporary
 * directory.
 */
package com.garmenix.printer.agent.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.databinding.ActivityPrintersBinding
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.service.waitUntil
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/** The printers list on printers synced from the backend by the running agent service. */
@RunWith(RobolectricTestRunner::class)
class PrintersListActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    private val lan = LanPrinterStandIn(lanDir())
    private val lanPort = lan.start()
    private var service: ServiceController<PrinterAgentService>? = null

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { app.db.clearAllTables() }
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        app.config.serverPort = ServerSocket(0).use { it.localPort }
        app.config.serverApiKey = "local-key"
        backend.addPrinter(buildJsonObject {
            put("name", "Counter"); put("type", "receipt"); put("connection", "lan")
            put("ip_address", "127.0.0.1"); put("port", lanPort); put("paper_width", "80")
        })
        service = Robolectric.buildService(PrinterAgentService::class.java).create().startCommand(0, 1)
        // runBlocking inside the poll reads the cache synchronously on every try.
        uiWait { runBlocking { app.db.printerCacheDao().all() }.isNotEmpty() }
    }

    @After
    fun tearDown() {
        service?.destroy()
        backend.stop()
        lan.stop()
    }

    private fun openRow(): Pair<ActivityPrintersBinding, View> {
        val activity = Robolectric.buildActivity(PrintersListActivity::class.java).setup().get()
        val b = ActivityPrintersBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        // The list fills asynchronously from the cache, so the test waits for the one row before
        // returning it.
        uiWait { b.rvPrinters.childCount == 1 }
        return b to b.rvPrinters.getChildAt(0)
    }

    @Test
    fun theListShowsTheSyncedPrinterAndItsTestPrintReachesIt() {
        val (b, row) = openRow()
        assertEquals("1 เครื่องพิมพ์", b.tvSummary.text.toString())
        assertEquals("Counter  ·  P1", row.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        assertEquals("LAN 127.0.0.1:$lanPort · receipt", row.findViewById<TextView>(R.id.tv_target)!!.text.toString())
        assertTrue(b.tvStoreHeader.text.endsWith("— ออนไลน์"))

        row.findViewById<View>(R.id.btn_test)!!.performClick()
        // The test job goes through the local HTTP API and the queue to the printer: a print, not only a status probe.
        uiWait { lan.received().any { it.length() > 64 } }
    }

    @Test
    fun renameGoesToTheBackendAndTheListShowsItAfterTheResync() {
        val (b, row) = openRow()
        row.findViewById<View>(R.id.btn_manage)!!.performClick()
        // Picks the first item of the manage dialog's list, which opens the rename prompt read
        // next.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        viewsOf<EditText>(rename.window!!.decorView).single().setText("Bar")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The screen rereads the cache 1.5 s (main-looper time) after the backend's OK; the clock stands still until
        // the resync the rename asked the service for has written the new name (the sync empties the cache, then
        // refills it).
        uiWait(advanceMs = 0) {
            backend.printers().single()["name"]?.jsonPrimitive?.content == "Bar" &&
                runBlocking { app.db.printerCacheDao().all() }.singleOrNull()?.name == "Bar"
        }
        // With the clock advancing again, the delayed reload runs and the row shows the new name.
        uiWait { "Bar  ·  P1" in textsOf(b.rvPrinters) }
    }
}

/**
 * Polls [cond] for up to 20 s, running the main looper between tries with its clock [advanceMs] further (so the
 * screens' delayed reloads run, and a receipt render, which Robolectric's WebView never finishes, times out soon).
 */
internal fun uiWait(advanceMs: Long = 500, cond: () -> Boolean) = waitUntil(advanceMs, 20_000, cond)

/** The views of type [T] in [root]'s tree. */
internal inline fun <reified T : View> viewsOf(root: View): List<T> = allViews(root).filterIsInstance<T>()

/**
 * Depth-first, each parent before its children, in child order. For example, a layout with two
 * TextViews yields [layout, first, second], the order the destructuring in viewsOf callers relies
 * on.
 */
internal fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

/** The texts shown under [root]. */
internal fun textsOf(root: View): List<String> = viewsOf<TextView>(root).map { it.text.toString() }

/** A directory for a LAN printer stand-in's files. */
internal fun lanDir(): File = Files.createTempDirectory("lan").toFile()
