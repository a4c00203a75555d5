/*
 * Implements AudioDao with Room against the hotxsz_audio table. insertAudio writes the whole
 * entity through INSERT OR REPLACE, so changing a track's favorite or selected flag means saving
 * the full entity again. getAllFavoriteAudio returns the rows whose favorite flag is 1.
 */
package com.pelratec.earphone.model.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelratec.earphone.model.entity.AudioEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioDao_Impl implements AudioDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AudioEntity> __insertionAdapterOfAudioEntity;

  public AudioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioEntity = new EntityInsertionAdapter<AudioEntity>(__db) {
      @Override
      public String createQuery() {
        // Replacement is keyed by id; a second insert with the same id overwrites title, url,
        // duration and both flags.
        return "INSERT OR REPLACE INTO `hotxsz_audio` (`id`,`title`,`url`,`duration`,`favorite`,`selected`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioEntity value) {
        if (value.getId() == null) stmt.bindNull(1); else stmt.bindString(1, value.getId());
        if (value.getTitle() == null) stmt.bindNull(2); else stmt.bindString(2, value.getTitle());
        if (value.getUrl() == null) stmt.bindNull(3); else stmt.bindString(3, value.getUrl());
        // Duration is bound as a long but read back with getInt in getAllFavoriteAudio.
        stmt.bindLong(4, value.getDuration());
        // Booleans are stored as 1 or 0, which is what the favorite = 1 filter relies on.
        stmt.bindLong(5, value.isFavorite() ? 1 : 0);
        stmt.bindLong(6, value.isSelected() ? 1 : 0);
      }
    };
  }

  @Override
  public void insertAudio(final AudioEntity audioEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAudioEntity.insert(audioEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AudioEntity> getAllFavoriteAudio() {
    // There is no ORDER BY, so the list comes in whatever order SQLite returns.
    final String _sql = "select * from hotxsz_audio where favorite = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final List<AudioEntity> _result = new ArrayList<AudioEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The constructor takes only id, title, url and duration; the two flags are set afterwards
        // from their columns.
        final AudioEntity _item = new AudioEntity(
            _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getString(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),
            _cursor.isNull(_cursorIndexOfUrl) ? null : _cursor.getString(_cursorIndexOfUrl),
            _cursor.getInt(_cursorIndexOfDuration));
        // Any nonzero stored value reads as true.
        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite) != 0);
        _item.setSelected(_cursor.getInt(_cursorIndexOfSelected) != 0);
        _result.add(_item);
      }
      // An empty list, not null, when no track is a favorite.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
