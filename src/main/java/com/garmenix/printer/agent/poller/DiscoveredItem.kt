package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A printer found by a LAN scan, USB enumeration or Bluetooth listing (or typed in),
 * as shown on the discovery screen and reported to the backend.
 *
 * [testedOk] is null when the device was not (or only partly) tested; [raw] is the
 * ESC/POS status byte of a LAN printer that answered the status query.
 */
@Serializable
data class DiscoveredItem(
    val connection: String,
    @SerialName("ip_address") val ipAddress: String? = null,
    val port: Int? = null,
    val vid: String? = null,
    val pid: String? = null,
    val mac: String? = null,
    val manufacturer: String? = null,
    val product: String? = null,
    val serial: String? = null,
    @SerialName("tested_ok") val testedOk: Boolean? = null,
    @SerialName("test_message") val testMessage: String? = null,
    val raw: Int? = null,
)
