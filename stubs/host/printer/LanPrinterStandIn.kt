package printer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Stands in for a LAN ESC/POS receipt printer (a device on TCP 9100) for LanDriver: a TCP server
 * on a loopback port that answers `DLE EOT n` (n = 1..4) status queries with its status byte as
 * they arrive, stores the bytes of each connection to a file in [dir], and closes its side once
 * the sender has finished sending (its FIN), which is how LanDriver confirms a job.
 */
class LanPrinterStandIn(private val dir: File) {

    /** The answers to `DLE EOT 1..4`; null answers nothing, like a printer without status support. */
    @Volatile var status: ByteArray? = READY

    /** When set, the next connection is reset after this many bytes, as a printer dropping a job. */
    val dropNextAfter = AtomicReference<Int?>(null)

    private var server: ServerSocket? = null
    private val seq = AtomicInteger()
    private val open = AtomicInteger()

    /** Starts listening on 127.0.0.1 ([port] 0 = any free one) and returns the port. */
    fun start(port: Int = 0): Int {
        dir.mkdirs()
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        server = s
        thread(isDaemon = true, name = "lan-printer-${s.localPort}") { acceptLoop(s) }
        return s.localPort
    }

    /** Stops listening, so connects are refused until [start] is called again. */
    fun stop() {
        runCatching { server?.close() }
        server = null
    }

    /**
     * The files of the connections served so far, oldest first (status probes included). A sender
     * that hangs up first is done before this side has read to the end, so this waits (up to 5 s)
     * for the connections still open to be stored.
     */
    fun received(): List<File> {
        val end = System.nanoTime() + 5_000_000_000L
        while (open.get() > 0 && System.nanoTime() < end) Thread.sleep(5)
        return dir.listFiles { f -> f.name.startsWith("conn-") }.orEmpty().sortedBy { it.name }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (_: IOException) { return }
            open.incrementAndGet()
            thread(isDaemon = true, name = "lan-printer-conn") { serve(c) }
        }
    }

    private fun serve(c: Socket) {
        val file = File(dir, String.format("conn-%04d.bin", seq.incrementAndGet()))
        val drop = dropNextAfter.getAndSet(null)
        val got = ByteArrayOutputStream()
        val ins = c.getInputStream()
        val out = c.getOutputStream()
        val buf = ByteArray(8192)
        var p2 = -1
        var p1 = -1
        try {
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                for (i in 0 until n) {
                    val b = buf[i].toInt() and 0xFF
                    // DLE EOT n is a real-time command: answered wherever it stands in the stream.
                    if (p2 == 0x10 && p1 == 0x04 && b in 1..4) status?.let { out.write(it[b - 1].toInt()); out.flush() }
                    p2 = p1
                    p1 = b
                }
                got.write(buf, 0, n)
                if (drop != null && got.size() >= drop) {
                    // Linger 0 makes close() reset the connection instead of ending it cleanly.
                    c.setSoLinger(true, 0)
                    break
                }
            }
        } catch (_: IOException) {
            // The sender reset the connection: keep what arrived.
        }
        file.writeBytes(got.toByteArray())
        runCatching { c.close() }
        open.decrementAndGet()
    }

    companion object {
        /** Online, cover closed, no error, paper present. */
        val READY = byteArrayOf(0x12, 0x12, 0x12, 0x12)

        /** Offline because the roll paper ran out. */
        val PAPER_OUT = byteArrayOf(0x1A, 0x32, 0x12, 0x72)

        /** Offline because the cover is open. */
        val COVER_OPEN = byteArrayOf(0x1A, 0x16, 0x12, 0x12)
    }
}
