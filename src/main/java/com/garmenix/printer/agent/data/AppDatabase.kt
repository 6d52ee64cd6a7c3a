/*
 * Room database holding the pending jobs, idempotency keys, dead letters and printer cache tables,
 * each reached through its own DAO. The whole process shares one instance, handed out by get.
 */
package com.garmenix.printer.agent.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.garmenix.printer.agent.data.dao.DeadLetterDao
import com.garmenix.printer.agent.data.dao.IdempotencyDao
import com.garmenix.printer.agent.data.dao.PendingJobDao
import com.garmenix.printer.agent.data.dao.PrinterCacheDao
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity

@Database(
    entities = [
        PendingJobEntity::class,
        IdempotencyEntity::class,
        DeadLetterEntity::class,
        PrinterCacheEntity::class,
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingJobDao(): PendingJobDao
    abstract fun idempotencyDao(): IdempotencyDao
    abstract fun deadLetterDao(): DeadLetterDao
    abstract fun printerCacheDao(): PrinterCacheDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The volatile field is read without locking, then checked again inside synchronized, so
         * concurrent first calls build only one instance. Building from applicationContext means
         * the context passed in is not retained.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "garmenix.db"
            )
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
        }
    }
}
