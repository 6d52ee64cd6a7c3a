/*
 * Steps WizardFlow through its graph without Android. Each test calls the transition methods in
 * order and reads step, progress, target, testAttempts, lastError, skipped and printedButWrong
 * after them. The expected path is ASK, CHOOSE, PICK, TEST, CONFIRM, SAVE, DONE, with TROUBLE
 * reached from a failed send or a wrong printout and left by retryTest or chooseAnother. It also
 * checks that calls at the wrong step, or with a target of another kind, throw. Finally, it checks
 * that the built-in kind is offered only when the flow is created with builtinAvailable.
 */
package com.garmenix.printer.agent.wizard

import com.garmenix.printer.agent.wizard.WizardFlow.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The wizard's decision graph. */
class WizardFlowTest {
    private val lan = WizardTarget(WizardKind.LAN, "Counter", ip = "127.0.0.1", port = 9100)

    @Test
    fun aLanPrinterGoesAskChoosePickTestConfirmSaveDone() {
        val f = WizardFlow(builtinAvailable = false)
        // Each pair records the step and progress after one call, so progress climbs from 1 to 4
        // over seven steps: CHOOSE and PICK share 2, TEST and CONFIRM share 3, SAVE and DONE share
        // 4.
        val seen = mutableListOf(f.step to f.progress())
        f.wantPrinter(); seen += f.step to f.progress()
        f.choose(WizardKind.LAN); seen += f.step to f.progress()
        f.pick(lan); seen += f.step to f.progress()
        f.testResult(sent = true); seen += f.step to f.progress()
        f.confirm(printedCorrectly = true); seen += f.step to f.progress()
        f.saved(); seen += f.step to f.progress()
        assertEquals(
            listOf(Step.ASK to 1, Step.CHOOSE to 2, Step.PICK to 2, Step.TEST to 3, Step.CONFIRM to 3, Step.SAVE to 4, Step.DONE to 4),
            seen,
        )
        assertEquals(lan, f.target)
        // One send counts as one attempt; confirming and saving add none.
        assertEquals(1, f.testAttempts)
        assertFalse(f.skipped)
        // A failed save returns to CONFIRM with its reason, so the same target is saved again without a re-test.
        val g = WizardFlow(false).apply { wantPrinter(); choose(WizardKind.LAN); pick(lan); testResult(true); confirm(true) }
        g.saveFailed("HTTP 500")
        assertEquals(Step.CONFIRM to "HTTP 500", g.step to g.lastError)
        g.confirm(true)
        // testAttempts still being 1 shows that no new send happened between the failed save and
        // the second confirm.
        assertEquals(Step.SAVE to 1, g.step to g.testAttempts)
    }

    @Test
    fun aFailedOrWrongTestGoesToTroubleWithItsTipsAndRetriesTheSameTarget() {
        val f = WizardFlow(false).apply { wantPrinter(); choose(WizardKind.LAN); pick(lan) }
        f.testResult(sent = false, error = "Connection refused")
        assertEquals(Step.TROUBLE to "Connection refused", f.step to f.lastError)
        // The tips depend only on the kind and the printedButWrong flag, so the flow's own values
        // give the same list as LAN and false written out.
        assertEquals(WizardFlow.troubleshooting(WizardKind.LAN, false), WizardFlow.troubleshooting(f.kind, f.printedButWrong))
        assertTrue(WizardFlow.troubleshooting(WizardKind.LAN, false).any { "9100" in it })

        f.retryTest()
        assertEquals(Step.TEST to lan, f.step to f.target)
        f.testResult(sent = true)
        f.confirm(printedCorrectly = false)
        assertEquals(Step.TROUBLE, f.step)
        assertTrue(f.printedButWrong)
        // A wrong printout gets the print-quality tips whatever the connection.
        assertEquals(WizardFlow.troubleshooting(WizardKind.USB, true), WizardFlow.troubleshooting(WizardKind.LAN, true))
        assertTrue(WizardFlow.troubleshooting(WizardKind.LAN, true).any { "58" in it })
        f.retryTest(); f.testResult(sent = true)
        // A new successful send clears printedButWrong. The count reaches 3 from the failed send,
        // the send before the wrong printout and this one.
        assertFalse(f.printedButWrong)
        assertEquals(3, f.testAttempts)

        // "Choose another" drops the kind and target; TEST cannot be re-entered without a target.
        f.chooseAnother()
        assertEquals(Triple(Step.CHOOSE, null, null), Triple(f.step, f.kind, f.target))
        assertThrows(IllegalStateException::class.java) { f.retryTest() }
        // pick also needs a chosen kind, so after chooseAnother it throws IllegalStateException as
        // well.
        assertThrows(IllegalStateException::class.java) { f.pick(lan) }
    }

    @Test
    fun backGoesOneStepBackAndSkipOrNoPrinterEndTheWizard() {
        val f = WizardFlow(false)
        assertFalse(f.back())
        f.wantPrinter(); f.choose(WizardKind.LAN); f.pick(lan); f.testResult(false)
        val trail = mutableListOf<Step>()
        // back returns false at the first step, so the loop ends at ASK. From TROUBLE it walks
        // PICK, CHOOSE, ASK, never stopping at TEST.
        while (f.back()) trail += f.step
        assertEquals(listOf(Step.PICK, Step.CHOOSE, Step.ASK), trail)
        // A target of another kind is refused at PICK.
        f.wantPrinter(); f.choose(WizardKind.USB)
        // A target of the wrong kind is an argument error, unlike the wrong-step calls above,
        // which throw IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { f.pick(lan) }

        f.skip()
        assertEquals(Step.DONE, f.step)
        assertTrue(f.skipped)
        // DONE reached by skip offers no way back.
        assertFalse(f.back())
        val none = WizardFlow(false).apply { noPrinter() }
        assertEquals(Step.DONE to true, none.step to none.skipped)
    }

    @Test
    fun builtinIsOfferedFirstOnlyWhenAvailableAndNeedsNoPick() {
        assertEquals(listOf(WizardKind.BLUETOOTH, WizardKind.USB, WizardKind.LAN), WizardFlow(false).kindChoices())
        // Without builtinAvailable, BUILTIN is neither listed nor accepted by choose.
        assertThrows(IllegalArgumentException::class.java) { WizardFlow(false).apply { wantPrinter() }.choose(WizardKind.BUILTIN) }

        val f = WizardFlow(builtinAvailable = true)
        assertEquals(WizardKind.BUILTIN, f.kindChoices().first())
        assertEquals(4, f.kindChoices().size)
        f.wantPrinter()
        f.choose(WizardKind.BUILTIN)
        // Choosing BUILTIN goes straight from CHOOSE to TEST with a target the flow makes itself,
        // which has no mac when none is passed.
        assertEquals(Step.TEST, f.step)
        assertEquals(WizardKind.BUILTIN, f.target?.kind)
        assertNull(f.target?.mac)
        // Back from a built-in test skips the (never shown) pick step.
        assertTrue(f.back())
        assertEquals(Step.CHOOSE, f.step)
        // The matched bonded InnerPrinter is used as the built-in target when given.
        val inner = WizardTarget(WizardKind.BUILTIN, "InnerPrinter", mac = "00:11:22:33:44:55")
        // The optional second argument to choose replaces the target the flow would make.
        f.choose(WizardKind.BUILTIN, inner)
        assertEquals(inner, f.target)
    }
}
