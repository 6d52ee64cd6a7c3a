package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The agent's printers as the backend lists them, with the agent config and the list revision. */
@Serializable
data class MyPrintersResponse(
    val printers: List<RemotePrinter> = emptyList(),
    val config: RemoteAgentConfig? = null,
    val revision: Long? = null,
)

/** Agent-wide settings pushed by the backend with the printer list. */
@Serializable
data class RemoteAgentConfig(
    @SerialName("default_thai_codepage") val defaultThaiCodepage: Int? = null,
)
