/*
 * Data access for cached printer rows: a batch upsert where conflicting rows replace existing
 * ones, a lookup by agentId, a full read and a full clear.
 */
package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity

@Dao
interface PrinterCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rows: List<PrinterCacheEntity>)

    /**
     * Returns null when no row has this agentId.
     */
    @Query("SELECT * FROM printer_cache WHERE agentId = :agentId LIMIT 1")
    suspend fun byAgentId(agentId: String): PrinterCacheEntity?

    @Query("SELECT * FROM printer_cache")
    suspend fun all(): List<PrinterCacheEntity>

    @Query("DELETE FROM printer_cache")
    suspend fun clearAll(): Int
}
