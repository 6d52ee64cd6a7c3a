package com.garmenix.printer.agent.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A print job waiting in its printer lane; [dataJson] is the job's data object as JSON. */
@Entity(tableName = "pending_jobs")
data class PendingJobEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "targetPrinterId") val printerId: String,
    val type: String,
    val idempotencyKey: String?,
    val dataJson: String,
    val createdAt: Long,
)
