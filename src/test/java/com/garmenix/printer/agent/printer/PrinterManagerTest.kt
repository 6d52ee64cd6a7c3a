/*
 * Tests PrinterManager on its own. manager() writes cached printer rows and builds a manager
 * restored from them. The loopback LAN printer stores each connection's bytes as one file, which
 * printedText() reads back. Tests set the printer's status answer or a drop point to force
 * failures. They then check what reached the paper through received() and what getStatus()
 * reports, including the breaker state and the fail count.
 */
package com.garmenix.printer.agent.printer

import android.os.Looper
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import java.nio.charset.Charset
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import printer.LanPrinterStandIn

/**
 * Covers printing, not-sent retries, resending after a dropped connection, the circuit breaker and
 * lane keys.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    private val db = GarmeNixApp.from(RuntimeEnvironment.getApplication()).db
    private lateinit var lan: LanPrinterStandIn

    @Before fun setUp() {
        lan = LanPrinterStandIn(tmp.newFolder("lan"))
        // Cleared so that only the rows a test upserts exist.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    @After fun tearDown() = lan.stop()

    /**
     * Rows differ only in id, connection type and address fields; the encoding and every other
     * setting are the same for all.
     */
    private fun row(id: String, type: String, ip: String? = null, port: Int? = null, vid: String? = null,
                    pid: String? = null, mac: String? = null) = PrinterCacheEntity(
        id, null, "Printer $id", type, "receipt", ip, port, vid, pid, mac, "TIS-620", 21,
        46, "80", "partial", false, 1, null, "text", 0L,
    )

    private fun manager(vararg rows: PrinterCacheEntity) = runBlocking {
        db.printerCacheDao().upsert(rows.toList())
        PrinterManager(db).also { it.restoreFromCache() }
    }

    private fun receipt(store: String) =
        JsonObject(mapOf("store" to JsonObject(mapOf("name" to JsonPrimitive(store)))))

    /**
     * Decodes the i-th connection's bytes as TIS-620, the encoding every row uses, so Thai text
     * can be matched.
     */
    private fun printedText(i: Int) = String(lan.received()[i].readBytes(), TIS620)

    @Test fun lanReceiptArrivesAndPrinterIsOnline() = runBlocking {
        val pm = manager(row("P1", "lan", "127.0.0.1", lan.start()))
        pm.print("P1", "receipt", receipt("ร้านข้าวแกง"))
        // One receipt, one connection file.
        assertEquals(1, lan.received().size)
        assertTrue(printedText(0).contains("ร้านข้าวแกง"))
        val st = pm.getStatus().single()
        assertEquals("online", st.status)
        assertEquals("closed", st.breaker)
        assertNotNull(st.lastSeen)
    }

    @Test fun notSentFailureIsRetriedThenFails() = runBlocking {
        lan.status = LanPrinterStandIn.PAPER_OUT
        val pm = manager(row("P1", "lan", "127.0.0.1", lan.start()))
        var notSent = 0
        val e = assertThrows(PrinterNotReadyException::class.java) {
            runBlocking {
                pm.print("P1", "receipt", receipt("ร้านเดิม"), maxAttempts = 2,
                    onNotSent = { notSent++ }, notSentRetryWindowMs = 0)
            }
        }
        assertTrue(e.message!!, e.message!!.contains("paper out"))
        // onNotSent runs once per attempt, and maxAttempts stops it at two.
        assertEquals(2, notSent)
        // Both attempts stopped at the status gate: nothing of the receipt reached the paper.
        assertEquals(2, lan.received().size)
        assertFalse((0..1).any { printedText(it).contains("ร้านเดิม") })
        val st = pm.getStatus().single()
        assertEquals("offline", st.status)
        // Each failed attempt counts, leaving the printer offline with two consecutive fails.
        assertEquals(2, st.consecutiveFails)
    }

    @Test fun truncatedJobIsSentAgainInFullOnce() = runBlocking {
        val pm = manager(row("P1", "lan", "127.0.0.1", lan.start()))
        // The printer drops the connection once receipt bytes follow the 9226-byte preamble and the
        // 12-byte status query.
        lan.dropNextAfter.set(9_240)
        pm.print("P1", "receipt", receipt("ร้านตัดกลาง"))
        // The second connection carries the whole receipt, and the printer ends up online.
        assertEquals(2, lan.received().size)
        assertTrue(printedText(1).contains("ร้านตัดกลาง"))
        assertEquals("online", pm.getStatus().single().status)
    }

    // PrinterManager reads System.currentTimeMillis; instrumented, that is Robolectric's clock.
    @Config(instrumentedPackages = ["com.garmenix.printer.agent.printer.PrinterManager"])
    @Test fun breakerOpensAfterThreeFailuresAndLetsOneTrialThroughAfterCooldown() = runBlocking {
        lan.status = LanPrinterStandIn.PAPER_OUT
        val pm = manager(row("P1", "lan", "127.0.0.1", lan.start()))
        // Returns the thrown exception, or null when the print succeeds.
        suspend fun fail() = runCatching { pm.print("P1", "test", JsonObject(emptyMap()), notSentRetryWindowMs = 0) }
            .exceptionOrNull()
        repeat(2) { assertTrue(fail() is PrinterNotReadyException) }
        assertEquals("closed", pm.getStatus().single().breaker)
        assertTrue(fail() is PrinterNotReadyException)
        assertEquals("open", pm.getStatus().single().breaker)

        // Open: refused without connecting, with the remaining cooldown.
        val refused = fail()
        assertTrue(refused.toString(), refused is CircuitOpenException)
        assertTrue(refused!!.message!!, refused.message!!.contains("cooldown 60s"))
        // Still three connections: the open breaker refused without opening a fourth.
        assertEquals(3, lan.received().size)
        // Idling the main looper advances Robolectric's clock, which the instrumented
        // PrinterManager reads. Fifty-nine seconds is still inside the 60 s cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(fail() is CircuitOpenException)

        // After the cooldown one trial goes through; failing, it opens the breaker again at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Sixty-one seconds have now passed since the breaker opened, and this trial makes the
        // fourth connection.
        assertTrue(fail() is PrinterNotReadyException)
        assertEquals("open", pm.getStatus().single().breaker)
        assertTrue(fail() is CircuitOpenException)

        // The next trial succeeds and closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        lan.status = LanPrinterStandIn.READY
        pm.print("P1", "test", JsonObject(emptyMap()))
        val st = pm.getStatus().single()
        assertEquals("closed", st.breaker)
        // The success resets the fail count to zero.
        assertEquals(0, st.consecutiveFails)
        // Five connections: three failures, the failed trial and the successful one.
        assertEquals(5, lan.received().size)
    }

    @Test fun laneKeyIsOnePerPhysicalDevice() {
        val pm = manager(
            row("L1", "lan", "127.0.0.1", 9100), row("L2", "network", "127.0.0.1", null),
            row("U1", "usb", vid = "04b8", pid = "0202"), row("B1", "bluetooth", mac = "00:11:22:33:44:55"),
            row("S1", "sunmi_builtin"), row("S2", "builtin"),
        )
        assertEquals("lan:127.0.0.1:9100", pm.laneKeyFor("L1"))
        // L2 has no port, yet it shares L1's lane on port 9100.
        assertEquals(pm.laneKeyFor("L1"), pm.laneKeyFor("L2"))
        assertEquals("usb:04b8:0202", pm.laneKeyFor("U1"))
        assertEquals("bt:00:11:22:33:44:55", pm.laneKeyFor("B1"))
        // Both built-in types map to one lane.
        assertEquals(pm.laneKeyFor("S1"), pm.laneKeyFor("S2"))
        // An id with no cached row falls back to an id: key.
        assertEquals("id:X9", pm.laneKeyFor("X9"))
    }

    private companion object {
        /**
         * Charset.forName throws when the class loads if the JVM does not support TIS-620.
         */
        val TIS620: Charset = Charset.forName("TIS-620")
    }
}
