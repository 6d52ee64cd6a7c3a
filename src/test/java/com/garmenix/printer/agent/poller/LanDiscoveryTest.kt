/*
 * Checks LanDiscovery.probeTarget against a loopback LAN printer in three states: answering status
 * queries, open but silent, and closed. A printer that answers yields testedOk true and its raw
 * status value. A silent open port still yields a result, with both fields null. A closed port
 * yields null.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.ui.lanDir
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import printer.LanPrinterStandIn

/** Probing one LAN address tells an ESC/POS printer from a bare open port and a closed one. */
@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {
    @Test
    fun probeTargetClassifiesPrinterOpenPortAndClosedPort() = runBlocking {
        val lan = LanPrinterStandIn(lanDir())
        val port = lan.start()
        try {
            val printer = LanDiscovery().probeTarget("127.0.0.1", port)!!
            assertEquals(listOf<Any?>("lan", "127.0.0.1", port, true, "ESC/POS OK", 0x12),
                with(printer) { listOf(connection, ipAddress, port, testedOk, testMessage, raw) })

            lan.status = null // answers no status query, but the port is open
            val bare = LanDiscovery().probeTarget("127.0.0.1", port)!!
            assertEquals(null to null, bare.testedOk to bare.raw)
        } finally {
            lan.stop()
        }
        // After stop() the same port refuses connections.
        assertNull(LanDiscovery().probeTarget("127.0.0.1", port))
    }
}
