/*
 * Writes rows through each Room DAO of an in-memory BaseDatabase and reads them back, checking
 * replacement on the same key, update, delete, favorite filtering, list-valued columns and
 * clearing all tables.
 */
package com.pelratec.earphone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DaoRoundTripTest {
    /**
     * Each test instance gets a fresh in-memory database; main-thread queries are allowed because
     * the tests call the DAOs directly.
     */
    private final BaseDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(),
            BaseDatabase.class).allowMainThreadQueries().build();

    @Test
    public void rowsRoundTripByTheirKeys() {
        db.accountDao().insertAccount(new AccountEntity("1", null, "a", "p", "e", "+86"));
        db.accountDao().insertAccount(new AccountEntity("2", null, "b", null, null, null));
        // Inserting id "1" again replaces the first row, leaving two rows, and the replaced row
        // now reads back after id "2".
        db.accountDao().insertAccount(new AccountEntity("1", "av", "a2", "p", "e", "+86"));
        assertEquals(2, db.accountDao().getAllAccount().size());
        assertEquals("a2", db.accountDao().getAllAccount().get(1).getNickname()); // re-sign-in is last

        DeviceEntity d = new DeviceEntity();
        d.setMac("AA");
        db.deviceDao().insertDevice(d);
        // The id set after the insert is written by updateDevice and read back by mac.
        d.setId("srv-1");
        db.deviceDao().updateDevice(d);
        assertEquals("srv-1", db.deviceDao().queryDeviceByMac("AA").getId());
        db.deviceDao().deleteDeviceByMac("AA");
        assertNull(db.deviceDao().queryDeviceByMac("AA"));

        AudioEntity fav = new AudioEntity("1", "Al-Fatiha", "u", 90);
        fav.setFavorite(true);
        fav.setSelected(true);
        db.audioDao().insertAudio(fav);
        db.audioDao().insertAudio(new AudioEntity("2", "Al-Baqara", "u2", 60));
        // Only the row marked favorite is returned, and its selected flag survives the round trip.
        assertEquals(1, db.audioDao().getAllFavoriteAudio().size());
        assertTrue(db.audioDao().getAllFavoriteAudio().get(0).isSelected());

        assertNull(db.alarmDao().getAlarm());
        AlarmEntity alarm = new AlarmEntity();
        alarm.setId(1002);
        alarm.setTimePoints(Arrays.asList("5:10", "12:30"));
        // The list of time points is stored and read back in the same order.
        db.alarmDao().insertAlarm(alarm);
        assertEquals(Arrays.asList("5:10", "12:30"), db.alarmDao().getAlarm().getTimePoints());
    }

    @Test
    public void languagesSoundsAndClear() {
        db.languageDao().insertLanguage(new LanguageEntity("en", "English"));
        // A second insert with code en keeps the latest label.
        db.languageDao().insertLanguage(new LanguageEntity("en", "Englisch"));
        assertEquals("Englisch", db.languageDao().queryAllLanguage().get(0).getLabel());

        db.soundDao().insertSound(new SoundEntity("s1", true));
        db.soundDao().insertSound(new SoundEntity("s2", false));
        assertEquals("s1", db.soundDao().getAllLikeSound().get(0).getId());
        db.soundDao().deleteSound("s2");
        assertTrue(db.soundDao().querySoundById("s2").isEmpty());

        // clearAllTables empties every table, shown here by the language table.
        db.clearAllTables();
        assertTrue(db.languageDao().queryAllLanguage().isEmpty());
    }
}
