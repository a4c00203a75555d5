/*
 * Lazily builds one Room database file and hands the same instance to every caller, who then
 * reaches the stored tables through the DAO accessor for each data kind.
 */
package com.pelratec.earphone.model.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pelratec.earphone.model.dao.AccountDao;
import com.pelratec.earphone.model.dao.AlarmDao;
import com.pelratec.earphone.model.dao.AudioDao;
import com.pelratec.earphone.model.dao.DeviceDao;
import com.pelratec.earphone.model.dao.LanguageDao;
import com.pelratec.earphone.model.dao.LanguageVoiceDao;
import com.pelratec.earphone.model.dao.MeetingDao;
import com.pelratec.earphone.model.dao.SoundDao;

/**
 * @Description : 数据库
 */
public abstract class BaseDatabase extends RoomDatabase {
  /**
   * Shared by all callers; stays null until the first getInstance call.
   */
  private static BaseDatabase database;

  public static BaseDatabase getInstance(Context context) {
    if (null == database) {
      // Checked again under the lock so that two threads that both saw null build the database
      // only once.
      synchronized (BaseDatabase.class) {
        if (null == database) {
          // The application context keeps the database from holding a short-lived context;
          // allowMainThreadQueries lets DAO calls run on the UI thread without Room rejecting
          // them.
          database = Room.databaseBuilder(context.getApplicationContext(),
              BaseDatabase.class, "hotxsz_data.db")
              .allowMainThreadQueries()
              .build();
        }
      }
    }
    // After the first call, the context argument is ignored and the same instance returns.
    return database;
  }

  /**
   * 账号
   */
  public abstract AccountDao accountDao();

  /**
   * 录音
   */
  public abstract AudioDao audioDao();

  /**
   * 闹钟
   */
  public abstract AlarmDao alarmDao();

  /**
   * 音效
   */
  public abstract SoundDao soundDao();

  /**
   * 会议记录
   */
  public abstract MeetingDao meetingDao();

  /**
   * 设备
   */
  public abstract DeviceDao deviceDao();

  /**
   * 语种
   */
  public abstract LanguageDao languageDao();

  /**
   * 语种分类
   */
  public abstract LanguageVoiceDao languageVoiceDao();
}
