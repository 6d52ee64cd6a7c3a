package com.garmenix.printer.agent.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A job that failed or was cut off mid-print, kept with its error instead of being printed again.
 * A job id that comes back and fails again gets a row of its own.
 */
@Entity(tableName = "dead_letter")
data class DeadLetterEntity(
    val id: String,
    val printerId: String,
    val type: String,
    val dataJson: String,
    val error: String,
    @ColumnInfo(name = "deadAt") val failedAt: Long,
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
)
