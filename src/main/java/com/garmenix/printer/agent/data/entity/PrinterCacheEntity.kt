package com.garmenix.printer.agent.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The local copy of one printer row from the backend, so printing works before the first sync. */
@Entity(tableName = "printer_cache")
data class PrinterCacheEntity(
    @PrimaryKey val agentId: String,
    val uuid: String?,
    val name: String,
    val type: String,
    val role: String,
    val ip: String?,
    val port: Int?,
    val vid: String?,
    val pid: String?,
    val mac: String?,
    val encoding: String,
    val characterCodeTable: Int?,
    val widthCols: Int,
    val paperWidth: String,
    val cutType: String?,
    val openDrawer: Boolean,
    val copies: Int,
    val templateJson: String?,
    val renderMode: String,
    val cachedAt: Long,
)
