/*
 * Runs the setting queries directly on the writable database that the Room instance's open helper
 * supplies. Each call fetches that database again and binds a single statement, and the queries
 * close their cursors when done.
 */
package dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.config.ConfigItem;

/**
 * Plain SQL on the `configs` table of the database's open helper; every value is a bound parameter.
 */
public final class ConfigDao_Impl implements ConfigDao {
    private final RoomDatabase __db;

    public ConfigDao_Impl(RoomDatabase db) {
        this.__db = db;
    }

    private SupportSQLiteDatabase db() {
        return __db.getOpenHelper().getWritableDatabase();
    }

    /**
     * bindString does not take null, so a null value becomes SQL NULL through bindNull.
     */
    private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public int queryConfigCount(String name) {
        try (Cursor cursor = db().query("SELECT COUNT(*) FROM `configs` WHERE `name` = ?", new Object[]{name})) {
            // An empty result gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Override
    public void updateConfig(String name, String value) {
        // Updates every row with that name; a name with no row changes nothing, and nothing is
        // inserted here.
        SupportSQLiteStatement stmt = db().compileStatement("UPDATE `configs` SET `value` = ? WHERE `name` = ?");
        bindNullable(stmt, 1, value);
        stmt.bindString(2, name);
        stmt.executeUpdateDelete();
    }

    @Override
    public long insertConfig(ConfigItem item) {
        // Returns the new rowid; the configs schema has no unique name, so inserting an existing
        // name adds a second row.
        SupportSQLiteStatement stmt = db().compileStatement("INSERT INTO `configs` (`name`,`value`) VALUES (?,?)");
        stmt.bindString(1, item.getKey());
        bindNullable(stmt, 2, item.getValue());
        return stmt.executeInsert();
    }

    @Override
    public String queryConfig(String name) {
        // With several rows for one name, LIMIT 1 returns one of them in no given order; null
        // comes back both when no row exists and when the stored value is NULL.
        try (Cursor cursor = db().query("SELECT `value` FROM `configs` WHERE `name` = ? LIMIT 1", new Object[]{name})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
