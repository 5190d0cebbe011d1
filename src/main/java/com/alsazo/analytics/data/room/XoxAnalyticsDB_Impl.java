/*
 * Room's implementation of the analytics database: it creates, checks and opens the SQLite file
 * that holds an events table and a configs table, and hands out the two DAOs. createOpenHelper
 * wires a RoomOpenHelper delegate into the platform helper. That delegate builds the schema on
 * first creation, compares the live tables against the expected layouts, and stores the open
 * database for the invalidation tracker. Each DAO is created lazily, once per database object, and
 * cached in a volatile field. clearAllTables empties both tables in one transaction and then
 * compacts the file.
 */
package com.alsazo.analytics.data.room;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.ConfigDao;
import dao.ConfigDao_Impl;
import dao.EventDao;
import dao.EventDao_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XoxAnalyticsDB_Impl extends XoxAnalyticsDB {

    /**
     * Cached DAO, null until configDao() first runs; volatile so a value written under the lock is
     * seen by threads that read it without the lock.
     */
    public volatile ConfigDao configDao;

    /**
     * Cached DAO, filled lazily by eventDao() with the same double-checked scheme as configDao.
     */
    public volatile EventDao eventDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate is built for schema version 2, and the first hash passed after it is the
        // same one createAllTables writes into room_master_table, so the two must change together.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // event_syn may be null; under the unique index below any non-null value can
                // appear at most once, while SQLite lets several rows hold NULL in a unique
                // column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_syn` TEXT, `data` TEXT NOT NULL, `created_at` INTEGER NOT NULL)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_events_event_syn` ON `events` (`event_syn`)");
                // configs has no index, so nothing in the schema stops two rows from sharing a
                // name.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `configs` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9c4b662c22d516204858892322f9aad0')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `events`");
                _db.execSQL("DROP TABLE IF EXISTS `configs`");
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the invalidation tracker set up before any callback's
                // onOpen runs, so callbacks see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Clears FTS sync triggers before any migration runs; neither table in this schema
                // is an FTS table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    SupportSQLiteDatabase _db) {
                // Expected layout of events: each column's type, NOT NULL flag and primary-key
                // position (1 for _id, 0 otherwise), with no defaults.
                final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(4);
                _columnsEvents.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsEvents.put("event_syn", new TableInfo.Column("event_syn", "TEXT", false, 0, null, 1));
                _columnsEvents.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
                _columnsEvents.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(1);
                _indicesEvents.add(new TableInfo.Index("index_events_event_syn", true, Arrays.asList("event_syn"), Arrays.asList("ASC")));
                final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
                // TableInfo.read loads the live table's layout, and any difference, such as a
                // missing column or a changed NOT NULL flag, fails validation with both layouts in
                // the message.
                final TableInfo _existingEvents = TableInfo.read(_db, "events");
                if (!_infoEvents.equals(_existingEvents)) {
                    return new RoomOpenHelper.ValidationResult(false, "events(com.alsazo.analytics.data.room.bean.Events).\n"
                            + " Expected:\n" + _infoEvents + "\n"
                            + " Found:\n" + _existingEvents);
                }
                // configs is checked only after events has passed, so a failure report names at
                // most one table.
                final HashMap<String, TableInfo.Column> _columnsConfigs = new HashMap<String, TableInfo.Column>(3);
                _columnsConfigs.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsConfigs.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsConfigs.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysConfigs = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesConfigs = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoConfigs = new TableInfo("configs", _columnsConfigs, _foreignKeysConfigs, _indicesConfigs);
                final TableInfo _existingConfigs = TableInfo.read(_db, "configs");
                if (!_infoConfigs.equals(_existingConfigs)) {
                    return new RoomOpenHelper.ValidationResult(false, "configs(com.alsazo.analytics.data.room.bean.Configs).\n"
                            + " Expected:\n" + _infoConfigs + "\n"
                            + " Found:\n" + _existingConfigs);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9c4b662c22d516204858892322f9aad0", "ee908d61a3c3f9c328ad3b8900b00d42");
        final Context _context = config.context;
        final String _name = config.name;
        // A null context is rejected with IllegalArgumentException before any helper configuration
        // is built.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).noBackupDirectory(false).build();
        // The helper comes from the factory carried in the configuration, so the caller chooses
        // the SQLite implementation, not this class.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the re-check
     * inside synchronized(this) stops two threads that both passed the first check from building
     * two EventDao_Impl objects.
     */
    @Override
    public EventDao eventDao() {
        if (this.eventDao != null) {
            return this.eventDao;
        } else {
            synchronized (this) {
                if (this.eventDao == null) {
                    this.eventDao = new EventDao_Impl(this);
                }
                return eventDao;
            }
        }
    }

    /**
     * Same scheme as eventDao, and both share the lock on this database object.
     */
    @Override
    public ConfigDao configDao() {
        if (this.configDao != null) {
            return this.configDao;
        } else {
            synchronized (this) {
                if (this.configDao == null) {
                    this.configDao = new ConfigDao_Impl(this);
                }
                return this.configDao;
            }
        }
    }

    /**
     * No shadow tables or views are mapped, so observers are notified only for writes to events
     * and configs, the table names passed last.
     */
    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events","configs");
    }

    /**
     * Returns an empty list because this database defines no automatic migrations;
     * getRequiredAutoMigrationSpecs likewise returns an empty set.
     */
    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    /**
     * Both DAOs are registered with empty lists, meaning neither needs a type converter.
     */
    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ConfigDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(EventDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /**
     * Deletes every row from both tables in one transaction: if either DELETE throws,
     * endTransaction rolls back and neither table is emptied.
     */
    @Override
    public void clearAllTables() {
        assertNotMainThread();
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            _db.execSQL("DELETE FROM `events`");
            _db.execSQL("DELETE FROM `configs`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // The checkpoint and VACUUM run in finally, after the transaction ends, whether or not
            // the deletes succeeded; the FULL checkpoint copies write-ahead-log pages into the
            // main file.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
