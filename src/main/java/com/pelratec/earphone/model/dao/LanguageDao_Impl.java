/*
 * Implements LanguageDao over a Room database. The constructor prepares one insertion adapter,
 * insertLanguage runs it inside a write transaction, and queryAllLanguage reads every row of
 * hotxsz_language into LanguageEntity objects. Both methods refuse to run inside a suspending
 * transaction and use the single RoomDatabase passed to the constructor.
 */
package com.pelratec.earphone.model.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelratec.earphone.model.entity.LanguageEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LanguageDao_Impl implements LanguageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LanguageEntity> __insertionAdapterOfLanguageEntity;

  public LanguageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Null getters are bound as SQL NULL rather than as a string, so a LanguageEntity with a null
    // label stores NULL in the label column.
    this.__insertionAdapterOfLanguageEntity = new EntityInsertionAdapter<LanguageEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `hotxsz_language` (`value`,`label`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageEntity value) {
        if (value.getValue() == null) stmt.bindNull(1); else stmt.bindString(1, value.getValue());
        if (value.getLabel() == null) stmt.bindNull(2); else stmt.bindString(2, value.getLabel());
      }
    };
  }

  @Override
  public void insertLanguage(final LanguageEntity languageEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the insert back.
    try {
      __insertionAdapterOfLanguageEntity.insert(languageEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LanguageEntity> queryAllLanguage() {
    final String _sql = "select * from hotxsz_language";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      // No ORDER BY is given, so list order is whatever SQLite returns; an empty table yields an
      // empty list, never null.
      final List<LanguageEntity> _result = new ArrayList<LanguageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new LanguageEntity(
            _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue),
            _cursor.isNull(_cursorIndexOfLabel) ? null : _cursor.getString(_cursorIndexOfLabel)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
