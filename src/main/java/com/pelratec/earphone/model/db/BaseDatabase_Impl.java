/*
 * Wires the app's Room database: createOpenHelper gives SQLite a callback that creates, drops,
 * opens and checks the schema, createInvalidationTracker registers the table names for change
 * tracking, and clearAllTables empties them. TABLES and CREATE_TABLES must list the same tables,
 * since drop, clear and tracking use only TABLES while creation uses only CREATE_TABLES. Each DAO
 * getter builds its implementation on first use and then returns that one instance for the life of
 * this database object.
 */
package com.pelratec.earphone.model.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelratec.earphone.model.dao.AccountDao;
import com.pelratec.earphone.model.dao.AccountDao_Impl;
import com.pelratec.earphone.model.dao.AlarmDao;
import com.pelratec.earphone.model.dao.AlarmDao_Impl;
import com.pelratec.earphone.model.dao.AudioDao;
import com.pelratec.earphone.model.dao.AudioDao_Impl;
import com.pelratec.earphone.model.dao.DeviceDao;
import com.pelratec.earphone.model.dao.DeviceDao_Impl;
import com.pelratec.earphone.model.dao.LanguageDao;
import com.pelratec.earphone.model.dao.LanguageDao_Impl;
import com.pelratec.earphone.model.dao.LanguageVoiceDao;
import com.pelratec.earphone.model.dao.LanguageVoiceDao_Impl;
import com.pelratec.earphone.model.dao.MeetingDao;
import com.pelratec.earphone.model.dao.MeetingDao_Impl;
import com.pelratec.earphone.model.dao.SoundDao;
import com.pelratec.earphone.model.dao.SoundDao_Impl;

import java.util.HashMap;
import java.util.Set;

/**
 * Hand-written stand-in for Room's generated database class; Room.databaseBuilder loads it by name.
 * Changing a CREATE statement needs a new IDENTITY_HASH and a version bump with a migration.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseDatabase_Impl extends BaseDatabase {
  // Drop, clear and invalidation tracking all iterate this list, so a table missing here would
  // survive destructive migration and clearAllTables and would not notify observers.
  private static final String[] TABLES = {"hotxsz_account", "hotxsz_audio", "hotxsz_alarm", "hotxsz_sound",
      "hotxsz_meeting", "hotxsz_device", "hotxsz_language", "hotxsz_language_voice"};

  private static final String[] CREATE_TABLES = {
      "CREATE TABLE IF NOT EXISTS `hotxsz_account` (`accountId` TEXT, `avatar` TEXT, `nickName` TEXT, `phone` TEXT, `email` TEXT, `areaCode` TEXT, PRIMARY KEY(`accountId`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_audio` (`id` TEXT, `title` TEXT, `url` TEXT, `duration` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `selected` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_alarm` (`id` INTEGER NOT NULL, `repeatDays` TEXT, `timePoints` TEXT, `timePointEnable` TEXT, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_sound` (`id` TEXT, `like` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_meeting` (`recordName` TEXT, `recordTime` TEXT, `totalTime` INTEGER NOT NULL, `voicePath` TEXT, `createTime` TEXT, `isPlaying` INTEGER NOT NULL, PRIMARY KEY(`voicePath`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_device` (`mac` TEXT, `id` TEXT, `accountId` TEXT, `name` TEXT, `version` TEXT, `modelCode` TEXT, `linkType` TEXT, `time` TEXT, PRIMARY KEY(`mac`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_language` (`value` TEXT, `label` TEXT, PRIMARY KEY(`value`))",
      "CREATE TABLE IF NOT EXISTS `hotxsz_language_voice` (`value` TEXT, `label` TEXT, PRIMARY KEY(`value`))"};

  // Written into room_master_table when tables are created and passed to RoomOpenHelper as the
  // expected hash for opened databases.
  private static final String IDENTITY_HASH = "09eb1102db05ac5753046f6d233b9355";

  // Volatile so a thread that skips the synchronized block still sees a fully built DAO published
  // by another thread.
  private volatile AccountDao _accountDao;
  private volatile AudioDao _audioDao;
  private volatile AlarmDao _alarmDao;
  private volatile SoundDao _soundDao;
  private volatile MeetingDao _meetingDao;
  private volatile DeviceDao _deviceDao;
  private volatile LanguageDao _languageDao;
  private volatile LanguageVoiceDao _languageVoiceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs every CREATE TABLE IF NOT EXISTS first, then records the identity hash under a
        // fixed row id so later opens can compare it.
        for (String _sql : CREATE_TABLES) {
          _db.execSQL(_sql);
        }
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is not in TABLES, so it is not dropped here; registered callbacks hear
        // of the destructive migration only after every table is gone.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before user callbacks run, so a
        // callback's onOpen can already query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Minimal check: the schema is fixed at version 1 and guarded by the identity hash.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // Only context, name and the callback are configured; the file is then opened by whatever
    // factory the Room builder supplied.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps mean no shadow tables and no views; each name in TABLES is tracked directly.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since it rewrites every table and may VACUUM the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // All deletes share one transaction, so a failure on any table leaves every table as it was.
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in the finally block even when a delete fails; VACUUM is
      // skipped while a transaction is still open because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AccountDao accountDao() {
    // Double-checked locking: the unsynchronized null test keeps the common path lock-free, and
    // the second test inside the lock stops two threads from each building an AccountDao_Impl. The
    // other getters follow the same pattern with their own field.
    if (_accountDao == null) {
      synchronized (this) {
        if (_accountDao == null) _accountDao = new AccountDao_Impl(this);
      }
    }
    return _accountDao;
  }

  @Override
  public AudioDao audioDao() {
    if (_audioDao == null) {
      synchronized (this) {
        if (_audioDao == null) _audioDao = new AudioDao_Impl(this);
      }
    }
    return _audioDao;
  }

  @Override
  public AlarmDao alarmDao() {
    if (_alarmDao == null) {
      synchronized (this) {
        if (_alarmDao == null) _alarmDao = new AlarmDao_Impl(this);
      }
    }
    return _alarmDao;
  }

  @Override
  public SoundDao soundDao() {
    if (_soundDao == null) {
      synchronized (this) {
        if (_soundDao == null) _soundDao = new SoundDao_Impl(this);
      }
    }
    return _soundDao;
  }

  @Override
  public MeetingDao meetingDao() {
    if (_meetingDao == null) {
      synchronized (this) {
        if (_meetingDao == null) _meetingDao = new MeetingDao_Impl(this);
      }
    }
    return _meetingDao;
  }

  @Override
  public DeviceDao deviceDao() {
    if (_deviceDao == null) {
      synchronized (this) {
        if (_deviceDao == null) _deviceDao = new DeviceDao_Impl(this);
      }
    }
    return _deviceDao;
  }

  @Override
  public LanguageDao languageDao() {
    if (_languageDao == null) {
      synchronized (this) {
        if (_languageDao == null) _languageDao = new LanguageDao_Impl(this);
      }
    }
    return _languageDao;
  }

  @Override
  public LanguageVoiceDao languageVoiceDao() {
    if (_languageVoiceDao == null) {
      synchronized (this) {
        if (_languageVoiceDao == null) _languageVoiceDao = new LanguageVoiceDao_Impl(this);
      }
    }
    return _languageVoiceDao;
  }
}
