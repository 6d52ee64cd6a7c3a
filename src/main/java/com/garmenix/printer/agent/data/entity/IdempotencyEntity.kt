package com.garmenix.printer.agent.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An idempotency key and when a job carrying it was last accepted. */
@Entity(tableName = "idempotency_keys")
data class IdempotencyEntity(
    @PrimaryKey val key: String,
    val printedAt: Long,
)
