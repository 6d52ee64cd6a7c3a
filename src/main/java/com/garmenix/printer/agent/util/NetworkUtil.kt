/*
 * Reads this device's IPv4 LAN addresses and derives the first address and the /24 prefixes from
 * them. Every public call reads the interfaces afresh; nothing is cached.
 */
package com.garmenix.printer.agent.util

import java.net.Inet4Address
import java.net.NetworkInterface

/** This device's LAN addresses: its IPv4 address and the /24 subnets it sits on. */
object NetworkUtil {

    /** IPv4 addresses of the interfaces that are up, leaving out loopback and link-local ones. */
    private fun lanAddresses(): List<Inet4Address> = runCatching {
        // Any exception while reading the interfaces, including a null interface list, gives an
        // empty list. Both callers then answer null or an empty list.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
    }.getOrDefault(emptyList())

    /** This device's first LAN IPv4 address ("192.168.1.23"), or null with no LAN. */
    fun localIpv4(): String? = lanAddresses().firstOrNull()?.hostAddress

    /** The "a.b.c." prefixes of this device's IPv4 /24 subnets, e.g. ["192.168.1."]. */
    fun localSubnet24s(): List<String> =
        lanAddresses().map { it.hostAddress.substringBeforeLast('.') + "." }.distinct()
}
