/*
 * Checks WizardTargets.toConfig and the JSON round trip of WizardTarget. A LAN target without a
 * port at 58 mm gets port 9100, CP874 and 32 columns. A built-in target with a mac at 80 mm
 * becomes a Bluetooth config with utf-8, 48 columns and no port.
 */
package com.garmenix.printer.agent.wizard

import com.garmenix.printer.agent.printer.PrinterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The wizard's pick becomes the driver config of its test print and the saved JSON. */
class WizardTargetsTest {
    @Test
    fun targetsMapToTheirDriverSettingsAndSurviveTheSavedJson() {
        val lan = WizardTarget(WizardKind.LAN, "Bar", ip = "127.0.0.1")
        val lanCfg = WizardTargets.toConfig(lan, "58")
        assertEquals(listOf<Any?>(PrinterType.LAN, 9100, "CP874", 32), listOf(lanCfg.type, lanCfg.port, lanCfg.encoding, lanCfg.widthCols))
        // A built-in printer with a Bluetooth address is driven over Bluetooth; without one by the built-in router.
        val innerBt = WizardTargets.toConfig(WizardTarget(WizardKind.BUILTIN, "Inner", mac = "00:11:22:33:44:55"), "80")
        assertEquals(listOf<Any?>(PrinterType.BLUETOOTH, null, "utf-8", 48), listOf(innerBt.type, innerBt.port, innerBt.encoding, innerBt.widthCols))
        assertEquals(PrinterType.SUNMI_BUILTIN, WizardTargets.toConfig(WizardTarget(WizardKind.BUILTIN, "Inner"), "58").type)

        val usb = WizardTarget(WizardKind.USB, "Epson", vid = "04b8", pid = "0202")
        assertEquals(usb, WizardTarget.fromJson(usb.toJson()))
        // A kind that is not a WizardKind makes fromJson return null rather than throw.
        assertNull(WizardTarget.fromJson("{\"kind\":\"FAX\",\"name\":\"x\"}"))
    }
}
