package com.garmenix.printer.agent.printer

/**
 * One printer's configuration.
 */
data class PrinterConfig(
    val agentId: String,
    val uuid: String?,
    val name: String,
    val type: PrinterType,
    val ip: String?,
    val port: Int?,
    val vid: String?,
    val pid: String?,
    val mac: String? = null,
    val encoding: String,
    val characterCodeTable: Int? = null,
    val widthCols: Int,
    val paperWidth: String,
    val cutType: String?,
    val openDrawer: Boolean = false,
    val copies: Int,
    val templateCommandsJson: String?,
    /**
     * Desired rendering approach; `"text"` by default.
     */
    val renderMode: String = "text",
)
