/*
 * Registration payload serialized with snake_case keys for `osPlatform`, `lanIp` and `lanPort`;
 * `uuid` and `lanIp` accept null.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val uuid: String?,
    val name: String,
    val version: String,
    @SerialName("os_platform") val osPlatform: String,
    @SerialName("lan_ip") val lanIp: String?,
    @SerialName("lan_port") val lanPort: Int,
)
