/*
 * Keeps meeting recordings in the hotxsz_meeting table, storing name, record time, total time,
 * voice path, create time and a playing flag. The constructor prepares three reusable pieces on
 * the shared RoomDatabase: an insert adapter, an update adapter and a delete statement. Each write
 * method runs its statement in its own transaction and commits only if the statement finishes
 * without throwing. The voicePath column identifies a row for both update and delete. The query
 * maps every row back into an AiMeetingEntity.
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

import com.pelratec.earphone.model.entity.AiMeetingEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeetingDao_Impl implements MeetingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AiMeetingEntity> __insertionAdapterOfAiMeetingEntity;

  private final EntityDeletionOrUpdateAdapter<AiMeetingEntity> __updateAdapterOfAiMeetingEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAiMeetingEntity;

  public MeetingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAiMeetingEntity = new EntityInsertionAdapter<AiMeetingEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders follow the column order listed here, and the bind method below must use the
        // same order. OR REPLACE swaps out a row that clashes on a unique or primary-key column,
        // so the insert does not fail.
        return "INSERT OR REPLACE INTO `hotxsz_meeting` (`recordName`,`recordTime`,`totalTime`,`voicePath`,`createTime`,`isPlaying`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AiMeetingEntity value) {
        if (value.getRecordName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRecordName());
        }
        if (value.getRecordTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRecordTime());
        }
        // totalTime is a primitive, so it is bound with no null check.
        stmt.bindLong(3, value.getTotalTime());
        if (value.getVoicePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVoicePath());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCreateTime());
        }
        // SQLite has no boolean type, so the playing flag is stored as the integer 1 or 0.
        final int _tmp;
        _tmp = value.isPlaying() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__updateAdapterOfAiMeetingEntity = new EntityDeletionOrUpdateAdapter<AiMeetingEntity>(__db) {
      @Override
      public String createQuery() {
        // The WHERE placeholder 7 is bound from getVoicePath, the same as placeholder 4. So an
        // update never moves a recording to a new path: an entity with path "/a.wav" rewrites only
        // the row whose voicePath is "/a.wav", and if no row has it, nothing changes.
        return "UPDATE OR ABORT `hotxsz_meeting` SET `recordName` = ?,`recordTime` = ?,`totalTime` = ?,`voicePath` = ?,`createTime` = ?,`isPlaying` = ? WHERE `voicePath` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AiMeetingEntity value) {
        if (value.getRecordName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRecordName());
        }
        if (value.getRecordTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRecordTime());
        }
        stmt.bindLong(3, value.getTotalTime());
        if (value.getVoicePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVoicePath());
        }
        if (value.getCreateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCreateTime());
        }
        final int _tmp;
        _tmp = value.isPlaying() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // This is the WHERE key, taken again from the entity's own path.
        if (value.getVoicePath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVoicePath());
        }
      }
    };
    // The delete statement is compiled once and shared, and the delete method acquires and
    // releases it on each call.
    this.__preparedStmtOfDeleteAiMeetingEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from hotxsz_meeting where voicePath = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAiMeetingEntity(final AiMeetingEntity meetingEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAiMeetingEntity.insert(meetingEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAiMeetingEntity(final AiMeetingEntity meetingEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAiMeetingEntity.handle(meetingEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAiMeetingEntity(final String path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAiMeetingEntity.acquire();
    // A null path binds NULL, and `voicePath = NULL` matches no row, so nothing is deleted.
    if (path == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so the next caller can acquire
      // it again.
      __preparedStmtOfDeleteAiMeetingEntity.release(_stmt);
    }
  }

  @Override
  public List<AiMeetingEntity> queryAllAiMeetingEntity() {
    final String _sql = "select * from hotxsz_meeting";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query reads the database directly, with no copied cursor and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is resolved by name once, before the loop. A missing column throws here,
      // and the finally block still closes the cursor.
      final int _cursorIndexOfRecordName = CursorUtil.getColumnIndexOrThrow(_cursor, "recordName");
      final int _cursorIndexOfRecordTime = CursorUtil.getColumnIndexOrThrow(_cursor, "recordTime");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfVoicePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voicePath");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfPlaying = CursorUtil.getColumnIndexOrThrow(_cursor, "isPlaying");
      // The list is sized from the row count, and an empty table gives an empty list.
      final List<AiMeetingEntity> _result = new ArrayList<AiMeetingEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AiMeetingEntity _item;
        final String _tmpRecordName;
        if (_cursor.isNull(_cursorIndexOfRecordName)) {
          _tmpRecordName = null;
        } else {
          _tmpRecordName = _cursor.getString(_cursorIndexOfRecordName);
        }
        final String _tmpRecordTime;
        if (_cursor.isNull(_cursorIndexOfRecordTime)) {
          _tmpRecordTime = null;
        } else {
          _tmpRecordTime = _cursor.getString(_cursorIndexOfRecordTime);
        }
        final int _tmpTotalTime;
        _tmpTotalTime = _cursor.getInt(_cursorIndexOfTotalTime);
        final String _tmpVoicePath;
        if (_cursor.isNull(_cursorIndexOfVoicePath)) {
          _tmpVoicePath = null;
        } else {
          _tmpVoicePath = _cursor.getString(_cursorIndexOfVoicePath);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final boolean _tmpIsPlaying;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPlaying);
        // Any nonzero stored value reads as true, so 1 gives true and 0 gives false, which mirrors
        // how the flag is written.
        _tmpIsPlaying = _tmp != 0;
        // The arguments follow the constructor's order (name, totalTime, recordTime, isPlaying,
        // voicePath, createTime), not the column order. Keep the two in step when fields change.
        _item = new AiMeetingEntity(_tmpRecordName,_tmpTotalTime,_tmpRecordTime,_tmpIsPlaying,_tmpVoicePath,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because no column needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
