package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The backend's printer row, with the keys of the create/update payload
 * (`connection` is the connection kind, `type` the role). Every field but the
 * agent-side [id] has a default, so partial rows decode.
 */
@Serializable
data class RemotePrinter(
    val id: String,
    val uuid: String? = null,
    val name: String = "",
    @SerialName("connection") val type: String = "lan",
    @SerialName("type") val role: String? = null,
    @SerialName("ip_address") val ip: String? = null,
    val port: Int? = null,
    @SerialName("usb_vid") val vid: String? = null,
    @SerialName("usb_pid") val pid: String? = null,
    val mac: String? = null,
    val encoding: String = "CP874",
    @SerialName("character_code_table") val characterCodeTable: Int? = null,
    @SerialName("paper_width") val paper: String = "80",
    // Columns: 32 on 58 mm paper, else 48, unless the row gives them.
    val width: Int = if (paper == "58") 32 else 48,
    @SerialName("cut_type") val cutType: String? = null,
    @SerialName("open_drawer") val openDrawer: Boolean = false,
    val copies: Int = 1,
    val template: JsonElement? = null,
    @SerialName("render_mode") val renderMode: String = "text",
)
