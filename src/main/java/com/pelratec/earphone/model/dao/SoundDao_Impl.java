/*
 * Implements SoundDao over table hotxsz_sound, whose rows pair a text id with a like flag stored
 * as 1 or 0. Insert and update run prepared adapters inside a transaction, delete reuses one
 * shared statement, and both read methods pass a bound query to querySounds, which turns the
 * cursor into SoundEntity objects and releases the query.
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

import com.pelratec.earphone.model.entity.SoundEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SoundDao_Impl implements SoundDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SoundEntity> __insertionAdapterOfSoundEntity;

  private final EntityDeletionOrUpdateAdapter<SoundEntity> __updateAdapterOfSoundEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSound;

  public SoundDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSoundEntity = new EntityInsertionAdapter<SoundEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `hotxsz_sound` (`id`,`like`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SoundEntity value) {
        if (value.getId() == null) stmt.bindNull(1); else stmt.bindString(1, value.getId());
        // True is stored as 1 and false as 0, which is what the like = 1 filter in getAllLikeSound
        // relies on.
        stmt.bindLong(2, value.isLike() ? 1 : 0);
      }
    };
    // The id is bound twice, once as the new value and once in the WHERE clause, so the row keeps
    // its id and only like changes; an entity whose id matches no row updates nothing and raises
    // no error.
    this.__updateAdapterOfSoundEntity = new EntityDeletionOrUpdateAdapter<SoundEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `hotxsz_sound` SET `id` = ?,`like` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SoundEntity value) {
        if (value.getId() == null) stmt.bindNull(1); else stmt.bindString(1, value.getId());
        stmt.bindLong(2, value.isLike() ? 1 : 0);
        if (value.getId() == null) stmt.bindNull(3); else stmt.bindString(3, value.getId());
      }
    };
    this.__preparedStmtOfDeleteSound = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from hotxsz_sound where id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertSound(final SoundEntity soundEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSoundEntity.insert(soundEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSound(final SoundEntity soundEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSoundEntity.handle(soundEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSound(final String id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction begins and handed back to its pool in
    // the finally block, so a failed delete still frees it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSound.acquire();
    // A null id binds NULL, and since id = NULL is never true in SQL, the delete then removes no
    // row.
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSound.release(_stmt);
    }
  }

  @Override
  public List<SoundEntity> getAllLikeSound() {
    return querySounds(RoomSQLiteQuery.acquire("select * from hotxsz_sound where `like` = 1", 0));
  }

  @Override
  public List<SoundEntity> querySoundById(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from hotxsz_sound where id = ?", 1);
    // As with deleteSound, a null id matches no row, so the result is an empty list.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    return querySounds(_statement);
  }

  // Takes ownership of the statement: it is released here after reading, so callers must not use
  // it again. Each row becomes a SoundEntity with a nullable id, and any non-zero like value reads
  // as true.
  private List<SoundEntity> querySounds(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLike = CursorUtil.getColumnIndexOrThrow(_cursor, "like");
      final List<SoundEntity> _result = new ArrayList<SoundEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new SoundEntity(_cursor.isNull(_cursorIndexOfId) ? null : _cursor.getString(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfLike) != 0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
