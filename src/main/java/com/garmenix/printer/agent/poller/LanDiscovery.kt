package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.printer.driver.LanDriver
import com.garmenix.printer.agent.util.NetworkUtil
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Scans the local /24 subnets for ESC/POS printers on a TCP port (9100 by default).
 *
 * Every host is probed with the driver's ESC/POS status query; hosts that don't
 * answer it but still accept a TCP connection on the port are reported as
 * TCP-only. Probes run in parallel, CHUNK hosts at a time.
 */
class LanDiscovery(
    private val driver: LanDriver = LanDriver(),
) {

    /**
     * Probes a single IP.
     * If the host answers the ESC/POS status query, returns an item with testedOk = true.
     * If the TCP port connects but the host doesn't answer the query, returns an item
     * with testedOk = null and a note in testMessage.
     * If the TCP connection fails, returns null.
     */
    suspend fun probeTarget(ip: String, port: Int = 9100): DiscoveredItem? =
        probeOne(ip, port)

    suspend fun scan(port: Int = 9100): List<DiscoveredItem> = coroutineScope {
        // This device's own IP is excluded from the scan targets.
        val localIp = NetworkUtil.localIpv4()
        val subnets = NetworkUtil.localSubnet24s()
        if (subnets.isEmpty()) {
            Timber.w("[Discovery] no LAN subnet detected — wifi off? cellular only?")
            return@coroutineScope emptyList()
        }

        Timber.i("[Discovery] start: subnets=${subnets.joinToString { "${it}1..254" }} port=$port (this device=$localIp)")

        val allAddresses = subnets.flatMap { subnet ->
            (1..254).map { "$subnet$it" }
        }.distinct().filter { it != localIp }

        // Probe the addresses in parallel, batched in chunks
        val results = mutableListOf<DiscoveredItem>()
        var verified = 0
        var tcpOnly = 0
        // Each batch waits for its slowest probe before the next starts. For example, 508
        // addresses make 11 batches, and the last one holds 28.
        for (chunk in allAddresses.chunked(CHUNK)) {
            val probed = chunk.map { ip ->
                async(Dispatchers.IO) { probeOne(ip, port) }
            }.awaitAll()
            for (item in probed.filterNotNull()) {
                results += item
                // A null testedOk marks a host that only accepted the TCP connection.
                if (item.testedOk == true) verified++ else tcpOnly++
            }
        }

        // These counts are taken before deduplication, so they can exceed the size of the returned
        // list.
        Timber.i("[Discovery] done: ${results.size} found ($verified verified ESC/POS, $tcpOnly TCP-only)")

        // Dedup by (connection, address, port, vid, pid).
        results
            .distinctBy { "${it.connection}:${it.ipAddress}:${it.port}:${it.vid}:${it.pid}" }
    }

    private suspend fun probeOne(ip: String, port: Int): DiscoveredItem? = withContext(Dispatchers.IO) {
        val status = driver.probe(ip, port)
        if (status != null) {
            DiscoveredItem(
                connection = "lan",
                ipAddress = ip,
                port = port,
                testedOk = true,
                testMessage = if (status.healthy) "ESC/POS OK" else "warnings: ${status.warnings.joinToString()}",
                raw = status.printer.raw,
            )
        } else if (tryTcpConnect(ip, port, TCP_FALLBACK_TIMEOUT_MS)) {
            DiscoveredItem(
                connection = "lan",
                ipAddress = ip,
                port = port,
                testedOk = null,
                testMessage = "Port $port open (no DLE EOT — clone or non-ESC/POS device)",
                raw = null,
            )
        } else {
            null
        }
    }

    /**
     * Any connect failure, including a timeout or refusal, yields false. The socket is closed on
     * every path.
     */
    private fun tryTcpConnect(ip: String, port: Int, timeoutMs: Int): Boolean = try {
        Socket().use { s ->
            s.connect(InetSocketAddress(ip, port), timeoutMs)
            s.isConnected
        }
    } catch (_: Exception) {
        false
    }

    companion object {
        // Number of hosts probed in parallel per batch.
        private const val CHUNK = 48
        // Timeout of the raw TCP fallback connect, in milliseconds.
        private const val TCP_FALLBACK_TIMEOUT_MS = 800
    }
}
