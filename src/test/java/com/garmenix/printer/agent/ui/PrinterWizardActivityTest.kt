/*
 * Walks PrinterWizardActivity through its steps with a backend and a LAN printer on loopback. open
 * builds the activity from an intent carrying EXTRA_FROM_SETTINGS. tap clicks the clickable option
 * card whose first TextView starts with a title. The first test types the IP in the pick step,
 * waits for the test page, confirms, and checks the backend row, the saved WizardTarget and the
 * hand-off to MainActivity. The second stops the printer and checks the trouble step, and that
 * skipping closes only the wizard.
 */
package com.garmenix.printer.agent.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityPrinterWizardBinding
import com.garmenix.printer.agent.util.LogBuffer
import com.garmenix.printer.agent.wizard.WizardFlow
import com.garmenix.printer.agent.wizard.WizardFlow.Step
import com.garmenix.printer.agent.wizard.WizardKind
import com.garmenix.printer.agent.wizard.WizardTarget
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/** The printer wizard through LAN, with the printer's IP typed by hand. */
@RunWith(RobolectricTestRunner::class)
class PrinterWizardActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    private val lan = LanPrinterStandIn(lanDir())
    private val lanPort = lan.start()

    @Before
    fun setUp() {
        LogBuffer.clear()
        app.config.laravelHost = backend.baseUrl
        app.config.bootstrapKey = backend.bootstrapKey
        // These are static hooks on the activity, so they are set before each test and
        // builtinOverride is put back in tearDown to keep values from passing between tests.
        PrinterWizardActivity.builtinOverride = false
        PrinterWizardActivity.opsFactory = null
    }

    @After
    fun tearDown() {
        PrinterWizardActivity.builtinOverride = null
        backend.stop()
        lan.stop()
    }

    private fun open(fromSettings: Boolean): Pair<PrinterWizardActivity, ActivityPrinterWizardBinding> {
        val intent = Intent(app, PrinterWizardActivity::class.java).putExtra(PrinterWizardActivity.EXTRA_FROM_SETTINGS, fromSettings)
        val activity = Robolectric.buildActivity(PrinterWizardActivity::class.java, intent).setup().get()
        return activity to ActivityPrinterWizardBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    /** Taps the option card whose title starts with [title]. */
    private fun ActivityPrinterWizardBinding.tap(title: String) =
        viewsOf<LinearLayout>(content).single { it.isClickable && (it.getChildAt(0) as TextView).text.startsWith(title) }.performClick()

    /** Whether a finger put down on [v] through the screen's [root] reaches it (cancelled before it clicks). */
    private fun touchReaches(root: View, v: View): Boolean {
        // Re-measures and lays out the tree at its current size so the positions read below are up
        // to date.
        root.measure(MeasureSpec.makeMeasureSpec(root.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(root.height, MeasureSpec.EXACTLY))
        root.layout(root.left, root.top, root.right, root.bottom)
        val (rx, ry) = IntArray(2).also(root::getLocationInWindow)
        val (vx, vy) = IntArray(2).also(v::getLocationInWindow)
        // Aims at the centre of v relative to root. For example, v at window x 40 with width 200
        // and root at x 0 gives x = 140.
        val x = (vx - rx + v.width / 2).toFloat()
        val y = (vy - ry + v.height / 2).toFloat()
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // isPressed is read after ACTION_DOWN; the ACTION_CANCEL that follows clears the press, so
        // no click fires.
        return v.isPressed.also { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0)) }
    }

    @Test
    fun lanWithATypedIpPrintsTheTestPageAndConfirmingRegistersAndSavesIt() {
        val (activity, b) = open(fromSettings = false)
        assertEquals(Step.ASK, activity.currentStep())
        b.tap("ใช่ ต่อเครื่องพิมพ์")
        assertEquals(Step.CHOOSE, activity.currentStep())

        // The LAN pick step starts a scan of this host's /24 subnets as soon as it is drawn. The taps run inside a
        // main-thread coroutine, so the scan's coroutine (launched on Main.immediate from within it) is only queued
        // until the block ends, and "next" in the IP prompt cancels it before it has run one line: no probe is sent.
        activity.lifecycleScope.launch {
            var nestedRan = false
            activity.lifecycleScope.launch { nestedRan = true }
            check(!nestedRan) { "a nested launch ran at once: tapping LAN here would start a real scan" }
            b.tap(WizardKind.LAN.label)
            assertEquals(Step.PICK, activity.currentStep())
            // The search's spinner shows while "type the IP" and "back" still take a touch.
            assertEquals(View.VISIBLE, b.busy.visibility)
            // Both buttons must still take a touch while the spinner is visible.
            assertTrue(touchReaches(b.root, b.btnPrimary) && touchReaches(b.root, b.btnSecondary))
            b.btnPrimary.performClick()
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            // The prompt's fields are found by their view tags, not by their order.
            prompt.window!!.decorView.findViewWithTag<EditText>("wizard_ip").setText("127.0.0.1")
            prompt.window!!.decorView.findViewWithTag<EditText>("wizard_port").setText("$lanPort")
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        uiWait { activity.currentStep() == Step.CONFIRM }
        // No line tagged [Discovery] reached the log, which confirms the queued scan never ran.
        assertTrue(LogBuffer.snapshot().none { "[Discovery]" in it.message })
        // More than 64 characters received shows that the test page itself reached the printer.
        assertTrue(lan.received().any { it.length() > 64 })

        b.btnPrimary.performClick() // "printed correctly"
        uiWait { activity.isFinishing }
        val row = backend.printers().single().mapValues { it.value.jsonPrimitive.content }
        assertEquals(listOf("lan", "127.0.0.1", "$lanPort", "receipt", "เครื่องพิมพ์ 127.0.0.1"),
            listOf(row["connection"], row["ip_address"], row["port"], row["type"], row["name"]))
        assertEquals(WizardTarget(WizardKind.LAN, "เครื่องพิมพ์ 127.0.0.1", ip = "127.0.0.1", port = lanPort),
            WizardTarget.fromJson(app.config.wizardPrinterJson))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aFailedTestPageShowsTheCauseAndTheLanTipsAndSkippingClosesOnlyTheWizard() {
        lan.stop()
        // The saved target makes the wizard offer the previous printer, which the tap below picks;
        // with the printer stopped, its test page fails.
        app.config.wizardPrinterJson = WizardTarget(WizardKind.LAN, "Bar", ip = "127.0.0.1", port = lanPort).toJson()
        val (activity, b) = open(fromSettings = true)
        b.tap("ใช้เครื่องเดิม: Bar")
        uiWait { activity.currentStep() == Step.TROUBLE }

        assertEquals("ส่งใบทดสอบไม่สำเร็จ — มาแก้กัน", b.tvTitle.text.toString())
        val shown = textsOf(b.content)
        assertTrue(shown.toString(), shown.any { it.startsWith("สาเหตุ: ") })
        // The tips are numbered from 1 in the order WizardFlow.troubleshooting returns them, so
        // the first tip shows as "1. " followed by its text.
        assertTrue(shown.containsAll(WizardFlow.troubleshooting(WizardKind.LAN, false).mapIndexed { i, tip -> "${i + 1}. $tip" }))

        b.btnSecondary.performClick() // skip for now
        assertTrue(activity.isFinishing)
        // When opened from settings, skipping starts no other screen and registers nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(backend.printers().isEmpty())
    }
}
