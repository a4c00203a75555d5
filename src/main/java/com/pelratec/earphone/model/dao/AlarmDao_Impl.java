/*
 * Implements AlarmDao with Room against the hotxsz_alarm table, where the alarm settings live as a
 * single row keyed by id. insertAlarm overwrites that row through INSERT OR REPLACE inside a
 * transaction. getAlarm reads the first row and turns the stored timePoints string back into a
 * list through Converters.
 */
package com.pelratec.earphone.model.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelratec.earphone.model.db.Converters;
import com.pelratec.earphone.model.entity.AlarmEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlarmDao_Impl implements AlarmDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AlarmEntity> __insertionAdapterOfAlarmEntity;

  public AlarmDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarmEntity = new EntityInsertionAdapter<AlarmEntity>(__db) {
      @Override
      public String createQuery() {
        // Saving with an id already present replaces the whole row, so every field is rewritten on
        // each save.
        return "INSERT OR REPLACE INTO `hotxsz_alarm` (`id`,`repeatDays`,`timePoints`,`timePointEnable`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AlarmEntity value) {
        // The id is a primitive and is always bound, never NULL.
        stmt.bindLong(1, value.getId());
        if (value.getRepeatDays() == null) stmt.bindNull(2); else stmt.bindString(2, value.getRepeatDays());
        // The list is stored comma-joined through the shared Converters.
        stmt.bindString(3, Converters.fromList(value.getTimePoints()));
        if (value.getTimePointEnable() == null) stmt.bindNull(4); else stmt.bindString(4, value.getTimePointEnable());
      }
    };
  }

  @Override
  public AlarmEntity getAlarm() {
    // Only one row is read, and if several rows existed this query does not say which comes first.
    final String _sql = "select * from hotxsz_alarm limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRepeatDays = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatDays");
      final int _cursorIndexOfTimePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "timePoints");
      final int _cursorIndexOfTimePointEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "timePointEnable");
      // An empty table gives null; this check comes after the column lookups, so a missing column
      // still throws.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final AlarmEntity _result = new AlarmEntity();
      _result.setId(_cursor.getInt(_cursorIndexOfId));
      _result.setRepeatDays(_cursor.isNull(_cursorIndexOfRepeatDays) ? null : _cursor.getString(_cursorIndexOfRepeatDays));
      // A NULL column is handed to Converters.fromString as null rather than skipped.
      _result.setTimePoints(Converters.fromString(_cursor.isNull(_cursorIndexOfTimePoints) ? null : _cursor.getString(_cursorIndexOfTimePoints)));
      _result.setTimePointEnable(_cursor.isNull(_cursorIndexOfTimePointEnable) ? null : _cursor.getString(_cursorIndexOfTimePointEnable));
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAlarm(final AlarmEntity alarmEntity) {
    __db.assertNotSuspendingTransaction();
    // The single insert runs in its own transaction; endTransaction without
    // setTransactionSuccessful would roll it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlarmEntity.insert(alarmEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
