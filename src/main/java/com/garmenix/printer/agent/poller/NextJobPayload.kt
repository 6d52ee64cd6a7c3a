package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One print job as the backend hands it out (and as the local HTTP API submits it).
 *
 * [printerUuid] lets a relay resolver tell apart printers that share an agent-side id.
 */
@Serializable
data class NextJobPayload(
    val id: String,
    val type: String,
    @SerialName("printer_id") val printerId: String,
    @SerialName("printer_uuid") val printerUuid: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    val data: JsonObject = JsonObject(emptyMap()),
)
