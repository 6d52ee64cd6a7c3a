/*
 * Prints jobs through PrinterManager to a LanPrinterStandIn on loopback and checks the bytes it
 * received. Each test starts a fresh LanPrinterStandIn in a temporary folder, points cfg at its
 * port, and reads the single connection back with sentJob. cfg describes one 46-column CP874
 * printer with the drawer on and a partial cut. This file also holds the byte helpers that the
 * ESC/POS tests share.
 */
package com.garmenix.printer.agent.escpos

import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.printer.PrinterConfig
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.PrinterType
import com.garmenix.printer.agent.printer.driver.LanDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import printer.LanPrinterStandIn

/** Jobs rendered natively by PrinterManager and sent to the LAN printer stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativePrintTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = GarmeNixApp.from(RuntimeEnvironment.getApplication())
    private lateinit var printer: LanPrinterStandIn
    private var port = 0

    /**
     * A new printer per test, so received() holds only this test's connections.
     */
    @Before fun setUp() {
        printer = LanPrinterStandIn(tmp.newFolder("lan"))
        port = printer.start()
    }

    @After fun tearDown() = printer.stop()

    /**
     * The port is read when cfg is called, after setUp has set it. Calling cfg from a field
     * initialiser would see 0.
     */
    private fun cfg(renderMode: String = "text") = PrinterConfig(
        agentId = "R1", uuid = null, name = "Front", type = PrinterType.LAN, ip = "127.0.0.1", port = port,
        vid = null, pid = null, encoding = "CP874", characterCodeTable = 21, widthCols = 46, paperWidth = "80",
        cutType = "partial", openDrawer = true, copies = 1, templateCommandsJson = null, renderMode = renderMode,
    )

    /** The job bytes of the only connection: what follows LanDriver's preamble and status query. */
    private fun sentJob(): ByteArray {
        // single() fails the test if the job opened no connection, or more than one.
        val all = printer.received().single().readBytes()
        return all.copyOfRange(LanDriver.PREAMBLE_ZERO_BYTES + 2 + 12, all.size)
    }

    @Test fun receiptPrintsLaidOutInPrinterEncodingWithDrawerFeedAndCut() = runBlocking {
        val data = Json.parseToJsonElement("""{"store":{"name":"ร้านข้าวแกง"},"doc":{"no":"INV-001"},
            "items":[{"name":"ข้าวผัด","qty":2,"line_total":120}],"charges":{"total":120}}""") as JsonObject
        PrinterManager(app.db).printDirect(cfg(), "receipt", data)
        val job = sentJob()
        // Every job here opens with the same five bytes, the last of which is characterCodeTable
        // 21 from cfg.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x74, 21), job.copyOfRange(0, 5))
        // Store name: centred, bold, double size, then every style reset.
        assertHas(job, bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11) + thai("ร้านข้าวแกง\n") +
            bytes(0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x1B, 0x61, 0))
        // Thai marks take no column, so each row still ends at column 46.
        assertHas(job, thai("เลขที่" + " ".repeat(35) + "INV-001\n"))
        // ข้าวผัด is 5 columns; with 30 spaces, "2", 4 spaces and "120.00" the row makes 46.
        // line_total 120 gains two decimals.
        assertHas(job, thai("ข้าวผัด" + " ".repeat(30) + "2" + " ".repeat(4) + "120.00\n"))
        // ยอดสุทธิ is 6 columns, and 6 + 34 + 6 = 46.
        assertHas(job, bytes(0x1B, 0x45, 1) + thai("ยอดสุทธิ" + " ".repeat(34) + "120.00\n") + bytes(0x1B, 0x45, 0))
        assertHas(job, thai("ใบเสร็จรับเงิน\n"))
        // Of the last eleven bytes, the first five match the drawer job's pulse below, because
        // openDrawer is true. The feed and the cut follow them.
        assertArrayEquals(bytes(0x1B, 0x70, 0, 25, 250, 0x1B, 0x64, 8, 0x1D, 0x56, 1),
            job.copyOfRange(job.size - 11, job.size))
    }

    @Test fun drawerJobIsOnlyThePulseAndOneLineFeed() = runBlocking {
        // An empty data object is enough for a drawer job.
        PrinterManager(app.db).printDirect(cfg(), "drawer", JsonObject(emptyMap()))
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x74, 21, 0x1B, 0x70, 0, 25, 250, 0x1B, 0x64, 1), sentJob())
    }

    @Test fun rasterPrinterWithAnOpTheHtmlBuilderCannotDrawPrintsNatively() = runBlocking {
        val c = cfg(renderMode = "raster")
        runBlocking(Dispatchers.IO) {
            // Database work runs on Dispatchers.IO. The cache is emptied and then given one
            // raster-mode row for R1, so restoreFromCache builds the printer from it.
            app.db.clearAllTables()
            app.db.printerCacheDao().upsert(listOf(PrinterCacheEntity(c.agentId, null, c.name, "lan", "receipt",
                c.ip, c.port, null, null, null, c.encoding, 21, 46, "80", "partial", false, 1, null, "raster", 0L)))
        }
        // restoreFromCache has to run before print, which looks the printer up by agentId "R1".
        val pm = PrinterManager(app.db, context = app).also { it.restoreFromCache() }
        val data = Json.parseToJsonElement("""{"store":{"name":"QR SHOP"},
            "commands":[{"op":"header"},{"op":"qr","value":"https://pay.example/1"},{"op":"cut"}]}""") as JsonObject
        var fallback: String? = null
        pm.print("R1", "receipt", data, onRasterFallback = { fallback = it })
        // The callback never ran, so no fallback was reported.
        assertNull(fallback)
        val job = sentJob()
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x74, 21), job.copyOfRange(0, 5))
        assertHas(job, thai("QR SHOP\n"))
        // The raster image header expected by RasterEncoder's test never appears, so the job was
        // printed as text.
        assertEquals(-1, indexOf(job, bytes(0x1D, 0x76, 0x30)))
    }

}

// Byte helpers of the ESC/POS tests, in the printers' Thai encoding (CP874).
internal fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
/**
 * CP874 here must match cfg's encoding, or the Thai runs would never be found.
 */
internal fun thai(s: String) = s.toByteArray(charset("CP874"))
/**
 * Tries every start offset. A needle longer than the haystack gives an empty range and -1; an
 * empty needle matches at 0.
 */
internal fun indexOf(hay: ByteArray, n: ByteArray) =
    (0..hay.size - n.size).firstOrNull { i -> n.indices.all { hay[i + it] == n[it] } } ?: -1
/**
 * On failure, the message shows the missing run decoded back to text.
 */
internal fun assertHas(hay: ByteArray, n: ByteArray) =
    assertTrue(String(n, charset("CP874")), indexOf(hay, n) >= 0)
