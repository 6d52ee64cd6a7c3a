/*
 * Explains in one log line why a LAN printer could not be reached, combining a ping, the ARP table
 * entry and a TCP connect to a second port. logWhyUnreachable throttles per IP through lastAt,
 * then calls describe. describe runs the three probes one after another and blocks for as long as
 * they take. Each probe turns its own failure into text, so describe returns a string instead of
 * throwing.
 */
package com.garmenix.printer.agent.printer.driver

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

/**
 * วินิจฉัยว่าทำไมต่อ LAN printer ไม่ติด แล้วย่อเป็น log บรรทัดเดียว:
 *   ping, arp และ tcp ไปอีกพอร์ต
 *
 * Rate-limit ต่อ host: throttle ตามเวลา MIN_INTERVAL_MS
 */
object LanReachability {

    private val lastAt = ConcurrentHashMap<String, Long>()
    private const val MIN_INTERVAL_MS = 60_000L

    fun logWhyUnreachable(ip: String, port: Int) {
        val now = System.currentTimeMillis()
        val last = lastAt[ip]
        // Example: last at 10_000 and now 50_000 gives 40_000 < 60_000, so the call is skipped.
        // The time is stored before probing, so a failed probe still uses up the window.
        if (last != null && now - last < MIN_INTERVAL_MS) return
        lastAt[ip] = now

        runCatching {
            Timber.w("[LanDiag] ${describe(ip, port)}")
        }.onFailure { e ->
            Timber.w("[LanDiag] $ip ตรวจไม่ได้: ${e.message}")
        }
    }

    /** diagnostic แบบ synchronous (ไม่ rate-limit) */
    fun describe(ip: String, port: Int): String {
        val ping = ping(ip)
        val arpEntry = arpEntry(ip)
        // Port 80 probes 631; any other port, such as 9100, probes 80.
        val otherTcp = tcpProbe(ip, if (port == 80) 631 else 80)
        return "$ip ต่อพอร์ต $port ไม่ได้ · ping=$ping · arp=$arpEntry · tcp-อีกพอร์ต=$otherTcp"
    }

    private fun ping(ip: String): String = try {
        val t0 = System.currentTimeMillis()
        val p = ProcessBuilder(
            "/system/bin/ping", "-c", "1", "-W", "1", ip
        ).redirectErrorStream(true).start()
        // Exit code 0 means one reply arrived within the 1 s wait. The reported time also includes
        // process startup.
        val ok = p.waitFor() == 0
        p.destroy()
        if (ok) "ok ${System.currentTimeMillis() - t0}ms" else "fail"
    } catch (e: Exception) {
        "n/a (${e.message})"
    }

    /** อ่าน /proc/net/arp หา MAC ของ peer (ถ้าเคยคุยกัน) */
    private fun arpEntry(ip: String): String = try {
        val line = File("/proc/net/arp").readLines()
            .firstOrNull { it.trimStart().startsWith("$ip ") }
        if (line == null) "ไม่มีในตาราง"
        else {
            val parts = line.split(Regex("\\s+"))
            // After splitting on whitespace, index 3 is the hardware-address column of
            // /proc/net/arp.
            val mac = parts.getOrNull(3) ?: "?"
            if (mac == "00:00:00:00:00:00") "incomplete" else mac
        }
    } catch (e: Exception) {
        "n/a (${e.message})"
    }

    /** TCP connect สั้น ๆ ไปอีกพอร์ต (631=IPP, 80=HTTP) */
    private fun tcpProbe(ip: String, port: Int): String =
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(ip, port), 1500)
            }
            "เปิดอยู่"
        } catch (e: SocketTimeoutException) {
            "timeout"
        } catch (e: Exception) {
            val m = e.message ?: e.javaClass.simpleName
            // Refusal is detected from the message text; any other message is cut to 60
            // characters.
            if (m.contains("refused", true) || m.contains("ECONNREFUSED", true))
                "refused"
            else
                m.take(60)
        }
}
