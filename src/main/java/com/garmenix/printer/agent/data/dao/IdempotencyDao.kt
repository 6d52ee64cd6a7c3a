/*
 * Data access for idempotency keys. exists counts a key only when its printedAt is at or after the
 * since cutoff, and pruning deletes by the same timestamp, so callers choose the time window.
 */
package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.IdempotencyEntity

@Dao
interface IdempotencyDao {
    @Query("SELECT EXISTS(SELECT 1 FROM idempotency_keys WHERE key = :key AND printedAt >= :since)")
    suspend fun exists(key: String, since: Long): Boolean

    /**
     * An inserted row that conflicts with an existing one replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: IdempotencyEntity)

    @Query("DELETE FROM idempotency_keys WHERE printedAt < :before")
    suspend fun pruneOlderThan(before: Long): Int

    @Query("SELECT COUNT(*) FROM idempotency_keys")
    suspend fun count(): Int

    /** ล้าง financial keys (CUT-XXX / Z-END-XXX / BILL-XXX / RCV-XXX / CRV-XXX เป็นต้น) — ให้ re-print ได้ */
    @Query("""
        DELETE FROM idempotency_keys WHERE
        key LIKE 'fin:CUT-%' OR
        key LIKE 'fin:Z-END-%' OR
        key LIKE 'fin:BILL-%' OR
        key LIKE 'fin:RCV-%' OR
        key LIKE 'fin:CRV-%' OR
        key LIKE 'fin:BDR-%'
    """)
    /**
     * Matching is by prefix, so fin:CUT-001 is deleted but CUT-001 without the fin: prefix is
     * kept. Returns the number of rows deleted.
     */
    suspend fun clearFinancial(): Int

    /** ล้าง transient keys (preview:/test:) */
    @Query("DELETE FROM idempotency_keys WHERE key LIKE 'preview:%' OR key LIKE 'test:%'")
    suspend fun clearTransient(): Int

    /** ล้างทั้งหมด */
    @Query("DELETE FROM idempotency_keys")
    suspend fun clearAll(): Int

    /** ลบ key เดี่ยว */
    @Query("DELETE FROM idempotency_keys WHERE key = :key")
    suspend fun delete(key: String): Int
}
