/*
 * Provides one process-wide Room database with both tables, built lazily on the first get.
 */
package com.cylelio.im.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ConversationEntity::class, MessageEntity::class], version = 6, exportSchema = false)
abstract class ImDatabase : RoomDatabase() {
    abstract fun imDao(): ImDao

    companion object {
        @Volatile
        private var instance: ImDatabase? = null

        fun get(context: Context): ImDatabase {
            // The volatile read skips the lock once the database is built, and the second check
            // inside the lock stops two threads from building it twice.
            return instance ?: synchronized(this) {
                // When the version changes without a migration, the destructive fallback drops and
                // recreates the tables, losing their local data.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ImDatabase::class.java,
                    "cylelio-im.db",
                ).fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
        }
    }
}
