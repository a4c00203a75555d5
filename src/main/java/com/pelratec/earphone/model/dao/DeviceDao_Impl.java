/*
 * Implements DeviceDao with Room against the hotxsz_device table, where devices are keyed by mac.
 * Insert and update share bindDevice to fill the eight columns in one fixed order, and the update
 * adds mac once more as its WHERE key. Both reads go through queryDevices, which maps rows to
 * DeviceEntity and releases the query; queryDeviceByMac keeps only the first row. Insert, update
 * and delete each run in their own transaction.
 */
package com.pelratec.earphone.model.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelratec.earphone.model.entity.DeviceEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDao_Impl implements DeviceDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE keyed by mac, so inserting a known mac overwrites that device.
  private final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;

  // The compiled UPDATE statement and its binder, built once and reused by every updateDevice.
  private final EntityDeletionOrUpdateAdapter<DeviceEntity> __updateAdapterOfDeviceEntity;

  // The delete statement is shared: acquire hands it out and release returns it for the next call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDeviceByMac;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `hotxsz_device` (`mac`,`id`,`accountId`,`name`,`version`,`modelCode`,`linkType`,`time`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        bindDevice(stmt, value);
      }
    };
    this.__updateAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT fails the statement on a constraint conflict; an entity whose mac has no
        // row updates nothing.
        return "UPDATE OR ABORT `hotxsz_device` SET `mac` = ?,`id` = ?,`accountId` = ?,`name` = ?,`version` = ?,`modelCode` = ?,`linkType` = ?,`time` = ? WHERE `mac` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
        // Fills slots 1 to 8; the WHERE slot is bound separately.
        bindDevice(stmt, value);
        // Slot 9 repeats slot 1 as the WHERE key.
        if (value.getMac() == null) stmt.bindNull(9); else stmt.bindString(9, value.getMac());
      }
    };
    this.__preparedStmtOfDeleteDeviceByMac = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from hotxsz_device where mac = ?";
        return _query;
      }
    };
  }

  // The array order must equal the column order of both the insert and the update, since slot i +
  // 1 gets element i; for example getName() at index 3 binds slot 4, `name`. Every value is a
  // string, bound as text or as NULL.
  private static void bindDevice(SupportSQLiteStatement stmt, DeviceEntity value) {
    final String[] _values = {value.getMac(), value.getId(), value.getAccountId(), value.getName(),
        value.getVersion(), value.getModelCode(), value.getLinkType(), value.getTime()};
    for (int _i = 0; _i < _values.length; _i++) {
      if (_values[_i] == null) stmt.bindNull(_i + 1); else stmt.bindString(_i + 1, _values[_i]);
    }
  }

  @Override
  public void insertDevice(final DeviceEntity deviceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceEntity.insert(deviceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDevice(final DeviceEntity deviceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter returns how many rows changed, and this method ignores it, so a missing row
      // passes silently.
      __updateAdapterOfDeviceEntity.handle(deviceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DeviceEntity> getAllDevice() {
    final String _sql = "select * from hotxsz_device";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // queryDevices releases the statement, so it must not be used after this call.
    return queryDevices(_statement);
  }

  @Override
  public DeviceEntity queryDeviceByMac(final String mac) {
    final String _sql = "select * from hotxsz_device where mac = ? limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQL's = never matches NULL, so a null mac finds no row and the method returns null.
    if (mac == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, mac);
    }
    final List<DeviceEntity> _list = queryDevices(_statement);
    return _list.isEmpty() ? null : _list.get(0);
  }

  @Override
  public void deleteDeviceByMac(final String mac) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDeviceByMac.acquire();
    // SQL's = never matches NULL, so a null mac deletes nothing.
    if (mac == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mac);
    }
    // The statement is bound before the transaction starts; the transaction end and the statement
    // release both happen in finally, even if the delete throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the shared statement is back in place for the next
      // delete.
      __preparedStmtOfDeleteDeviceByMac.release(_stmt);
    }
  }

  // Takes ownership of the statement and releases it in finally together with the cursor, whatever
  // the outcome.
  private List<DeviceEntity> queryDevices(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is missing, before any row is read.
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfModelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCode");
      final int _cursorIndexOfLinkType = CursorUtil.getColumnIndexOrThrow(_cursor, "linkType");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<DeviceEntity> _result = new ArrayList<DeviceEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Every column is nullable here; a NULL becomes a null field on the entity.
        final DeviceEntity _item = new DeviceEntity();
        _item.setMac(_cursor.isNull(_cursorIndexOfMac) ? null : _cursor.getString(_cursorIndexOfMac));
        _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : _cursor.getString(_cursorIndexOfId));
        _item.setAccountId(_cursor.isNull(_cursorIndexOfAccountId) ? null : _cursor.getString(_cursorIndexOfAccountId));
        _item.setName(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName));
        _item.setVersion(_cursor.isNull(_cursorIndexOfVersion) ? null : _cursor.getString(_cursorIndexOfVersion));
        _item.setModelCode(_cursor.isNull(_cursorIndexOfModelCode) ? null : _cursor.getString(_cursorIndexOfModelCode));
        _item.setLinkType(_cursor.isNull(_cursorIndexOfLinkType) ? null : _cursor.getString(_cursorIndexOfLinkType));
        _item.setTime(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getString(_cursorIndexOfTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
