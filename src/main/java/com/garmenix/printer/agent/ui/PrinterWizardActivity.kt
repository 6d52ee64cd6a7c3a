/*
 * Runs a full-screen printer setup wizard whose current step and choices live in a WizardFlow,
 * which exists only after built-in printer detection finishes in onCreate. Each user action
 * changes the flow and then calls render, which clears the screen and draws the current step's
 * widgets. The TEST and SAVE steps start coroutines that call Ops and feed the result back into
 * the flow. A result is dropped if the user has left that step in the meantime. Bluetooth scanning
 * and LAN discovery are stopped or cancelled on back, on leaving a pick step and on destroy.
 */
package com.garmenix.printer.agent.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityPrinterWizardBinding
import com.garmenix.printer.agent.poller.LanDiscovery
import com.garmenix.printer.agent.printer.bt.BtCandidate
import com.garmenix.printer.agent.printer.bt.BtDeviceRanker
import com.garmenix.printer.agent.printer.bt.BtPermissions
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.printer.agent.wizard.WizardFlow
import com.garmenix.printer.agent.wizard.WizardFlow.Step
import com.garmenix.printer.agent.wizard.WizardKind
import com.garmenix.printer.agent.wizard.WizardPrinter
import com.garmenix.printer.agent.wizard.WizardTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Step-by-step printer setup in plain Thai with large touch targets:
 * ask → choose connection → pick device (Bluetooth / USB / LAN) → print a test page →
 * confirm it printed correctly → save.
 */
class PrinterWizardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrinterWizardBinding
    /**
     * Set only at the end of the detection coroutine in onCreate, so anything running earlier must
     * check isInitialized first, as the back handler and currentStep do.
     */
    internal lateinit var flow: WizardFlow
    /**
     * Chosen once in onCreate: opsFactory if it is set, otherwise RealOps.
     */
    private lateinit var ops: Ops

    /**
     * Created during field initialization with this activity, and stopped on back, on destroy, on
     * leaving the Bluetooth pick and when the wizard finishes.
     */
    internal val btPairFlow = BtPairFlow(this)
    /**
     * Holds the running LAN discovery so that back, a new discovery or a manually typed IP can
     * cancel it before it draws stale results.
     */
    private var pickJob: Job? = null
    /**
     * Stays null when there is no built-in printer or when no bonded device name matched during
     * detection.
     */
    private var builtinBtTarget: WizardTarget? = null

    /**
     * Read from the intent on each access and false when the extra is absent, which decides how
     * finishWizard leaves.
     */
    private val fromSettings get() = intent.getBooleanExtra(EXTRA_FROM_SETTINGS, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrinterWizardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ops = opsFactory?.invoke(this) ?: RealOps(this)

        // The callback is always enabled, so the system back gesture never closes the wizard
        // directly once the flow exists. Scanning and discovery stop first. If flow.back() returns
        // false, the flow is skipped instead.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back pressed while detection is still running has no flow to step through, so it
                // just closes the activity.
                if (!::flow.isInitialized) { finish(); return }
                btPairFlow.stop()
                pickJob?.cancel()
                if (!flow.back()) flow.skip()
                render()
            }
        })

        // The busy screen covers the gap until flow exists, because render cannot run before then.
        showBusy("กำลังตรวจเครื่อง…", "รอสักครู่")
        lifecycleScope.launch {
            // A non-null builtinOverride replaces detection entirely. Otherwise
            // BuiltinPrinters.hasInnerPrinter runs on the IO dispatcher, off the main thread.
            val builtin = builtinOverride
                ?: withContext(Dispatchers.IO) { BuiltinPrinters.hasInnerPrinter(this@PrinterWizardActivity) }
            // The built-in printer is the bonded Bluetooth device whose name contains "InnerPrinter".
            builtinBtTarget = if (builtin) {
                // firstOrNull yields null when no bonded name matches. The builtin flag can then
                // be true while builtinBtTarget stays null.
                btPairFlow.scanner.bonded()
                    .firstOrNull { it.name?.contains("InnerPrinter", ignoreCase = true) == true }
                    ?.let { WizardTarget(WizardKind.BUILTIN, "เครื่องพิมพ์ในตัว", it.address) }
            } else null

            // Created after builtinBtTarget is assigned, so a BUILTIN choice made from the first
            // render already sees the target.
            flow = WizardFlow(builtin)
            render()
        }
    }

    override fun onDestroy() {
        // Stops any Bluetooth scan before the activity goes away, so scan callbacks do not outlive
        // it.
        btPairFlow.stop()
        super.onDestroy()
    }

    /**
     * Returns null until detection has created the flow.
     */
    internal fun currentStep(): Step? = if (::flow.isInitialized) flow.step else null

    // ── Render ────────────────────────────────────────────────────────────────

    internal fun render() {
        // Every step draws onto a blank screen: content is cleared and busy and both buttons are
        // hidden, so each renderer shows only what it sets itself.
        binding.content.removeAllViews()
        binding.busy.visibility = View.GONE
        binding.btnPrimary.visibility = View.GONE
        binding.btnSecondary.visibility = View.GONE

        // The same progress value drives the bar and the label. For example, progress 3 shows
        // "ขั้นตอน 3 จาก TOTAL_STEPS".
        binding.progress.progress = flow.progress()
        binding.tvStep.text = "ขั้นตอน ${flow.progress()} จาก ${WizardFlow.TOTAL_STEPS} · ตั้งค่าเครื่องพิมพ์"

        // TEST and SAVE start asynchronous work rather than just drawing, and DONE leaves the
        // activity.
        when (flow.step) {
            Step.ASK -> renderAsk()
            Step.CHOOSE -> renderChoose()
            Step.PICK -> renderPick()
            Step.TEST -> runTest()
            Step.CONFIRM -> renderConfirm()
            Step.TROUBLE -> renderTrouble()
            Step.SAVE -> runSave()
            Step.DONE -> finishWizard()
        }
        binding.scroll.scrollTo(0, 0)
    }

    private fun renderAsk() {
        title(
            "เครื่องนี้ต่อเครื่องพิมพ์ไหม?",
            "ใบเสร็จจะออกจากเครื่องพิมพ์ที่ต่อกับเครื่องนี้ — ตั้งครั้งเดียว ใช้ได้ตลอด"
        )
        // A previously saved printer is read from app config. fromJson may return null, and then
        // no reuse option appears.
        val existing = WizardTarget.fromJson(GarmeNixApp.from(this).config.wizardPrinterJson)
        // A saved BUILTIN printer is offered only while this device still reports a built-in
        // printer. Saved printers of other kinds are always offered.
        if (existing != null && (existing.kind != WizardKind.BUILTIN || flow.builtinAvailable)) {
            option(
                "ใช้เครื่องเดิม: ${existing.name}",
                "${existing.kind.label} · พิมพ์ใบทดสอบให้ดูก่อน"
            ) {
                // A saved BUILTIN target goes straight into choose. Other kinds get a null target
                // in choose and are then passed to pick, so they go on from the saved target
                // instead of listing devices.
                flow.choose(existing.kind, existing.takeIf { it.kind == WizardKind.BUILTIN })
                if (existing.kind != WizardKind.BUILTIN) flow.pick(existing)
                render()
            }
        }
        option(
            "ใช่ ต่อเครื่องพิมพ์",
            if (flow.builtinAvailable)
                "เครื่องนี้มีหัวพิมพ์ในตัว หรือจะต่อเครื่องพิมพ์แยกก็ได้"
            else
                "Bluetooth · สาย USB · สายแลน/Wi-Fi"
        ) {
            flow.wantPrinter()
            render()
        }
        option(
            "ไม่ต่อ — เครื่องนี้ใช้ขายอย่างเดียว",
            "ใบเสร็จไปออกที่เครื่องอื่นของร้าน · เปลี่ยนใจได้ในเมนูตั้งค่า"
        ) {
            flow.noPrinter()
            render()
        }
    }

    private fun renderChoose() {
        title("ต่อเครื่องพิมพ์แบบไหน?", "เลือกตามสายที่ต่ออยู่กับเครื่องพิมพ์")
        // A failure listing USB devices counts as 0. The count only changes the description text.
        val usbCount = runCatching { UsbDriver(applicationContext).listDevices().size }.getOrDefault(0)

        for (kind in flow.kindChoices()) {
            val desc = when (kind) {
                WizardKind.BUILTIN -> "แนะนำ — เครื่องนี้มีหัวพิมพ์ในตัว ไม่ต้องตั้งอะไรเพิ่ม"
                WizardKind.BLUETOOTH -> "ค้นหาและจับคู่ในแอปได้เลย ไม่ต้องไปหน้าตั้งค่า Android"
                WizardKind.USB ->
                    if (usbCount > 0) "พบอุปกรณ์ USB $usbCount ตัว" else "ยังไม่พบ — เสียบสาย OTG ก่อน แล้วเลือกข้อนี้"
                WizardKind.LAN -> "ค้นหาในวงเน็ตเดียวกันอัตโนมัติ หรือใส่ IP เอง"
            }
            option(kind.label, desc) {
                // Only BUILTIN receives builtinBtTarget. For other kinds takeIf yields null, and
                // the target comes later from the pick step.
                flow.choose(kind, builtinBtTarget.takeIf { kind == WizardKind.BUILTIN })
                render()
            }
        }
        // The Boolean from back() is ignored here, unlike in the system back handler.
        secondary("ย้อนกลับ") { flow.back(); render() }
    }

    private fun renderPick() {
        when (flow.kind) {
            WizardKind.BLUETOOTH -> renderPickBluetooth()
            WizardKind.USB -> renderPickUsb()
            WizardKind.LAN -> renderPickLan()
            else -> { flow.back(); render() }
        }
    }

    // ── Pick: Bluetooth ───────────────────────────────────────────────────────

    private fun renderPickBluetooth() {
        title(
            "เลือกเครื่องพิมพ์ Bluetooth",
            "เปิดเครื่องพิมพ์ไว้ใกล้ ๆ · เครื่องที่น่าจะเป็นเครื่องพิมพ์อยู่บนสุด"
        )
        // A separate container lets each scan update redraw only the device list, leaving the
        // title and buttons alone.
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        binding.content.addView(list)

        // Rescanning passes a new listener bound to the same list, so its results replace the old
        // ones.
        primary("ค้นหาอีกครั้ง") {
            btPairFlow.scan(BluetoothPickListener(this, list))
        }
        secondary("ย้อนกลับ") {
            btPairFlow.stop()
            flow.back()
            render()
        }
        // Scanning starts as soon as the step is shown, without waiting for a button press.
        btPairFlow.scan(BluetoothPickListener(this, list))
    }

    /** Redraws the Bluetooth candidate [list] on every scan update while the pick step is still shown. */
    internal fun showBluetoothCandidates(list: LinearLayout, candidates: List<BtCandidate>, scanning: Boolean) {
        // Scan updates that arrive after the user has left the pick step are dropped, so they
        // cannot draw over another step's screen.
        if (flow.step != Step.PICK) return
        list.removeAllViews()
        binding.busy.visibility = if (scanning) View.VISIBLE else View.GONE
        // The "not found" note appears only once the scan has finished with no results, not while
        // it is still running.
        if (candidates.isEmpty() && !scanning) {
            note(list, "ยังไม่พบอุปกรณ์ — เปิดเครื่องพิมพ์ แล้วกด \"ค้นหาอีกครั้ง\"")
        }
        for (c in candidates) {
            // Tags combine ranking and pairing. For example, a bonded device ranked as a printer
            // shows "น่าจะเป็นเครื่องพิมพ์ · จับคู่แล้ว".
            val tags = buildList {
                if (BtDeviceRanker.isLikelyPrinter(c)) add("น่าจะเป็นเครื่องพิมพ์")
                add(if (c.bonded) "จับคู่แล้ว" else "ยังไม่จับคู่ — แตะเพื่อจับคู่")
            }.joinToString(" · ")
            // The scan stops before the step changes; an unpaired printer is paired first.
            option(c.displayName, "${c.address} · $tags", list, PickBluetoothAction(this, c))
        }
    }

    // ── Pick: USB ─────────────────────────────────────────────────────────────

    private fun renderPickUsb() {
        title(
            "เลือกเครื่องพิมพ์ USB",
            "เสียบสาย OTG ให้แน่น ถ้ามีหน้าต่างขออนุญาต USB ให้กดอนุญาต"
        )
        // A failure listing devices is treated as an empty list, which shows the "not found" note.
        val devices = runCatching { UsbDriver(applicationContext).listDevices() }.getOrDefault(emptyList())
        if (devices.isEmpty()) {
            note(binding.content, "ยังไม่พบอุปกรณ์ USB — เสียบสายแล้วกด \"ค้นหาอีกครั้ง\"")
        }
        for (d in devices) {
            // The name falls back from product to manufacturer to "USB vid:pid".
            val name = d.product ?: d.manufacturer ?: "USB ${d.vid}:${d.pid}"
            option(name, "USB ${d.vid}:${d.pid}") {
                // A USB target is identified only by vid and pid. Its mac, host and port are null.
                flow.pick(WizardTarget(WizardKind.USB, name, null, null, null, d.vid, d.pid))
                render()
            }
        }
        primary("ค้นหาอีกครั้ง", RenderAction(this))
        secondary("ย้อนกลับ") { flow.back(); render() }
    }

    // ── Pick: LAN ─────────────────────────────────────────────────────────────

    private fun renderPickLan() {
        title(
            "เลือกเครื่องพิมพ์แลน / Wi-Fi",
            "เครื่องขายต้องอยู่วงเน็ตเดียวกับเครื่องพิมพ์ · ไม่เจอให้ใส่ IP เอง"
        )
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        binding.content.addView(list)
        primary("ใส่ IP เอง") { promptIp() }
        secondary("ย้อนกลับ") { pickJob?.cancel(); flow.back(); render() }

        // The previous discovery job is cancelled before a new one starts, so only one discovery
        // at a time can write into the list.
        binding.busy.visibility = View.VISIBLE
        note(list, "กำลังค้นหาในวงเน็ต … (ประมาณ 10–20 วินาที)")
        pickJob?.cancel()
        pickJob = lifecycleScope.launch {
            val found = runCatching { LanDiscovery().scan() }.getOrDefault(emptyList())
            // Results are discarded if the user has meanwhile left the LAN pick step or changed
            // the connection kind.
            if (flow.step != Step.PICK || flow.kind != WizardKind.LAN) return@launch
            binding.busy.visibility = View.GONE
            list.removeAllViews()
            if (found.isEmpty()) {
                note(list, "ไม่พบเครื่องพิมพ์ในวงเน็ตนี้ — กด \"ใส่ IP เอง\" (ดู IP จากใบที่เครื่องพิมพ์พิมพ์ตอนกด FEED ค้างแล้วเปิดเครื่อง)")
            }
            for (d in found) {
                // Entries without an IP are skipped. A missing port becomes 9100.
                val ip = d.ipAddress ?: continue
                val port = d.port ?: 9100
                val label = "$ip:$port"
                val desc = d.testMessage ?: "เครื่องพิมพ์แลน"
                option(label, desc, list, LanPickAction(this@PrinterWizardActivity, ip, port))
            }
        }
    }

    private fun promptIp() {
        val ip = EditText(this).apply {
            hint = "เช่น 192.168.1.100"
            inputType = InputType.TYPE_CLASS_PHONE
            setTextColor(getColor(R.color.ink))
            setHintTextColor(getColor(R.color.ink_muted))
            tag = "wizard_ip"
        }
        val port = EditText(this).apply {
            setText("9100")
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(getColor(R.color.ink))
            tag = "wizard_port"
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(ip)
            addView(port)
        }
        AlertDialog.Builder(this)
            .setTitle("IP และพอร์ตเครื่องพิมพ์")
            .setView(box)
            .setPositiveButton("ถัดไป") { _, _ ->
                val host = ip.text.toString().trim()
                // An empty host picks nothing. The dialog still closes, and the pick screen stays
                // as it was.
                if (host.isEmpty()) return@setPositiveButton
                pickJob?.cancel()
                // A port field that does not parse as an Int falls back to 9100. For example, an
                // empty field gives 9100.
                val portNumber = port.text.toString().toIntOrNull() ?: 9100
                flow.pick(WizardTarget(WizardKind.LAN, "เครื่องพิมพ์ $host", null, host, portNumber))
                render()
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    private fun runTest() {
        // With no target, the flow is sent back to choosing another and the wizard renders again
        // instead of printing.
        val target = flow.target ?: run { flow.chooseAnother(); render(); return }

        // Bluetooth targets need connect permission before the test print.
        val sdk = Build.VERSION.SDK_INT
        // Only targets with a Bluetooth MAC need the connect permissions for this SDK level. If
        // any are missing, an explanation screen replaces the test print.
        if (target.mac != null && BtPermissions.missing(this, BtPermissions.forConnect(sdk)).isNotEmpty()) {
            title("ต้องให้สิทธิ์ Bluetooth ก่อน", BtPermissions.rationale(sdk))
            primary("ให้สิทธิ์แล้วพิมพ์ทดสอบ") {
                // After the permission request, render runs the TEST step again, which checks the
                // permissions again before printing.
                btPairFlow.ensurePermissions { render() }
            }
            secondary("เลือกเครื่องอื่น") { flow.chooseAnother(); render() }
            return
        }

        showBusy("กำลังพิมพ์ใบทดสอบ…", "${target.name} · ${target.kind.label}")
        lifecycleScope.launch {
            val res = ops.printTest(target)
            // The print result is ignored if the user has left the TEST step, for example with
            // back.
            if (flow.step != Step.TEST) return@launch
            // The failure text is the exception message, or else its class name. For example, an
            // IOException without a message gives "IOException".
            flow.testResult(res.isSuccess, res.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName })
            render()
        }
    }

    private fun renderConfirm() {
        // The !! assumes the flow always holds a target when it reaches CONFIRM.
        val target = flow.target!!
        title("ใบทดสอบออกถูกต้องไหม?", "ต้องเห็นคำว่า \"ทดสอบปริ้น\" และภาษาไทยครบทุกตัว — สระ/วรรณยุกต์ไม่ขาด ไม่เป็นตัวต่างดาว")
        note(binding.content, "ส่งใบทดสอบไปที่ ${target.name} (${target.kind.label}) แล้ว")
        // A lastError shown here is presented as a save failure, with a prompt to confirm again.
        flow.lastError?.let {
            note(binding.content, "บันทึกไม่สำเร็จ: $it — กด \"ออกถูกต้อง\" อีกครั้ง", R.color.danger_red)
        }
        primary("ออกถูกต้อง ใช้เครื่องนี้") { flow.confirm(true); render() }
        secondary("ไม่ออก / ไม่ถูกต้อง") { flow.confirm(false); render() }
    }

    private fun renderTrouble() {
        title(
            if (flow.printedButWrong) "ใบทดสอบไม่ถูกต้อง — มาแก้กัน" else "ส่งใบทดสอบไม่สำเร็จ — มาแก้กัน",
            "ลองทีละข้อ แล้วกด \"พิมพ์ทดสอบอีกครั้ง\""
        )
        // The cause is shown only when sending failed. When the page printed but came out wrong,
        // only tips are listed.
        if (!flow.printedButWrong) {
            flow.lastError?.let { note(binding.content, "สาเหตุ: $it", R.color.danger_red) }
        }

        val kind = flow.kind
        // Tips are numbered from 1 because withIndex starts at 0.
        for ((i, tip) in WizardFlow.troubleshooting(kind, flow.printedButWrong).withIndex()) {
            note(binding.content, "${i + 1}. $tip")
        }
        option("เลือกเครื่องอื่น / เปลี่ยนวิธีต่อ", "กลับไปเลือกชนิดการต่อ") { flow.chooseAnother(); render() }

        primary("พิมพ์ทดสอบอีกครั้ง") { flow.retryTest(); render() }
        secondary("ข้ามไปก่อน (ตั้งทีหลังได้ในเมนูตั้งค่า)") { flow.skip(); render() }
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    private fun runSave() {
        // The !! assumes the flow always holds a target when it reaches SAVE.
        val target = flow.target!!
        showBusy("กำลังบันทึกเครื่องพิมพ์…", "${target.name} → เครื่องพิมพ์ใบเสร็จของเครื่องนี้")
        lifecycleScope.launch {
            val res = ops.register(target)
            // A registration result that arrives after the step has changed is discarded.
            if (flow.step != Step.SAVE) return@launch
            // The failure message may be null, and it is passed on as is.
            if (res.isSuccess) flow.saved() else flow.saveFailed(res.exceptionOrNull()?.message)
            render()
        }
    }

    private fun finishWizard() {
        btPairFlow.stop()
        // A resync is requested unless the flow was skipped.
        if (!flow.skipped) PrinterAgentService.requestResync()
        // Opened from settings, the wizard simply closes. Otherwise MainActivity is started with
        // CLEAR_TOP and finishAffinity closes the wizard's task activities.
        if (fromSettings) {
            finish()
        } else {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finishAffinity()
        }
    }

    // ── View helpers ──────────────────────────────────────────────────────────

    private fun title(t: String, sub: String) {
        binding.tvTitle.text = t
        binding.tvSubtitle.text = sub
    }

    /**
     * Applies the same reset as render, but shows the busy indicator instead of hiding it.
     */
    private fun showBusy(t: String, sub: String) {
        title(t, sub)
        binding.content.removeAllViews()
        binding.busy.visibility = View.VISIBLE
        binding.btnPrimary.visibility = View.GONE
        binding.btnSecondary.visibility = View.GONE
    }

    /**
     * Each call replaces the listener, so only the handler of the step drawn last runs.
     */
    private fun primary(text: String, onClick: () -> Unit) {
        binding.btnPrimary.text = text
        binding.btnPrimary.visibility = View.VISIBLE
        binding.btnPrimary.setOnClickListener { onClick() }
    }

    private fun secondary(text: String, onClick: () -> Unit) {
        binding.btnSecondary.text = text
        binding.btnSecondary.visibility = View.VISIBLE
        binding.btnSecondary.setOnClickListener { onClick() }
    }

    /** A large tap target: title + optional description on one card. */
    private fun option(title: String, desc: String?, parent: LinearLayout = binding.content, onClick: () -> Unit) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(context, R.drawable.wizard_option_bg)
            setPadding(dp(18), dp(14), dp(18), dp(14))
            isClickable = true
            isFocusable = true
            minimumHeight = dp(64)
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { onClick() }
        }
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(10) }
        card.layoutParams = lp

        card.addView(TextView(this).apply {
            text = title
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.ink))
        })
        if (!desc.isNullOrBlank()) {
            card.addView(TextView(this).apply {
                text = desc
                textSize = 13f
                setTextColor(getColor(R.color.ink_muted))
                setPadding(0, dp(3), 0, 0)
            })
        }
        parent.addView(card)
    }

    private fun note(parent: LinearLayout, text: String, colorRes: Int = R.color.ink) {
        parent.addView(TextView(this).apply {
            this.text = text
            textSize = 15f
            setTextColor(getColor(colorRes))
            setPadding(0, dp(4), 0, dp(8))
        })
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(18) is 49.5, which
     * becomes 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Delegates every operation to one WizardPrinter created with this activity's context.
     */
    private class RealOps(ctx: Context) : Ops {
        private val printer = WizardPrinter(ctx)
        override fun paperWidthFor(t: WizardTarget) = printer.paperWidthFor(t)
        override suspend fun printTest(t: WizardTarget) = printer.printTest(t)
        override suspend fun register(t: WizardTarget) = printer.register(t)
    }

    companion object {
        /** Extra: `true` when opened from settings; the wizard then just finishes when done. */
        const val EXTRA_FROM_SETTINGS = "from_settings"

        /** When set, replaces the built-in printer detection. */
        @Volatile
        var builtinOverride: Boolean? = null

        /** When set, supplies the printing and registration operations instead of [WizardPrinter]. */
        @Volatile
        var opsFactory: ((Context) -> Ops)? = null

        /**
         * Starts the wizard, and the fromSettings flag decides whether finishing returns to the
         * caller or to MainActivity.
         */
        fun open(ctx: Context, fromSettings: Boolean) {
            val intent = Intent(ctx, PrinterWizardActivity::class.java)
                .putExtra(EXTRA_FROM_SETTINGS, fromSettings)
            ctx.startActivity(intent)
        }
    }

    /**
     * Failures come back inside Result rather than as thrown exceptions, and runTest and runSave
     * turn them into messages for the flow.
     */
    interface Ops {
        fun paperWidthFor(t: WizardTarget): String
        suspend fun printTest(t: WizardTarget): Result<Long>
        suspend fun register(t: WizardTarget): Result<Unit>
    }
}
