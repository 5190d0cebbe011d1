/*
 * Keeps serialized events in the events table as a queue ordered by the autoincrement _id: inserts
 * go to the end, while reads and trims take from the oldest rows. event_syn keys both the skipping
 * of duplicate inserts and the deletion of chosen rows.
 */
package dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.config.EventRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain SQL on the `events` table of the database's open helper; every value is a bound parameter.
 */
public final class EventDao_Impl implements EventDao {
    private final RoomDatabase __db;

    public EventDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private SupportSQLiteDatabase db() {
        return __db.getOpenHelper().getWritableDatabase();
    }

    @Override
    public long insertEvent(EventRecord record) {
        // OR IGNORE: a second row with the same event_syn is skipped and gives -1.
        SupportSQLiteStatement stmt = db().compileStatement("INSERT OR IGNORE INTO `events` (`event_syn`,`data`,`created_at`) VALUES (?,?,?)");
        // A null event_syn is stored as NULL; SQLite's unique index admits any number of NULLs, so
        // such rows are never treated as duplicates.
        if (record.getEventSyn() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, record.getEventSyn());
        }
        // The data column is NOT NULL, so the record must carry event data.
        stmt.bindString(2, record.getEventData());
        stmt.bindLong(3, record.getTimestamp());
        return stmt.executeInsert();
    }

    @Override
    public int queryEventCount() {
        // An empty table gives 0.
        try (Cursor cursor = db().query("SELECT COUNT(*) FROM `events`")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Override
    public void deleteOldestEvents(int count) {
        // The subquery picks the count lowest _id values, so a count of 3 on 10 rows removes the 3
        // oldest; a count of 0 removes nothing, and a negative count removes every row, since
        // SQLite treats a negative LIMIT as no limit.
        SupportSQLiteStatement stmt = db().compileStatement("DELETE FROM `events` WHERE `_id` IN (SELECT `_id` FROM `events` ORDER BY `_id` ASC LIMIT ?)");
        stmt.bindLong(1, count);
        stmt.executeUpdateDelete();
    }

    @Override
    public String[] queryEventData(int limit) {
        try (Cursor cursor = db().query("SELECT `data` FROM `events` ORDER BY `_id` ASC LIMIT ?", new Object[]{limit})) {
            List<String> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
            // No rows give an empty array.
            return rows.toArray(new String[0]);
        }
    }

    @Override
    public int deleteByIds(List<String> ids) {
        // An empty list returns before touching the database.
        if (ids.isEmpty()) {
            return 0;
        }
        StringBuilder sql = new StringBuilder("DELETE FROM `events` WHERE `event_syn` IN (");
        for (int i = 0; i < ids.size(); i++) {
            // Three ids build IN (?,?,?); a list longer than SQLite's host-parameter limit makes
            // compileStatement fail.
            sql.append(i == 0 ? "?" : ",?");
        }
        SupportSQLiteStatement stmt = db().compileStatement(sql.append(")").toString());
        for (int i = 0; i < ids.size(); i++) {
            stmt.bindString(i + 1, ids.get(i));
        }
        // Counts the rows removed, so ids with no row add nothing and a repeated id counts once.
        return stmt.executeUpdateDelete();
    }

    @Override
    public void deleteAll() {
        // Empties the table; AUTOINCREMENT keeps later _id values above every id used before.
        db().compileStatement("DELETE FROM `events`").executeUpdateDelete();
    }
}
