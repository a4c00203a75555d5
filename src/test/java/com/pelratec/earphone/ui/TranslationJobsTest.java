/*
 * Robolectric tests that open the text, voice and face-to-face translation screens from Home's
 * grid and check each result on screen, in the server's task table and on the bound earphone. The
 * setup binds and connects an earphone and waits for Home to reach it and for the voice languages
 * to load. It also counts AudioTrack bytes and scripts a microphone that hears one 220 Hz voice
 * and then quiet. open() clicks a grid item, builds the started screen and returns only once that
 * screen's session shows as connected; speak() holds the record button through one utterance.
 * Every screen is kept in screens and destroyed in reverse order afterwards.
 */
package com.pelratec.earphone.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.activity.TranslationConversationActivity;
import com.pelratec.earphone.ui.activity.TranslationTextActivity;
import com.pelratec.earphone.ui.activity.TranslationVoiceActivity;
import com.pelratec.standin.earphone.EarphoneDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Text, voice and face-to-face translation from Home's grid, against the server and earphone stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TranslationJobsTest {
    /**
     * Controllers in start order, Home first, so leave() can destroy the newest screen first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * played counts bytes written to any AudioTrack; heard counts microphone samples, and speak()
     * sets it back to 0 before each press.
     */
    private final AtomicInteger played = new AtomicInteger(), heard = new AtomicInteger();
    /**
     * The bound device, whose received and translations lists show what the app sent to the
     * earphone.
     */
    private EarphoneDevice earphone;
    private MainActivity home;

    /** Signed in, an earphone bound and connected, Home shown and the language lists in Room. */
    @Before
    public void connectedOnHome() {
        Earphone.signIn();
        earphone = Earphone.ble("11:22:33:44:55:10", "AirMax Pro", false).bind().device;
        ActivityController<MainActivity> main = Earphone.home();
        screens.add(main);
        home = main.get();
        // Starts a test only once the earphone has received a frame and Room holds the
        // voice-language list that the screens read.
        Earphone.await(() -> !earphone.received.isEmpty()
                && !BaseDatabase.getInstance(home).languageVoiceDao().queryAllVoiceLanguage().isEmpty());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: each press hears 1.024 s of a 220 Hz voice (the stand-in hears Chinese), then quiet, at about four times real time.
        Earphone.microphone(heard, i -> i < 16384 ? 220 : 0);
    }

    @After
    public void leave() {
        // Reverse order destroys each screen before the screen that started it, with Home last.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    /** Opens the grid item as a user does and returns the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int position, Class<T> type) {
        // Clicks the item at position in Home's grid and polls for the intent Home starts. It
        // fails at once if that intent names a different class.
        RecyclerView grid = home.findViewById(R.id.rv_common_function);
        Earphone.row(grid, position).performClick();
        // A one-element array, so the polling lambda can store the intent it finds in a captured
        // local.
        Intent[] next = {null};
        Earphone.await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next[0]).setup();
        screens.add(c);
        T screen = c.get();
        // Returns only after tv_connection_status shows the connected string, so every test speaks
        // or translates over a session that is already up.
        String connected = screen.getString(R.string.app_ai_websocket_connected);
        Earphone.await(() -> connected.equals(text(screen, R.id.tv_connection_status)));
        return screen;
    }

    /**
     * Two overloads read a TextView's text by id, one from a whole screen and one from a list row.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Holds the record button while the microphone hears the voice and 0.6 s of quiet. */
    private void speak(Activity screen) {
        View button = screen.findViewById(R.id.record_long);
        // Resets heard so that each press waits from zero. The button is released only after 16384
        // + 10240 = 26624 samples, which is the whole voice plus 10240 samples of quiet.
        heard.set(0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Earphone.await(() -> heard.get() >= 16384 + 10240);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void textTranslation() {
        // Grid position 0 is text translation, which starts from 中文 on the left and English on the
        // right.
        TranslationTextActivity screen = open(0, TranslationTextActivity.class);
        assertEquals("中文", text(screen, R.id.tv_left));
        assertEquals("English", text(screen, R.id.tv_right));
        ((TextView) screen.findViewById(R.id.et_content)).setText("你好");
        screen.findViewById(R.id.btn_translation).performClick();
        // The app must first pass "Hello" to the earphone. After that the screen, and a server
        // task whose text is "你好", with toLang "en" and state "finished", must agree.
        Earphone.await(() -> earphone.translations.contains("Hello"));
        assertEquals("Hello", text(screen, R.id.tv_content));
        Map<String, Object> task = StandIn.<Map<String, Object>>table("tasks").values().stream()
                .filter(t -> "你好".equals(t.get("text"))).findFirst().orElseThrow();
        assertEquals("en", task.get("toLang"));
        assertEquals("finished", task.get("state"));

        // The copy button puts the result on the clipboard as its first item.
        screen.findViewById(R.id.iv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The speak button must play some audio, and its alpha must come back to 1 once playback
        // is over.
        screen.findViewById(R.id.iv_speak).performClick();
        Earphone.await(() -> played.get() > 0 && screen.findViewById(R.id.iv_speak).getAlpha() == 1f);
        screen.findViewById(R.id.tv_clear).performClick();
        // The two texts are joined so that a single comparison proves both fields are empty.
        assertEquals("", text(screen, R.id.et_content) + text(screen, R.id.tv_content));
    }

    @Test
    public void voiceTranslation() {
        // Grid position 1 is voice translation. One press gives recognized Chinese in tv_content
        // and its English translation, prefixed "[en] ", in tv_content_translation.
        TranslationVoiceActivity screen = open(1, TranslationVoiceActivity.class);
        speak(screen);
        String said = "语音 1.0 秒，220 赫兹。";
        Earphone.await(() -> earphone.translations.contains("[en] " + said));
        assertEquals(said, text(screen, R.id.tv_content));
        assertEquals("[en] " + said, text(screen, R.id.tv_content_translation));
        screen.findViewById(R.id.iv_speak).performClick();
        Earphone.await(() -> played.get() > 0 && screen.findViewById(R.id.iv_speak).getAlpha() == 1f);
    }

    @Test
    public void conversation() {
        // Grid position 2 is face-to-face conversation. Each press waits until the earphone holds
        // one more translation, so the two utterances are processed one after the other and
        // produce exactly two list rows.
        TranslationConversationActivity screen = open(2, TranslationConversationActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_translation_conversation_list);
        speak(screen);
        Earphone.await(() -> earphone.translations.size() == 1);
        speak(screen);
        Earphone.await(() -> earphone.translations.size() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = Earphone.row(list, 0);
        assertEquals("语音 1.0 秒，220 赫兹。", text(first, R.id.tv_content));
        assertEquals("[en] 语音 1.0 秒，220 赫兹。", text(first, R.id.tv_result));
        // The first row's player button must lead to audio being written to an AudioTrack.
        first.findViewById(R.id.iv_player).performClick();
        Earphone.await(() -> played.get() > 0);
    }
}
