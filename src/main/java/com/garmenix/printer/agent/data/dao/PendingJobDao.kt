/*
 * Data access for the pending_jobs queue. Jobs are inserted, read oldest-first by createdAt up to
 * 500 at a time, checked or deleted by id, and counted in total or per printer.
 */
package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.PendingJobEntity

@Dao
interface PendingJobDao {
    @Insert
    suspend fun insert(job: PendingJobEntity)

    @Query("DELETE FROM pending_jobs WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM pending_jobs ORDER BY createdAt LIMIT 500")
    suspend fun all(): List<PendingJobEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM pending_jobs WHERE id = :id)")
    suspend fun exists(id: String): Boolean

    @Query("SELECT COUNT(*) FROM pending_jobs")
    suspend fun count(): Int

    @Query("DELETE FROM pending_jobs")
    suspend fun clearAll(): Int

    // จำนวน job ที่ค้างของแต่ละเครื่อง (printerId ว่าง = '(default)')
    @Query("SELECT COALESCE(NULLIF(targetPrinterId,''),'(default)') AS printerId, COUNT(*) AS cnt FROM pending_jobs GROUP BY printerId")
    suspend fun laneCounts(): List<LaneCount>

    data class LaneCount(val printerId: String, val cnt: Int)
}
