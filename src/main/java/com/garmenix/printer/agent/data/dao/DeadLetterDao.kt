/*
 * Data access for the dead_letter table: insert, list up to the 500 newest rows by deadAt, delete
 * one by id or all, and count.
 */
package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.DeadLetterEntity

@Dao
interface DeadLetterDao {
    @Insert
    suspend fun insert(row: DeadLetterEntity)

    @Query("SELECT * FROM dead_letter ORDER BY deadAt DESC LIMIT 500")
    suspend fun recent(): List<DeadLetterEntity>

    @Query("DELETE FROM dead_letter WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT COUNT(*) FROM dead_letter")
    suspend fun count(): Int

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM dead_letter")
    suspend fun clearAll(): Int
}
