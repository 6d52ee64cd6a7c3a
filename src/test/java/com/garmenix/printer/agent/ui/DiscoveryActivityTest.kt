package com.garmenix.printer.agent.ui

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.databinding.ActivityDiscoveryBinding
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/** Adding a printer by its IP on the discovery screen (no LAN scan is started). */
@RunWith(RobolectricTestRunner::class)
class DiscoveryActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    private val lan = LanPrinterStandIn(lanDir())
    /**
     * start returns the port the printer listens on, and the first test expects that same number
     * back as the registered port.
     */
    private val lanPort = lan.start()

    @Before
    fun setUp() {
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
    }

    @After
    fun tearDown() {
        backend.stop()
        lan.stop()
    }

    /** Enters 127.0.0.1:[port] by hand and taps "+ใบเสร็จ" on the row it adds. */
    private fun addByIp(port: Int) {
        val activity = Robolectric.buildActivity(DiscoveryActivity::class.java).setup().get()
        // The activity's inflated layout is the first child of android.R.id.content, so binding it
        // gives typed access to the screen's views.
        val b = ActivityDiscoveryBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        b.btnManualAdd.performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // Destructures the first two EditTexts found in the dialog's tree, in layout order: the IP
        // field, then the port field.
        val (ip, portField) = viewsOf<EditText>(prompt.window!!.decorView)
        ip.setText("127.0.0.1")
        portField.setText(port.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The row is added asynchronously, so the test polls until its label appears before
        // looking it up.
        uiWait { "LAN 127.0.0.1:$port" in textsOf(b.rvDevices) }
        val row = (0 until b.rvDevices.childCount).map { b.rvDevices.getChildAt(it) }
            .single { "LAN 127.0.0.1:$port" in textsOf(it) }
        row.findViewById<View>(R.id.btn_add_receipt)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aTypedIpOfAReachablePrinterIsRegisteredAsAReceiptPrinter() {
        addByIp(lanPort)
        uiWait { backend.printers().isNotEmpty() }
        val row = backend.printers().single().mapValues { it.value.jsonPrimitive.content }
        assertEquals(
            mapOf("name" to "Receipt Printer", "type" to "receipt", "connection" to "lan", "ip_address" to "127.0.0.1", "port" to "$lanPort"),
            row.filterKeys { it in setOf("name", "type", "connection", "ip_address", "port") },
        )
    }

    @Test
    fun anUnreachableIpIsBlockedAndRegistersNothing() {
        // Stopping the printer before the add makes its port refuse connections, so the
        // reachability check fails.
        lan.stop()
        addByIp(lanPort)
        // Waits for the latest dialog to show the screen's cannot-connect text.
        uiWait { "เชื่อมต่อเครื่องพิมพ์ไม่ได้" in textsOf(ShadowDialog.getLatestDialog().window!!.decorView) }
        // A failed check sends neither a printer nor an agent to the backend.
        assertTrue(backend.printers().isEmpty())
        assertTrue(backend.agents().isEmpty())
    }
}
