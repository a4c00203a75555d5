/*
 * Persists value and label pairs in the hotxsz_language_voice table through a RoomDatabase. The
 * constructor prepares an insert adapter, an update adapter and a shared delete statement, and
 * each of them is tied to the same database. Insert, update and delete each run inside their own
 * transaction. The query runs outside a transaction and turns every row into a
 * LanguageVoiceEntity. Both update and delete find their row by the value column.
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

import com.pelratec.earphone.model.entity.LanguageVoiceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LanguageVoiceDao_Impl implements LanguageVoiceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LanguageVoiceEntity> __insertionAdapterOfLanguageVoiceEntity;

  private final EntityDeletionOrUpdateAdapter<LanguageVoiceEntity> __updateAdapterOfLanguageVoiceEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteVoiceLanguage;

  public LanguageVoiceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLanguageVoiceEntity = new EntityInsertionAdapter<LanguageVoiceEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a clash on a unique or primary-key column removes the old row and
        // stores the new one, so the insert does not fail.
        return "INSERT OR REPLACE INTO `hotxsz_language_voice` (`value`,`label`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageVoiceEntity value) {
        // A null getter result is bound as SQL NULL and is never passed to bindString.
        // Placeholders are numbered from 1 in column order.
        if (value.getValue() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getValue());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLabel());
        }
      }
    };
    this.__updateAdapterOfLanguageVoiceEntity = new EntityDeletionOrUpdateAdapter<LanguageVoiceEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder 3 is the WHERE key and is bound from getValue, the same as placeholder 1. So
        // an update never changes value: for an entity with value "x", it only rewrites the label
        // of the row whose value is "x".
        return "UPDATE OR ABORT `hotxsz_language_voice` SET `value` = ?,`label` = ? WHERE `value` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageVoiceEntity value) {
        if (value.getValue() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getValue());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLabel());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
    // The delete statement is compiled once and then reused, so every acquire must be paired with
    // a release.
    this.__preparedStmtOfDeleteVoiceLanguage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from hotxsz_language_voice where value = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertVoiceLanguage(final LanguageVoiceEntity languageVoiceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLanguageVoiceEntity.insert(languageVoiceEntity);
      // The transaction commits only if this line is reached. If insert throws, the finally block
      // ends the transaction without success and it rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLanguage(final LanguageVoiceEntity languageVoiceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one entity. If no row matches its value, the table stays
      // unchanged.
      __updateAdapterOfLanguageVoiceEntity.handle(languageVoiceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVoiceLanguage(final String value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVoiceLanguage.acquire();
    // A null value binds NULL, and in SQL `value = NULL` is never true, so the delete removes
    // nothing.
    if (value == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, value);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, so the next delete can reuse it.
      __preparedStmtOfDeleteVoiceLanguage.release(_stmt);
    }
  }

  @Override
  public List<LanguageVoiceEntity> queryAllVoiceLanguage() {
    final String _sql = "select * from hotxsz_language_voice";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument asks for no copied cursor and null gives no cancellation signal, so the
    // cursor reads the database directly.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, which makes table column order irrelevant. If a column is
      // missing, this throws, and the finally block still cleans up.
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      // An empty table gives an empty list, never null.
      final List<LanguageVoiceEntity> _result = new ArrayList<LanguageVoiceEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LanguageVoiceEntity _item;
        final String _tmpValue;
        // NULL cells become null fields on the entity.
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new LanguageVoiceEntity(_tmpValue,_tmpLabel);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every column is a plain string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
