package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {
    /** 1 -> 2: brings a version-1 file up to the two tables and the event_syn index of version 2. */
    @JvmField
    val FIRST = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_syn` TEXT, `data` TEXT NOT NULL, `created_at` INTEGER NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_events_event_syn` ON `events` (`event_syn`)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `configs` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` TEXT)")
        }
    }

    /** 2 -> 3: no schema change; it never runs while the database is at version 2. */
    @JvmField
    val SECOND = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
        }
    }
}
