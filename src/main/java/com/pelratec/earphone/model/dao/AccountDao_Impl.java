/*
 * Implements AccountDao with Room against the hotxsz_account table. insertAccount writes one
 * entity through a prepared INSERT OR REPLACE inside a transaction. getAllAccount reads every row
 * in rowid order into AccountEntity objects. Nulls pass through in both directions: each column is
 * either bound as NULL or read back as null.
 */
package com.pelratec.earphone.model.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelratec.earphone.model.entity.AccountEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountDao_Impl implements AccountDao {
  private final RoomDatabase __db;

  // Holds the compiled insert statement and its binding logic; it is built once here and reused by
  // every insertAccount.
  private final EntityInsertionAdapter<AccountEntity> __insertionAdapterOfAccountEntity;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccountEntity = new EntityInsertionAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // REPLACE deletes the old row and appends a new one, so a re-sign-in moves the account to
        // the end of the rowid order that getAllAccount returns.
        return "INSERT OR REPLACE INTO `hotxsz_account` (`accountId`,`avatar`,`nickName`,`phone`,`email`,`areaCode`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccountEntity value) {
        // Slots 1 to 6 follow the column list of the insert, so the order of these binds must
        // match it exactly.
        if (value.getAccountId() == null) stmt.bindNull(1); else stmt.bindString(1, value.getAccountId());
        if (value.getAvatar() == null) stmt.bindNull(2); else stmt.bindString(2, value.getAvatar());
        if (value.getNickname() == null) stmt.bindNull(3); else stmt.bindString(3, value.getNickname());
        if (value.getPhone() == null) stmt.bindNull(4); else stmt.bindString(4, value.getPhone());
        if (value.getEmail() == null) stmt.bindNull(5); else stmt.bindString(5, value.getEmail());
        if (value.getAreaCode() == null) stmt.bindNull(6); else stmt.bindString(6, value.getAreaCode());
      }
    };
  }

  @Override
  public void insertAccount(final AccountEntity accountEntity) {
    __db.assertNotSuspendingTransaction();
    // The single insert commits or rolls back as a whole; without setTransactionSuccessful,
    // endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAccountEntity.insert(accountEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AccountEntity> getAllAccount() {
    // Callers rely on the last row being the most recent insert, and SQLite promises no order
    // without this ORDER BY.
    final String _sql = "select * from hotxsz_account order by rowid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No cursor copy and no cancellation signal; the cursor is read directly and closed below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is missing from the result, so a schema mismatch fails
      // before any row is read.
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfAreaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "areaCode");
      final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Arguments follow the constructor's order: accountId, avatar, nickName, phone, email,
        // areaCode.
        _result.add(new AccountEntity(
            _cursor.isNull(_cursorIndexOfAccountId) ? null : _cursor.getString(_cursorIndexOfAccountId),
            _cursor.isNull(_cursorIndexOfAvatar) ? null : _cursor.getString(_cursorIndexOfAvatar),
            _cursor.isNull(_cursorIndexOfNickName) ? null : _cursor.getString(_cursorIndexOfNickName),
            _cursor.isNull(_cursorIndexOfPhone) ? null : _cursor.getString(_cursorIndexOfPhone),
            _cursor.isNull(_cursorIndexOfEmail) ? null : _cursor.getString(_cursorIndexOfEmail),
            _cursor.isNull(_cursorIndexOfAreaCode) ? null : _cursor.getString(_cursorIndexOfAreaCode)));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally returns the query to Room's pool
      // even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
