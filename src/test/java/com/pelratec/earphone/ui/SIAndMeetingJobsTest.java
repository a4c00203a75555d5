/*
 * Robolectric tests that drive the simultaneous-interpretation screen and the meeting recorder the
 * way a user would, starting from Home's function grid. The setup signs in, binds and connects an
 * earphone, and opens Home. It then waits until the earphone has received data and the
 * voice-language list is in Room, hooks a byte counter onto AudioTrack playback and scripts the
 * microphone. Each test reaches its screen through open(), which clicks a grid row and builds the
 * activity from the intent Home started. Every controller goes into screens so that leave() can
 * tear them down, and the played and heard counters are shared between the setup's listeners and
 * the tests' waits.
 */
package com.pelratec.earphone.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.media.AudioRecorder;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AiMeetingEntity;
import com.pelratec.earphone.ui.activity.AIMeetingActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.activity.TranslationSIActivity;
import com.pelratec.earphone.views.RecordButtonView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Simultaneous interpretation and the meeting recorder, from Home's grid. */
@RunWith(RobolectricTestRunner.class)
public class SIAndMeetingJobsTest {
    /**
     * Both values count microphone samples, the index that heard advances by, not bytes. With
     * 16384 each, the script below is 440 Hz for samples 0–16383, quiet for 16384–32767, 220 Hz
     * for 32768–49151, and quiet after that.
     */
    private static final int VOICE = 16384, PAUSE = 16384;
    /**
     * Holds every controller in the order its screen was started, Home first, so teardown can walk
     * it backwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * played is the total byte length written to any AudioTrack, so a value above zero means some
     * speech was played; heard is passed to Earphone.microphone and is what the waits compare
     * against the sample counts.
     */
    private final AtomicInteger played = new AtomicInteger(), heard = new AtomicInteger();
    private MainActivity home;

    /** Signed in with an earphone bound and connected, on Home; the microphone hears a 440 Hz voice, a pause, a 220 Hz voice. */
    @Before
    public void connectedOnHome() {
        // Resets the AudioRecorder singleton before any screen uses it, so no recorder from an
        // earlier test is picked up.
        Singletons.reset(AudioRecorder.class);
        Earphone.signIn();
        // Keeps the bound device's received list so the wait below can tell when Home has sent the
        // earphone something.
        List<byte[]> received = Earphone.ble("11:22:33:44:55:30", "AirMax Pro", false).bind().device.received;
        ActivityController<MainActivity> main = Earphone.home();
        screens.add(main);
        home = main.get();
        // Both conditions must hold before a test starts: the earphone has received at least one
        // frame, and the voice-language table is not empty, because the translation screens read
        // their languages from it.
        Earphone.await(() -> !received.isEmpty()
                && !BaseDatabase.getInstance(home).languageVoiceDao().queryAllVoiceLanguage().isEmpty());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The lambda maps a sample index to a tone in Hz, where 0 means quiet. For example, i =
        // 20000 is past VOICE but below VOICE + PAUSE = 32768, so it is quiet; i = 40000 falls in
        // [32768, 49152) and gives 220.
        Earphone.microphone(heard, i -> i < VOICE ? 440 : i >= VOICE + PAUSE && i < 2 * VOICE + PAUSE ? 220 : 0);
    }

