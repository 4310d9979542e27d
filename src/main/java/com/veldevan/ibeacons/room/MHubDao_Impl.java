/*
 * Implements MHubDao on Room for the mhubs table, turning each MHubProcess into statement
 * parameters and each row back into an MHubProcess. The constructor builds three adapters that are
 * reused on every call: insert-or-replace, delete by peripheralAddress and update by
 * peripheralAddress. store, delete and update each run their adapter inside a transaction on the
 * shared RoomDatabase. getAll and getMhubProcess run a SELECT, map columns by name, and close the
 * cursor and release the query in finally. Booleans travel as the integers 1 and 0.
 */
package com.veldevan.ibeacons.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MHubDao_Impl implements MHubDao {
  // Shared database that every adapter and query runs against.
  private final RoomDatabase __db;

  // Each adapter pairs an SQL text with a bind method that fills its placeholders from one
  // MHubProcess.
  private final EntityInsertionAdapter<MHubProcess> __insertionAdapterOfMHubProcess;

  private final EntityDeletionOrUpdateAdapter<MHubProcess> __deletionAdapterOfMHubProcess;

  private final EntityDeletionOrUpdateAdapter<MHubProcess> __updateAdapterOfMHubProcess;

  public MHubDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE removes any row that conflicts on a unique or primary key and writes the
    // new one, so store serves both to add and to overwrite.
    this.__insertionAdapterOfMHubProcess = new EntityInsertionAdapter<MHubProcess>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `mhubs` (`unitId`,`mprofilerId`,`peripheralAddress`,`peripheralName`,`lastTimeScanned`,`lastTimeConnected`,`lastFirmwareUpdate`,`bluetoothConnected`,`socketConnected`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MHubProcess value) {
        if (value.getUnitId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUnitId());
        }
        if (value.getMprofilerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMprofilerId());
        }
        if (value.getPeripheralAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPeripheralAddress());
        }
        if (value.getPeripheralName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPeripheralName());
        }
        stmt.bindLong(5, value.getLastTimeScanned());
        stmt.bindLong(6, value.getLastTimeConnected());
        stmt.bindLong(7, value.getLastFirmwareUpdate());
        final int _tmp;
        // Example: bluetoothConnected true binds 1 and false binds 0; reading back treats any
        // nonzero value as true.
        _tmp = value.getBluetoothConnected() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getSocketConnected() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
      }
    };
    // Deletes match on peripheralAddress only, so the other fields of the passed object play no
    // part.
    this.__deletionAdapterOfMHubProcess = new EntityDeletionOrUpdateAdapter<MHubProcess>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `mhubs` WHERE `peripheralAddress` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MHubProcess value) {
        // A null address binds NULL, and SQL's = never matches NULL, so no row is deleted in that
        // case.
        if (value.getPeripheralAddress() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPeripheralAddress());
        }
      }
    };
    // UPDATE OR ABORT aborts the statement on a constraint conflict instead of replacing rows. The
    // WHERE uses the same address the SET writes, so update can't move a row to a new address.
    this.__updateAdapterOfMHubProcess = new EntityDeletionOrUpdateAdapter<MHubProcess>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `mhubs` SET `unitId` = ?,`mprofilerId` = ?,`peripheralAddress` = ?,`peripheralName` = ?,`lastTimeScanned` = ?,`lastTimeConnected` = ?,`lastFirmwareUpdate` = ?,`bluetoothConnected` = ?,`socketConnected` = ? WHERE `peripheralAddress` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MHubProcess value) {
        if (value.getUnitId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUnitId());
        }
        if (value.getMprofilerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMprofilerId());
        }
        if (value.getPeripheralAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPeripheralAddress());
        }
        if (value.getPeripheralName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPeripheralName());
        }
        stmt.bindLong(5, value.getLastTimeScanned());
        stmt.bindLong(6, value.getLastTimeConnected());
        stmt.bindLong(7, value.getLastFirmwareUpdate());
        final int _tmp;
        _tmp = value.getBluetoothConnected() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getSocketConnected() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        // Parameter 10 fills the WHERE clause and repeats the address bound as parameter 3.
        if (value.getPeripheralAddress() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPeripheralAddress());
        }
      }
    };
  }

  @Override
  public void store(final MHubProcess mHub) {
    // Room check that fails when a suspending transaction is open, keeping this blocking write
    // apart from coroutine transactions.
    __db.assertNotSuspendingTransaction();
    // Only setTransactionSuccessful commits. If insert throws, endTransaction in finally rolls the
    // write back and the exception propagates to the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMHubProcess.insert(mHub);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MHubProcess mHub) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE for this one object; an address with no stored row deletes nothing and
      // raises no error.
      __deletionAdapterOfMHubProcess.handle(mHub);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MHubProcess mHub) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the count of changed rows, which is dropped here. An address that isn't
      // stored changes zero rows and reports nothing.
      __updateAdapterOfMHubProcess.handle(mHub);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MHubProcess> getAll() {
    final String _sql = "SELECT * FROM mhubs";
    // acquire takes a pooled query object sized for 0 arguments; release in finally hands it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used as returned rather than copied, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop. A missing column throws instead
      // of letting the loop read the wrong data.
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unitId");
      final int _cursorIndexOfMprofilerId = CursorUtil.getColumnIndexOrThrow(_cursor, "mprofilerId");
      final int _cursorIndexOfPeripheralAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralAddress");
      final int _cursorIndexOfPeripheralName = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralName");
      final int _cursorIndexOfLastTimeScanned = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeScanned");
      final int _cursorIndexOfLastTimeConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeConnected");
      final int _cursorIndexOfLastFirmwareUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFirmwareUpdate");
      final int _cursorIndexOfBluetoothConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetoothConnected");
      final int _cursorIndexOfSocketConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "socketConnected");
      // Sized from the row count so the list need not grow; an empty table gives an empty list,
      // never null.
      final List<MHubProcess> _result = new ArrayList<MHubProcess>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MHubProcess _item;
        final String _tmpUnitId;
        // Each string column checks isNull first, so a NULL stays null rather than being read as
        // text.
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpMprofilerId;
        if (_cursor.isNull(_cursorIndexOfMprofilerId)) {
          _tmpMprofilerId = null;
        } else {
          _tmpMprofilerId = _cursor.getString(_cursorIndexOfMprofilerId);
        }
        final String _tmpPeripheralAddress;
        if (_cursor.isNull(_cursorIndexOfPeripheralAddress)) {
          _tmpPeripheralAddress = null;
        } else {
          _tmpPeripheralAddress = _cursor.getString(_cursorIndexOfPeripheralAddress);
        }
        final String _tmpPeripheralName;
        if (_cursor.isNull(_cursorIndexOfPeripheralName)) {
          _tmpPeripheralName = null;
        } else {
          _tmpPeripheralName = _cursor.getString(_cursorIndexOfPeripheralName);
        }
        final long _tmpLastTimeScanned;
        _tmpLastTimeScanned = _cursor.getLong(_cursorIndexOfLastTimeScanned);
        final long _tmpLastTimeConnected;
        _tmpLastTimeConnected = _cursor.getLong(_cursorIndexOfLastTimeConnected);
        final long _tmpLastFirmwareUpdate;
        _tmpLastFirmwareUpdate = _cursor.getLong(_cursorIndexOfLastFirmwareUpdate);
        final boolean _tmpBluetoothConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBluetoothConnected);
        // Any nonzero integer reads as true, matching the 1 or 0 written by the adapters.
        _tmpBluetoothConnected = _tmp != 0;
        final boolean _tmpSocketConnected;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSocketConnected);
        _tmpSocketConnected = _tmp_1 != 0;
        // Arguments follow the MHubProcess constructor's order, so reordering either side means
        // changing both.
        _item = new MHubProcess(_tmpUnitId,_tmpMprofilerId,_tmpPeripheralAddress,_tmpPeripheralName,_tmpLastTimeScanned,_tmpLastTimeConnected,_tmpLastFirmwareUpdate,_tmpBluetoothConnected,_tmpSocketConnected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing run on every path, including when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MHubProcess getMhubProcess(final String address) {
    final String _sql = "SELECT * FROM mhubs WHERE peripheralAddress= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null address binds NULL, and peripheralAddress= NULL never matches in SQL, so the result
    // is null.
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unitId");
      final int _cursorIndexOfMprofilerId = CursorUtil.getColumnIndexOrThrow(_cursor, "mprofilerId");
      final int _cursorIndexOfPeripheralAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralAddress");
      final int _cursorIndexOfPeripheralName = CursorUtil.getColumnIndexOrThrow(_cursor, "peripheralName");
      final int _cursorIndexOfLastTimeScanned = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeScanned");
      final int _cursorIndexOfLastTimeConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTimeConnected");
      final int _cursorIndexOfLastFirmwareUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastFirmwareUpdate");
      final int _cursorIndexOfBluetoothConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetoothConnected");
      final int _cursorIndexOfSocketConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "socketConnected");
      final MHubProcess _result;
      // Only the first row is read; any further matches are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getString(_cursorIndexOfUnitId);
        }
        final String _tmpMprofilerId;
        if (_cursor.isNull(_cursorIndexOfMprofilerId)) {
          _tmpMprofilerId = null;
        } else {
          _tmpMprofilerId = _cursor.getString(_cursorIndexOfMprofilerId);
        }
        final String _tmpPeripheralAddress;
        if (_cursor.isNull(_cursorIndexOfPeripheralAddress)) {
          _tmpPeripheralAddress = null;
        } else {
          _tmpPeripheralAddress = _cursor.getString(_cursorIndexOfPeripheralAddress);
        }
        final String _tmpPeripheralName;
        if (_cursor.isNull(_cursorIndexOfPeripheralName)) {
          _tmpPeripheralName = null;
        } else {
          _tmpPeripheralName = _cursor.getString(_cursorIndexOfPeripheralName);
        }
        final long _tmpLastTimeScanned;
        _tmpLastTimeScanned = _cursor.getLong(_cursorIndexOfLastTimeScanned);
        final long _tmpLastTimeConnected;
        _tmpLastTimeConnected = _cursor.getLong(_cursorIndexOfLastTimeConnected);
        final long _tmpLastFirmwareUpdate;
        _tmpLastFirmwareUpdate = _cursor.getLong(_cursorIndexOfLastFirmwareUpdate);
        final boolean _tmpBluetoothConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBluetoothConnected);
        _tmpBluetoothConnected = _tmp != 0;
        final boolean _tmpSocketConnected;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSocketConnected);
        _tmpSocketConnected = _tmp_1 != 0;
        _result = new MHubProcess(_tmpUnitId,_tmpMprofilerId,_tmpPeripheralAddress,_tmpPeripheralName,_tmpLastTimeScanned,_tmpLastTimeConnected,_tmpLastFirmwareUpdate,_tmpBluetoothConnected,_tmpSocketConnected);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, since every column here is a string, long or boolean handled inline.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
