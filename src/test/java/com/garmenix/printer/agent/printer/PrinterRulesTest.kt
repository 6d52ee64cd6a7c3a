/*
 * Checks the pure selection rules for printers. It covers how BtDeviceRanker ranks and merges
 * Bluetooth candidates, how PaperWidthGuess reads a paper width from a name or from the device
 * model, and how PrinterRegistration.paperWidthFor chooses between the discovered product, the
 * caller's name and the model. The width checks that depend on the model set it through
 * ShadowBuild, so every test runs under the Robolectric runner, and each one sets the model before
 * it asks for a width.
 */
package com.garmenix.printer.agent.printer

import com.garmenix.printer.agent.poller.DiscoveredItem
import com.garmenix.printer.agent.printer.bt.BtCandidate
import com.garmenix.printer.agent.printer.bt.BtDeviceRanker
import com.garmenix.printer.agent.printer.bt.BtDeviceRanker.Rank
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PrinterRulesTest {

    @Test fun btRankPutsNamedOrImagingPrintersFirstAndPhonesLast() {
        // Every candidate shares one address, so only the name, the major class and the class
        // value vary; the null defaults leave the ranker with nothing but the name.
        fun rank(name: String?, major: Int? = null, cls: Int? = null) =
            BtDeviceRanker.rankOf(BtCandidate("00:00:00:00:00:01", name, major, cls))
        // A printer-like name outranks a phone major class, while the same phone major class with
        // an ordinary name ranks OTHER; no name and no class, or an unlisted major class, gives
        // UNKNOWN.
        assertEquals(Rank.PRINTER, rank("POS-58", BtDeviceRanker.MAJOR_PHONE))
        assertEquals(Rank.PRINTER, rank(null, BtDeviceRanker.MAJOR_IMAGING))
        // The name and the major class are the same in both lines, and only the class value
        // differs: 0x0680 ranks PRINTER, while 0x0620 stays UNKNOWN.
        assertEquals(Rank.PRINTER, rank("BlueGadget", BtDeviceRanker.MAJOR_MISC, 0x0680))
        assertEquals(Rank.UNKNOWN, rank("BlueGadget", BtDeviceRanker.MAJOR_MISC, 0x0620))
        assertEquals(Rank.UNKNOWN, rank(null))
        assertEquals(Rank.UNKNOWN, rank("Toy", 0x0800))
        assertEquals(Rank.OTHER, rank("Galaxy A54", BtDeviceRanker.MAJOR_PHONE))
    }

    @Test fun btMergeDedupesAddressesAndSortsByRankBondedNamed() {
        // The bonded entry has a lower-case address and an empty name, and the upper-case found
        // entry with the same address must fold into it; the last assertion shows the result stays
        // bonded and takes the found name.
        val bonded = listOf(BtCandidate("aa:bb:cc:00:00:01", "", bonded = true))
        val found = listOf(
            BtCandidate("AA:BB:CC:00:00:01", "MTP-II"),
            BtCandidate("AA:BB:CC:00:00:02", "Headset", BtDeviceRanker.MAJOR_AUDIO_VIDEO),
            BtCandidate("AA:BB:CC:00:00:03", null),
            BtCandidate("AA:BB:CC:00:00:04", "Z-thing"),
            BtCandidate("AA:BB:CC:00:00:05", "XP-58"),
        )
        val merged = BtDeviceRanker.merge(bonded, found)
        // Six inputs give five results, in this order: printer names first, with the bonded MTP-II
        // ahead of XP-58; then the unknowns, a named one before the nameless one, which shows its
        // address; then the audio-video headset as OTHER.
        assertEquals(
            listOf("MTP-II", "XP-58", "Z-thing", "AA:BB:CC:00:00:03", "Headset"),
            merged.map { it.displayName },
        )
        assertEquals(BtCandidate("aa:bb:cc:00:00:01", "MTP-II", bonded = true), merged.first())
    }

    @Test fun paperWidthFromNameAndDiscoveredDevice() {
        assertEquals("58", PaperWidthGuess.guessFromName("XP-58IIH"))
        assertEquals("80", PaperWidthGuess.guessFromName("TM-T82 80mm"))
        assertNull(PaperWidthGuess.guessFromName("RPP02N"))
        assertNull(PaperWidthGuess.guessFromName(null))

        // The built-in cases at the end take their width from the model, so the model is fixed
        // before any call.
        ShadowBuild.setModel("V2s")
        // The discovered product name wins over the caller's name; a name with no width gets 80.
        assertEquals("58", PrinterRegistration.paperWidthFor(DiscoveredItem("lan", product = "POS-58"), "Bar 80"))
        // With no product on the discovered item, the width comes from the caller's name.
        assertEquals("58", PrinterRegistration.paperWidthFor(DiscoveredItem("lan"), "Bar 58"))
        assertEquals("80", PrinterRegistration.paperWidthFor(DiscoveredItem("usb", product = "Printer"), "Bar"))
        // The built-in head, or a Bluetooth device named as the built-in one, takes the model's width.
        assertEquals("58", PrinterRegistration.paperWidthFor(DiscoveredItem("sunmi_builtin"), "Bar 80"))
        assertEquals("58", PrinterRegistration.paperWidthFor(DiscoveredItem("bluetooth", product = "InnerPrinter"), "Bar 80"))
    }

    @Test fun builtinPaperWidthFollowsModelTokens() {
        // Both model and device are set, because the second case shows that a token found only in
        // the device also counts.
        fun width(model: String, device: String = "generic"): String {
            ShadowBuild.setModel(model)
            ShadowBuild.setDevice(device)
            return PaperWidthGuess.builtinPaperWidth()
        }
        assertEquals("58", width("V2 PRO"))
        assertEquals("58", width("SUNMI", "V2Pro"))
        assertEquals("80", width("T2s"))
        assertEquals("58", width("V3"))
        assertEquals("80", width("V3 MIX"))
        assertEquals("80", width("Pixel 8"))
        // Upper-casing does not follow the device locale (Turkish dotted İ).
        val saved = Locale.getDefault()
        try {
            // Under tr-TR, upper-casing with the default locale would turn "mix" into "MİX", which
            // misses the MIX token and leaves plain V3, giving 58. Expecting 80 shows the model is
            // upper-cased independently of the locale.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"))
            assertEquals("80", width("v3 mix"))
        } finally {
            // Restoring the locale in finally keeps Turkish from leaking into later tests in the
            // same JVM, even when the assertion fails.
            Locale.setDefault(saved)
        }
    }
}
