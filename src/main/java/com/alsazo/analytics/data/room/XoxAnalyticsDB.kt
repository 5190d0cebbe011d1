/*
 * Opens the analytics Room database once per process and hands out its config and event DAOs.
 * getInstance checks the volatile INSTANCE, then builds it under a lock through createDatabase,
 * which logs any build error and returns null.
 */
package com.alsazo.analytics.data.room

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alsazo.analytics.utils.LogUtils
import dao.ConfigDao
import dao.EventDao
import migration.Migrations

abstract class XoxAnalyticsDB : RoomDatabase() {
    abstract fun configDao(): ConfigDao
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        private var INSTANCE: XoxAnalyticsDB? = null

        fun createDatabase(context: Context): XoxAnalyticsDB? {
            return try {
                Room.databaseBuilder(context, XoxAnalyticsDB::class.java, "xox_analytics_db")
                    .addMigrations(Migrations.FIRST, Migrations.SECOND)
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .build()
            } catch (e: Exception) {
                LogUtils.e(e)
                null
            }
        }

        fun getInstance(context: Context): XoxAnalyticsDB? {
            var instance = INSTANCE
            if (instance == null) {
                synchronized(this) {
                    // Re-read under the lock so a thread that waited here reuses the instance
                    // another thread just built, instead of opening a second one.
                    instance = INSTANCE
                    if (instance == null) {
                        instance = createDatabase(context)
                        // A null result is stored too, so the next call tries to build again.
                        INSTANCE = instance
                    }
                }
            }
            return instance
        }
    }
}
