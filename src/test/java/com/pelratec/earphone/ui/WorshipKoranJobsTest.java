/*
 * Drives the app from sign-in through the home screen to the worship home and then the Koran list,
 * following each screen the previous one started. It checks that the list loads four recitations,
 * that playing a row counts its time down and swaps the play/pause icon, and that the favourite
 * toggles and the title bar's "All" change what the audio database holds. It then returns to the
 * worship home and checks that its current track and favourites dialog reflect those changes.
 * Every activity opened is kept in `open` so the @After hook can tear it down, and Earphone.await
 * is used wherever a result arrives asynchronously.
 */
package com.pelratec.earphone.ui;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.media.AudioPlayer;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AudioEntity;
import com.pelratec.earphone.ui.activity.DeviceWorshipHomeActivity;
import com.pelratec.earphone.ui.activity.DeviceWorshipKoranActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.adapter.MusicAdapter;
import com.pelratec.earphone.views.CircleProgressView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The worship home's favourites player and the Koran list, reached from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class WorshipKoranJobsTest {
    /**
     * Controllers are kept newest first, because next() inserts at index 0 while the home
     * controller is appended. close() therefore tears down each screen before the screen that
     * started it.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @After
    public void close() {
        // A controller the test has already destroyed itself has to be taken out of this list
        // first, which is what the test does with the Koran activity.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity pops the intent that `from` last started, so each call consumes
        // one start. The new activity is built from that intent, registered for teardown, and only
        // then taken through setup.
        ActivityController<T> c = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity());
        assertEquals(type, c.get().getClass());
        open.add(0, c);
        return c.setup();
    }

    /** Fetches a recitation from the server stand-in: a WAV file, whose length the phone's player is told. */
    static void served(String url) throws Exception {
        byte[] wav;
        // Reads the whole response body into memory.
        try (InputStream in = new URL(url).openStream()) {
            wav = in.readAllBytes();
        }
        // WAV header fields are little-endian, so every getInt below reads them in that order.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // These are the canonical header offsets: "RIFF" at 0 and "WAVE" at 8.
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.US_ASCII));
        // Offset 40 is the data-chunk size in a plain 44-byte header. It must equal the bytes
        // after that header, which rules out extra chunks that would move the fields.
        assertEquals(wav.length - 44, b.getInt(40));
        // Duration in ms is data bytes * 1000 / byte rate (offset 28). For example, 80000 bytes at
        // 16000 bytes/s gives 5000 ms. The 1000L keeps the product in long so large files don't
        // overflow int. The 200 is the shadow player's preparation delay in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 200));
    }

    static int icon(View row, int id) {
        // Robolectric's shadow drawable records the resource the drawable was created from, so
        // rows can be compared with R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the ids in the order getAllFavoriteAudio gives them, and the list assertions compare
     * against that order exactly.
     */
    private static List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (AudioEntity a : BaseDatabase.getInstance(RuntimeEnvironment.getApplication()).audioDao().getAllFavoriteAudio()) {
            ids.add(a.getId());
        }
        return ids;
    }

    static boolean playing() {
        // Reads the same shared player the screens use, so it reports the state of whichever
        // screen started playback.
        return AudioPlayer.getInstance(RuntimeEnvironment.getApplication()).isPlaying();
    }

    @Test
    public void koranListPlaysAndFavouritesFollowOnWorshipHome() throws Exception {
        Earphone.signIn();
        // Resets the AudioPlayer entry before any screen obtains the player, because playing()
        // depends on that shared instance.
        Singletons.reset(AudioPlayer.class);
        Earphone.ble("11:22:33:44:55:09", "AirMax Pro", false).bind();
        ActivityController<MainActivity> main = Earphone.home();
        open.add(main);
        MainActivity home = main.get();
        // Waits until the left battery gauge shows 80, the left level the bound device reports, so
        // device data has reached the home before the test moves on.
        Earphone.await(() -> ((CircleProgressView) home.findViewById(R.id.battery_l)).getProgress() == 80);
        // Registers an orientation sensor with the shadow SensorManager before the worship home is
        // opened.
        shadowOf(home.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        home.findViewById(R.id.sb_device_worship).performClick();
        ActivityController<DeviceWorshipHomeActivity> worshipC = next(home, DeviceWorshipHomeActivity.class);
        DeviceWorshipHomeActivity worship = worshipC.get();

        // no favourites yet: the list dialog is empty
        worship.findViewById(R.id.iv_list).performClick();
        // getLatestDialog returns the most recently shown dialog, which is the one the list icon
        // just opened.
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, list.findViewById(R.id.iv_empty_data).getVisibility());
        list.findViewById(R.id.iv_close).performClick();

        // the Koran list from the server stand-in
        worship.findViewById(R.id.sll_player).performClick();
        // Pauses and stops the worship home, as Android does when another activity covers it. This
        // lets restart().resume() later replay the real return path.
        worshipC.pause().stop();
        ActivityController<DeviceWorshipKoranActivity> koranC = next(worship, DeviceWorshipKoranActivity.class);
        DeviceWorshipKoranActivity koran = koranC.get();
        RecyclerView rows = koran.findViewById(R.id.rv_music_list);
        // The rows load asynchronously, so the test waits for all four before reading them.
        Earphone.await(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("Al-Fatiha", text(Earphone.row(rows, 0), R.id.tv_music_name));
        assertEquals("00:00:05", text(Earphone.row(rows, 0), R.id.tv_music_time));
        assertEquals("Al-Falaq", text(Earphone.row(rows, 2), R.id.tv_music_name));
        // Every item's URL is registered with ShadowMediaPlayer before any play click, so
        // whichever row is played has a known duration.
        for (int i = 0; i < 4; i++) served(((MusicAdapter) rows.getAdapter()).getItem(i).getUrl());

        // play, count down, pause
        Earphone.row(rows, 0).findViewById(R.id.iv_player).performClick();
        Earphone.await(WorshipKoranJobsTest::playing);
        // The time column counts down while playing; reaching 00:00:03 from 00:00:05 shows that
        // playback has advanced.
        Earphone.await(() -> "00:00:03".equals(text(Earphone.row(rows, 0), R.id.tv_music_time)));
        assertEquals(R.mipmap.ic_sound_pause, icon(Earphone.row(rows, 0), R.id.iv_player));
        // A second click on the same row's button pauses it.
        Earphone.row(rows, 0).findViewById(R.id.iv_player).performClick();
        assertFalse(playing());
        assertEquals(R.mipmap.ic_sound_player, icon(Earphone.row(rows, 0), R.id.iv_player));

        // favourite one, then all (the title bar's "All"), then none, then all again; unfavourite the first
        Earphone.row(rows, 1).findViewById(R.id.iv_favorite).performClick();
        assertEquals(R.mipmap.ic_favorite_select, icon(Earphone.row(rows, 1), R.id.iv_favorite));
        // Row 1 holds the audio whose id is "2".
        assertEquals(List.of("2"), favourites());
        // The test finds "All" by its position as the title bar's third child, so it depends on
        // that layout.
        View all = ((ViewGroup) koran.findViewById(R.id.title_bar)).getChildAt(2);
        assertEquals("All", ((TextView) all).getText().toString());
        // With only one favourite set, All marks all four rows.
        all.performClick();
        assertEquals(List.of("1", "2", "3", "4"), favourites());
        // Once all four are favourites, the same button clears every one, and the row icons
        // follow.
        all.performClick();
        assertEquals(List.of(), favourites());
        assertEquals(R.mipmap.ic_favorite_normal, icon(Earphone.row(rows, 1), R.id.iv_favorite));
        all.performClick();
        Earphone.row(rows, 0).findViewById(R.id.iv_favorite).performClick();
        // All sets all four again, and unfavouriting row 0 (id "1") leaves 2, 3 and 4.
        assertEquals(List.of("2", "3", "4"), favourites());

        // back on the worship home: its favourites followed; the list plays
        koranC.pause().stop().destroy();
        // Removed so close() does not take an already destroyed controller through pause and stop
        // again.
        open.remove(koranC);
        worshipC.restart().resume();
        // The worship home now shows the first remaining favourite, id "2".
        assertEquals("Al-Ikhlas", text(worship.getWindow().getDecorView(), R.id.tv_music_name));
        assertEquals("00:00:04", text(worship.getWindow().getDecorView(), R.id.tv_music_time));
        worship.findViewById(R.id.iv_list).performClick();
        list = ShadowDialog.getLatestDialog();
        RecyclerView favs = list.findViewById(R.id.rv_music_list);
        // The dialog lists only the three favourites, so its empty-state image is hidden.
        assertEquals(3, favs.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.iv_empty_data).getVisibility());
        // Favourite toggles are hidden in this dialog's rows, so favourites can't be changed from
        // here.
        assertEquals(View.GONE, Earphone.row(favs, 1).findViewById(R.id.iv_favorite).getVisibility());
        assertEquals("Al-Falaq", text(Earphone.row(favs, 1), R.id.tv_music_name));
        // Row 1 of the dialog is id "3"; playing it from the dialog also switches the main player
        // icon to pause.
        Earphone.row(favs, 1).findViewById(R.id.iv_player).performClick();
        Earphone.await(WorshipKoranJobsTest::playing);
        assertEquals(R.mipmap.ic_sound_pause, icon(worship.getWindow().getDecorView(), R.id.iv_player));
        list.findViewById(R.id.iv_close).performClick();
        // Runs the work that closing the dialog queued on the main looper before the title is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Al-Ikhlas", text(worship.getWindow().getDecorView(), R.id.tv_music_name)); // the first favourite is current again
        worship.findViewById(R.id.iv_player).performClick(); // plays the current audio
        Earphone.await(WorshipKoranJobsTest::playing);
        assertEquals(R.mipmap.ic_sound_pause, icon(worship.getWindow().getDecorView(), R.id.iv_player));
        // A second click on the main button pauses, and the icon goes back to play.
        worship.findViewById(R.id.iv_player).performClick();
        assertFalse(playing());
        assertEquals(R.mipmap.ic_sound_player, icon(worship.getWindow().getDecorView(), R.id.iv_player));
    }
}
