/*
 * Implements the Room database for a single table, mhubs, whose primary key is peripheralAddress.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates that schema
 * at version 1, and that records the open database and starts invalidation tracking when it opens.
 * clearAllTables empties the table and then compacts the file. mhubProcessDao hands out one lazily
 * built DAO, shared by every caller.
 */
package com.veldevan.ibeacons.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MHubProcessDb_Impl extends MHubProcessDb {
  // Volatile so the unlocked read in mhubProcessDao sees a DAO that another thread has fully
  // built.
  private volatile MHubDao _mHubDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) gives the schema version; RoomOpenHelper compares the hash strings passed after
    // the delegate with the hash stored in room_master_table to detect a changed schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL; any change here must be mirrored in the TableInfo built in
        // onValidateSchema, or validation fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mhubs` (`unitId` TEXT NOT NULL, `mprofilerId` TEXT NOT NULL, `peripheralAddress` TEXT NOT NULL, `peripheralName` TEXT NOT NULL, `lastTimeScanned` INTEGER NOT NULL, `lastTimeConnected` INTEGER NOT NULL, `lastFirmwareUpdate` INTEGER NOT NULL, `bluetoothConnected` INTEGER NOT NULL, `socketConnected` INTEGER NOT NULL, PRIMARY KEY(`peripheralAddress`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps exactly one hash row however often tables are
        // created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '01cf07a634a4eaadf45b0f8f85bef19e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration; callbacks are told only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `mhubs`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker started before user onOpen callbacks
        // run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any of Room's FTS sync triggers before migrating; mhubs itself declares none.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity of nine matches the nine columns; a key position of 1 marks
        // peripheralAddress as the only key column, and 0 means a column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsMHubs = new HashMap<String, TableInfo.Column>(9);
        _columnsMHubs.put("unitId", new TableInfo.Column("unitId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("mprofilerId", new TableInfo.Column("mprofilerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("peripheralAddress", new TableInfo.Column("peripheralAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("peripheralName", new TableInfo.Column("peripheralName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("lastTimeScanned", new TableInfo.Column("lastTimeScanned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("lastTimeConnected", new TableInfo.Column("lastTimeConnected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("lastFirmwareUpdate", new TableInfo.Column("lastFirmwareUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("bluetoothConnected", new TableInfo.Column("bluetoothConnected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMHubs.put("socketConnected", new TableInfo.Column("socketConnected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMHubs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMHubs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMHubs = new TableInfo("mhubs", _columnsMHubs, _foreignKeysMHubs, _indicesMHubs);
        // Any difference from the file's actual table in type, nullability or key position, or an
        // extra column, foreign key or index, yields an invalid result whose message prints both
        // versions, and Room then refuses to open the database.
        final TableInfo _existingMHubs = TableInfo.read(_db, "mhubs");
        if (! _infoMHubs.equals(_existingMHubs)) {
          return new RoomOpenHelper.ValidationResult(false, "mhubs(com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess).\n"
                  + " Expected:\n" + _infoMHubs + "\n"
                  + " Found:\n" + _existingMHubs);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "01cf07a634a4eaadf45b0f8f85bef19e", "6a1f548aa918731cf45664fb8c7f16fa");
    // A null configuration name gives an in-memory database instead of a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only mhubs is observed, with no shadow tables or views mapped to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mhubs");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `mhubs`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it happens even when the delete fails: a full WAL checkpoint,
      // then VACUUM to reclaim space, skipped when an outer transaction is still open because
      // VACUUM cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lets Room check that every converter the DAO needs was supplied to the builder.
    _typeConvertersMap.put(MHubDao.class, MHubDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public MHubDao mhubProcessDao() {
    // Fast path without locking; the second null check inside the lock stops two racing threads
    // from building two DAOs.
    if (_mHubDao != null) {
      return _mHubDao;
    } else {
      synchronized(this) {
        if(_mHubDao == null) {
          _mHubDao = new MHubDao_Impl(this);
        }
        return _mHubDao;
      }
    }
  }
}
