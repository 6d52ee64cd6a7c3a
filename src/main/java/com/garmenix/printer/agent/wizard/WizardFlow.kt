package com.garmenix.printer.agent.wizard

/**
 * Pure, platform-free state machine for the printer setup wizard.
 *
 * This owns ONLY the decision graph + validation; nothing about rendering,
 * transport, or settings storage lives here, so the graph can be tested
 * without an Android runtime.
 */
class WizardFlow(
    /** Whether BUILTIN is offered as the first choice. */
    val builtinAvailable: Boolean,
) {
    enum class Step { ASK, CHOOSE, PICK, TEST, CONFIRM, TROUBLE, SAVE, DONE }

    var step: Step = Step.ASK
        private set

    var kind: WizardKind? = null
        private set

    var target: WizardTarget? = null
        private set

    var lastError: String? = null
        private set

    /** Number of test sends so far. */
    var testAttempts: Int = 0
        private set

    /** The device said "sent OK" but the sheet printed the wrong content. */
    var printedButWrong: Boolean = false
        private set

    var skipped: Boolean = false
        private set

    /** Step number out of [TOTAL_STEPS] for the progress indicator. */
    fun progress(): Int =
        when (step) {
            Step.ASK -> 1
            Step.CHOOSE, Step.PICK -> 2
            Step.TEST, Step.CONFIRM, Step.TROUBLE -> 3
            Step.SAVE, Step.DONE -> 4
        }

    /**
     * BUILTIN, when offered, always comes first: four choices, otherwise three.
     */
    fun kindChoices(): List<WizardKind> =
        (if (builtinAvailable) listOf(WizardKind.BUILTIN) else emptyList()) +
            listOf(WizardKind.BLUETOOTH, WizardKind.USB, WizardKind.LAN)

    fun wantPrinter() {
        step = Step.CHOOSE
    }

    fun noPrinter() {
        skipped = true
        step = Step.DONE
    }

    /**
     * @param builtinTarget the resolved built-in target for BUILTIN kinds.
     *   When null a default built-in target is used.
     */
    fun choose(k: WizardKind, builtinTarget: WizardTarget? = null) {
        // Throws IllegalArgumentException for BUILTIN when builtinAvailable is false.
        require(k in kindChoices()) { "kind ${k} not offered" }
        kind = k
        // Cleared so a kind switch never carries an earlier target or error into TEST.
        target = null
        lastError = null
        if (k == WizardKind.BUILTIN) {
            // The built-in pseudo-printer is the target — no physical pick.
            target = builtinTarget ?: WizardTarget(
                WizardKind.BUILTIN,
                "เครื่องพิมพ์ในตัว",
            )
            step = Step.TEST
        } else {
            step = Step.PICK
        }
    }

    fun pick(t: WizardTarget) {
        check(step == Step.PICK) { "pick() outside PICK" }
        require(t.kind == kind || kind == WizardKind.BUILTIN) { "target kind ${t.kind} != $kind" }
        target = t
        step = Step.TEST
    }

    /** Result of the real test send for the current target. */
    fun testResult(sent: Boolean, error: String? = null) {
        check(step == Step.TEST) { "testResult() outside TEST" }
        // Counts every result, sent or not; no method resets it, chooseAnother included.
        testAttempts++
        lastError = error
        // Reset on every result so the TROUBLE tips follow the latest attempt; only confirm(false)
        // sets it.
        printedButWrong = false
        // sent only means the send succeeded; whether the paper came out right is left to
        // confirm().
        step = if (sent) Step.CONFIRM else Step.TROUBLE
    }

    /** The merchant's answer to "did a sheet come out?". */
    fun confirm(printedCorrectly: Boolean) {
        check(step == Step.CONFIRM) { "confirm() outside CONFIRM" }
        if (printedCorrectly) {
            step = Step.SAVE
        } else {
            printedButWrong = true
            step = Step.TROUBLE
        }
    }

    fun saved() {
        check(step == Step.SAVE)
        step = Step.DONE
    }

    fun saveFailed(error: String?) {
        lastError = error
        // Allowed from any step. Returns to CONFIRM so confirm(true) can retry the save on the
        // same target without another test send; testAttempts is unchanged.
        step = Step.CONFIRM // retry the confirmed target without re-testing
    }

    /** Re-test the SAME target. */
    fun retryTest() {
        // Callable from any step once a target exists; printedButWrong and lastError stay until
        // the next testResult.
        check(target != null)
        step = Step.TEST
    }

    /** Back to choosing a connection kind, dropping the current kind and target. */
    fun chooseAnother() {
        // testAttempts, lastError and printedButWrong are kept.
        target = null
        kind = null
        step = Step.CHOOSE
    }

    /** Skip the wizard from any step. */
    fun skip() {
        skipped = true
        step = Step.DONE
    }

    /** Back one step; returns false when there is nowhere to go. */
    fun back(): Boolean = when (step) {
        Step.ASK, Step.DONE -> false
        Step.CHOOSE -> { step = Step.ASK; true }
        Step.PICK -> { step = Step.CHOOSE; true }
        Step.TEST, Step.CONFIRM, Step.TROUBLE, Step.SAVE -> {
            // BUILTIN never passed through PICK.
            step = if (kind != WizardKind.BUILTIN && kind != null) Step.PICK else Step.CHOOSE
            true
        }
    }

    companion object {
        const val TOTAL_STEPS = 4

        /**
         * Troubleshooting tips for the TROUBLE step — deterministic strings
         * derived only from the connection kind and the test outcome.
         */
        fun troubleshooting(kind: WizardKind?, printedButWrong: Boolean): List<String> {
            // A wrong printout means the send went through, so the print-quality tips replace the
            // per-kind ones.
            if (printedButWrong) {
                return listOf(
                    "ตัวหนังสือเป็นภาษาต่างดาว/ขาดครึ่ง: เลือกขนาดกระดาษให้ตรง (58 หรือ 80 มม.) ในหน้าเครื่องพิมพ์หลังร้าน",
                    "ภาพจาง: เปลี่ยนกระดาษความร้อน (ด้านมันหันเข้าหัวพิมพ์) และทำความสะอาดหัวพิมพ์",
                    "ออกแค่ครึ่งใบ/ค้าง: ปิด-เปิดเครื่องพิมพ์ แล้วกด \"พิมพ์ทดสอบอีกครั้ง\"",
                )
            }
            return when (kind) {
                WizardKind.BUILTIN -> listOf(
                    "เปิดฝาตรวจว่ามีกระดาษ ด้านมันหันเข้าหัวพิมพ์ แล้วปิดฝาให้สนิท",
                    "รีสตาร์ทเครื่องขาย แล้วเปิดวิซาร์ดนี้อีกครั้ง (ตั้งค่า → ตั้งค่าเครื่องพิมพ์ทีละขั้น)",
                    "ยังไม่ออก: แจ้งทีม DemoTill พร้อมรุ่นเครื่อง",
                )
                WizardKind.BLUETOOTH -> listOf(
                    "เปิดเครื่องพิมพ์ และวางให้ห่างเครื่องขายไม่เกิน 2–3 เมตร",
                    "เครื่องพิมพ์ต่อได้ทีละเครื่อง — ปิด Bluetooth ในมือถือ/แท็บเล็ตเครื่องอื่นที่เคยจับคู่ไว้",
                    "ไฟสถานะ Bluetooth ไม่ติด: ปิด-เปิดเครื่องพิมพ์ แล้วกด \"พิมพ์ทดสอบอีกครั้ง\"",
                    "ยังไม่ได้: กด \"เลือกเครื่องอื่น\" แล้วจับคู่ใหม่ (รหัสมักเป็น 0000 หรือ 1234)",
                )
                WizardKind.USB -> listOf(
                    "ใช้สาย OTG ที่รองรับข้อมูล (สายชาร์จอย่างเดียวใช้ไม่ได้) และเสียบให้แน่น",
                    "ถ้ามีหน้าต่างถาม \"อนุญาตให้เข้าถึงอุปกรณ์ USB\" ให้กดอนุญาต",
                    "ถอดสาย รอ 5 วินาที เสียบใหม่ แล้วกด \"พิมพ์ทดสอบอีกครั้ง\"",
                )
                WizardKind.LAN -> listOf(
                    "เครื่องขายกับเครื่องพิมพ์ต้องอยู่วงเน็ตเดียวกัน (Wi-Fi เดียวกับเราเตอร์ที่เสียบสายเครื่องพิมพ์)",
                    "ตรวจ IP: ปิดเครื่องพิมพ์ กดปุ่ม FEED ค้างแล้วเปิด จะได้ใบที่มี IP — ใส่ให้ตรง พอร์ต 9100",
                    "ปิด-เปิดเครื่องพิมพ์ (บางรุ่นรับงานทีละเครื่อง ค้างจากเครื่องอื่น) แล้วกด \"พิมพ์ทดสอบอีกครั้ง\"",
                )
                // Reached when no kind is chosen yet, e.g. after chooseAnother().
                null -> listOf("เลือกชนิดการต่อเครื่องพิมพ์ก่อน")
            }
        }
    }
}
