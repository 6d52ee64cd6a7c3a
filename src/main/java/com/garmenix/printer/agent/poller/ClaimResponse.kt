/*
 * Decodes a claim reply carrying the agent's uuid, API token, approval state and server URL.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent agent_name or store_id become null; the other five fields are required.
 */
@Serializable
data class ClaimResponse(
    val ok: Boolean,
    val uuid: String,
    @SerialName("api_token") val apiToken: String,
    @SerialName("is_approved") val isApproved: Boolean,
    @SerialName("server_url") val serverUrl: String,
    @SerialName("agent_name") val agentName: String? = null,
    @SerialName("store_id") val storeId: Long? = null,
)