    @After
    public void leave() {
        // Walks backwards so each screen is paused, stopped and destroyed before the screen that
        // started it, with Home last.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    /**
     * Clicks the grid row at position, then polls Home's shadow for the next started intent and
     * checks that it targets type. A wrong grid position therefore fails here rather than in a
     * later assertion. It replays the intent through buildActivity(...).setup(), which runs the
     * full create-to-resume sequence, and registers the controller for teardown.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int position, Class<T> type) {
        Earphone.row(home.findViewById(R.id.rv_common_function), position).performClick();
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand back the intent it found.
        Intent[] next = {null};
        Earphone.await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next[0]).setup();
        screens.add(c);
        return c.get();
    }

    /**
     * Reads the text of the TextView with the given id under v; it throws if the id is absent or
     * names a view that is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Sends a raw down-then-up pair at (10, 10) instead of calling performClick, so any touch
     * handling on the view runs just as a finger tap would trigger it.
     */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Returns the resource id that Robolectric recorded when the ImageView's current drawable was
     * created, so it can be compared with R.mipmap ids.
     */
    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The interpretation screen from Home's grid, once its session is connected. */
    private TranslationSIActivity openConnectedSI() {
        // Grid position 3 must start TranslationSIActivity. The wait then holds until the status
        // text equals the connected string, so no recording begins before the session is up.
        TranslationSIActivity screen = open(3, TranslationSIActivity.class);
        String connected = screen.getString(R.string.app_ai_websocket_connected);
        Earphone.await(() -> connected.equals(text(screen.getWindow().getDecorView(), R.id.tv_connection_status)));
        return screen;
    }

    @Test
    public void simultaneousInterpretation() {
        // One recording covers both voices and must split into two sentences, each recognized and
        // then translated, after which the test checks that replay only works with broadcast on.
        TranslationSIActivity screen = openConnectedSI();
        RecyclerView list = screen.findViewById(R.id.rv_translation_si_list);
        RecordButtonView record = screen.findViewById(R.id.record_long);
        tap(record);
        // The first tap starts recording. The wait lets the microphone run through voice, pause,
        // voice and one more pause, 4 × 16384 = 65536 samples, so the second voice is closed by
        // quiet before the second tap stops recording.
        Earphone.await(() -> heard.get() > 2 * VOICE + 2 * PAUSE);
        tap(record);
        // The recording counts as finished only when at least two tasks with model "translation"
        // reach state "finished", the list holds exactly two rows, and the button has stopped
        // recording.
        Earphone.await(() -> StandIn.<Map<String, Object>>table("tasks").values().stream()
                .filter(t -> "translation".equals(t.get("model")) && "finished".equals(t.get("state"))).count() >= 2
                && list.getAdapter().getItemCount() == 2 && !record.isRecording());
        View first = Earphone.row(list, 0), second = Earphone.row(list, 1);
        // The 440 Hz sentence comes back as English and is translated into zh, while the 220 Hz
        // one comes back as Chinese and is translated into en. The translation direction therefore
        // follows each sentence's recognized language, not a fixed pair.
        assertEquals("Speech 1.0 s at 440 Hz.", text(first, R.id.tv_content));
        assertEquals("[zh] Speech 1.0 s at 440 Hz.", text(first, R.id.tv_result));
        assertEquals("语音 1.0 秒，220 赫兹。", text(second, R.id.tv_content));
        assertEquals("[en] 语音 1.0 秒，220 赫兹。", text(second, R.id.tv_result));

        // Auto-broadcast is off at first: nothing was spoken and a sentence is not replayed.
        second.performClick();
        assertEquals(screen.getString(R.string.app_ai_home_translation_broadcast_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, played.get());
        // The speaker toggle is the title bar's third child (index 2). Once it is enabled, its end
        // compound drawable (index 2 of the relative drawables) is created from ic_sound_open.
        TextView speaker = (TextView) ((ViewGroup) screen.findViewById(R.id.title_bar)).getChildAt(2);
        speaker.performClick();
        assertEquals(screen.getString(R.string.app_ai_home_translation_broadcast_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_sound_open, shadowOf(speaker.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        second.performClick(); // replays the sentence's speech as the server sent it
        Earphone.await(() -> played.get() > 0);
    }

    @Test
    public void languagesSwapAfterLeavingWhileRecording() {
        // Starts a recording, takes the screen through a full leave-and-return cycle while it is
        // still recording, and then checks that the language swap still exchanges the two labels.
        TranslationSIActivity screen = openConnectedSI();
        RecordButtonView record = screen.findViewById(R.id.record_long);
        tap(record);
        Earphone.await(record::isRecording);
        // The last controller in screens is the interpretation screen, so this drives that screen,
        // not Home, through pause, stop, restart and resume.
        screens.get(screens.size() - 1).pause().stop().restart().resume();
        View page = screen.getWindow().getDecorView();
        String left = text(page, R.id.tv_left), right = text(page, R.id.tv_right);
        screen.findViewById(R.id.iv_exchange).performClick();
        assertEquals(right, text(page, R.id.tv_left));
        assertEquals(left, text(page, R.id.tv_right));
    }

    @Test
    public void meetingRecorder() {
        // Grid position 7 must start AIMeetingActivity, and with no stored meetings its empty-data
        // image is visible.
        AIMeetingActivity screen = open(7, AIMeetingActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_empty_data).getVisibility());
        // The page's start button opens a sheet dialog, and that dialog's own btn_record_start
        // begins capture. The timer reaching 00:00:01 means at least one second has been recorded.
        screen.findViewById(R.id.btn_record_start).performClick();
        BaseDialog sheet = (BaseDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_record_start).performClick();
        Earphone.await(() -> "00:00:01".equals(text(sheet.getWindow().getDecorView(), R.id.tv_record_time)));
        sheet.findViewById(R.id.btn_record_stop).performClick();
        // Save is clicked on every poll because, as its comment says, it has no effect until the
        // WAV exists. The sheet closing is the sign that the save went through.
        Earphone.await(() -> {
            sheet.findViewById(R.id.btn_save).performClick(); // does nothing until the WAV is written
            return !sheet.isShowing();
        });
        // The naming dialog refuses an empty name with the content_not_empty toast and stays open.
        // Only after a name is typed does btn_sure close it.
        BaseDialog name = (BaseDialog) ShadowDialog.getLatestDialog();
        name.findViewById(R.id.btn_sure).performClick();
        assertEquals(screen.getString(R.string.app_ai_content_not_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) name.findViewById(R.id.et_content)).setText("Weekly sync");
        name.findViewById(R.id.btn_sure).performClick();
        assertFalse(name.isShowing());

        List<AiMeetingEntity> stored = BaseDatabase.getInstance(screen).meetingDao().queryAllAiMeetingEntity();
        assertEquals(1, stored.size());
        // At 16 kHz mono PCM16, one second is 16000 × 2 = 32000 bytes after the 44-byte WAV
        // header, so a length over 44 + 32000 proves more than a second was written.
        File wav = new File(stored.get(0).getVoicePath());
        assertTrue(wav.length() > 44 + 32000);
        RecyclerView list = screen.findViewById(R.id.rv_voice_list);
        View row = Earphone.row(list, 0);
        assertEquals("Weekly sync", text(row, R.id.tv_title));
        assertEquals("00:00:01", text(row, R.id.tv_record_time));

        // Playing: the pause icon and the time left of the WAV (16 kHz mono PCM16), then the player icon again.
        int ms = (int) ((wav.length() - 44) / 32);
        // Registers the WAV's computed length with ShadowMediaPlayer as its duration, so a player
        // opened on this file's Uri reports ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.fromFile(wav)), new ShadowMediaPlayer.MediaInfo(ms, 0));
        row.performClick();
        // The remaining time may be read at the full duration or up to a quarter second later, so
        // both formatted values are accepted. For ms = 2100 these are formatTime(2) and
        // formatTime(1); for ms = 1500 both are formatTime(1).
        List<String> left = List.of(AudioRecorder.formatTime(ms / 1000), AudioRecorder.formatTime((ms - 250) / 1000));
        Earphone.await(() -> icon(Earphone.row(list, 0).findViewById(R.id.iv_player)) == R.mipmap.ic_sound_pause
                && left.contains(text(Earphone.row(list, 0), R.id.tv_record_time)));
        // When playback ends the icon returns to ic_sound_player, and the row shows the stored
        // length again rather than a countdown.
        Earphone.await(() -> icon(Earphone.row(list, 0).findViewById(R.id.iv_player)) == R.mipmap.ic_sound_player);
        assertEquals("00:00:01", text(Earphone.row(list, 0), R.id.tv_record_time));

        // A long click asks for confirmation, and btn_sure removes the Room row; with the list
        // empty again, the empty-data image shows.
        Earphone.row(list, 0).performLongClick();
        ((BaseDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_sure).performClick();
        assertTrue(BaseDatabase.getInstance(screen).meetingDao().queryAllAiMeetingEntity().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_empty_data).getVisibility());
    }
}
