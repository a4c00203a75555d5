/*
 * Drives Home's function grid through Robolectric to check the AI chat screen on two models and
 * the AI image screen, end to end. Each test opens a grid item, waits until the screen reports its
 * socket connected, then acts by clicking, typing and touching views and waits on visible state.
 * Results are checked on three sides: the list rows shown, the finished rows in StandIn's "tasks"
 * and "speech" tables, and side effects such as the clipboard, AudioTrack output, toasts and
 * MediaStore writes. Every activity started is kept in one list so teardown can close them all.
 */
package com.pelratec.earphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.ui.activity.AIActivity;
import com.pelratec.earphone.ui.activity.AIImagePreviewActivity;
import com.pelratec.earphone.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** AI chat (both models) and AI image from Home's grid, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIJobsTest {
    /**
     * Every controller built here, in the order opened, so leave can tear each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * played sums the bytes handed to any AudioTrack, which shows that an answer was spoken aloud;
     * heard is passed to Earphone.microphone, and the voice step resets it and then waits for it
     * to grow.
     */
    private final AtomicInteger played = new AtomicInteger(), heard = new AtomicInteger();
    private MainActivity home;

    /** Signed in, an earphone bound and connected, Home shown; the microphone hears 1 s of 440 Hz, then quiet. */
    @Before
    public void connectedOnHome() {
        Earphone.signIn();
        List<byte[]> received = Earphone.ble("11:22:33:44:55:40", "AirMax Pro", false).bind().device.received;
        ActivityController<MainActivity> main = Earphone.home();
        screens.add(main);
        home = main.get();
        // Home is not ready until the bound device has received at least one write, so setup
        // blocks here first.
        Earphone.await(() -> !received.isEmpty());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES);
        Earphone.microphone(heard, i -> i < 16384 ? 440 : 0);
    }

    @After
    public void leave() {
        // Closes the activities in reverse order, so a screen opened from another is destroyed
        // before the screen it came from.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] next = {null};
        // getNextStartedActivity hands each intent out once, so the lambda stores the first
        // non-null result in a one-slot array; a local variable assigned inside a lambda must be
        // effectively final.
        Earphone.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next[0]).setup();
        screens.add(c);
        return c.get();
    }

    /** Opens Home's grid item as a user does and waits for the AI screen's socket. */
    private AIActivity open(int position) {
        Earphone.row(home.findViewById(R.id.rv_common_function), position).performClick();
        AIActivity screen = next(home, AIActivity.class);
        String connected = screen.getString(R.string.app_ai_websocket_connected);
        Earphone.await(() -> connected.equals(text(screen.findViewById(R.id.tv_connection_status))));
        return screen;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.rv_ai_list);
    }

    /** Types the question and sends it; returns the answer's row once its actions show. */
    private static View ask(AIActivity screen, String question, int answerRow) {
        ((TextView) screen.findViewById(R.id.et_content)).setText(question);
        screen.findViewById(R.id.btn_send).performClick();
        return answered(screen, answerRow);
    }

    private static View answered(AIActivity screen, int row) {
        // The item count is checked first so Earphone.row is never asked for a row that does not
        // exist yet; the copy icon showing marks the answer as complete.
        Earphone.await(() -> list(screen).getAdapter().getItemCount() > row && Earphone.row(list(screen), row)
                .findViewById(R.id.iv_ai_copy).getVisibility() == View.VISIBLE);
        return Earphone.row(list(screen), row);
    }

    private static long tasks(String model, String text) {
        // Counts only tasks whose state is "finished" and whose model and text both match, so a
        // pending task or one for the other model adds nothing.
        return StandIn.<Map<String, Object>>table("tasks").values().stream().filter(t -> model.equals(t.get("model"))
                && text.equals(t.get("text")) && "finished".equals(t.get("state"))).count();
    }

    @Test
    public void chatAnswersTextAndVoiceQuestions() {
        AIActivity screen = open(4);
        View answer = ask(screen, "What is Bluetooth LE?", 1);
        assertEquals("What is Bluetooth LE?", text(Earphone.row(list(screen), 0).findViewById(R.id.tv_content_right)));
        String shown = text(answer.findViewById(R.id.tv_content_left_markdown));
        // The row shows rendered markdown, so no "**" may remain. The clipboard check below
        // expects the raw "**Qwen-Plus**" text.
        assertTrue(shown, shown.startsWith("Qwen-Plus heard you:") && shown.contains("What is Bluetooth LE?")
                && shown.contains("Words: 4") && !shown.contains("**"));
        assertEquals(1, tasks("qwen-plus", "What is Bluetooth LE?"));

        answer.findViewById(R.id.iv_ai_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("**Qwen-Plus** heard you:"));
        View player = answer.findViewById(R.id.iv_ai_player);
        player.performClick();
        // Speaking counts as done only when audio bytes have played, the player icon's alpha is
        // back to 1, and a speech row contains the question.
        Earphone.await(() -> played.get() > 0 && player.getAlpha() == 1f && StandIn.table("speech").values().stream()
                .anyMatch(s -> String.valueOf(((Map<?, ?>) s).get("content")).contains("What is Bluetooth LE?")));

        answer.findViewById(R.id.iv_ai_refresh).performClick();
        Earphone.await(() -> tasks("qwen-plus", "What is Bluetooth LE?") == 2);
        // Regenerating runs a second finished task, yet the answer stays in row 1 and the list
        // keeps two rows.
        answered(screen, 1);
        assertEquals(2, list(screen).getAdapter().getItemCount());

        Earphone.await(() -> screen.findViewById(R.id.iv_voice).isEnabled()); // the answer has finished typing
        screen.findViewById(R.id.iv_voice).performClick();
        View button = screen.findViewById(R.id.record_long);
        // Reset so the wait below counts only what is heard during this press.
        heard.set(0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The tone lasts for the first 16384 counted samples, so holding until 16384 + 10240
        // records the whole tone plus a stretch of quiet before the release.
        Earphone.await(() -> heard.get() >= 16384 + 10240);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The spoken question is row 2, so its answer lands in row 3.
        View spoken = answered(screen, 3);
        assertEquals("Speech 1.0 s at 440 Hz.", text(Earphone.row(list(screen), 2).findViewById(R.id.tv_content_right)));
        assertTrue(text(spoken.findViewById(R.id.tv_content_left_markdown)).contains("Speech 1.0 s at 440 Hz."));
    }

    @Test
    public void secondModelAnswers() {
        AIActivity screen = open(5);
        View answer = ask(screen, "Tell me about ANC", 1);
        assertTrue(text(answer.findViewById(R.id.tv_content_left_markdown)).startsWith("DeepSeek-V3.1 heard you:"));
        assertEquals(1, tasks("deepseek-v3.1", "Tell me about ANC"));
    }

    /** The centre colour of a picture (the stand-in's images are one colour). */
    private static int centre(Bitmap b) {
        // Dropping the alpha byte leaves a colour from 0 to 0xffffff. That range can never equal
        // -1, so callers that wait for a match keep waiting while no bitmap exists.
        return b == null ? -1 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }

    private static int centre(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? centre(((BitmapDrawable) v.getDrawable()).getBitmap()) : -1;
    }

    /** Colours within JPEG's error of each other. */
    private static boolean near(int a, int b) {
        // Compares blue, green and red one byte at a time; for example 0x102030 and 0x152030 pass
        // (red off by 5), but 0x102030 and 0x182030 fail (off by 8).
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 6) return false;
        }
        return true;
    }

    @Test
    public void imageShownPreviewedAndSaved() {
        String prompt = "A red earphone case";
        // The picture generated for this prompt is expected to be filled with the low 24 bits of
        // the prompt's hash code.
        int colour = prompt.hashCode() & 0xffffff;
        List<ByteArrayOutputStream> gallery = new ArrayList<>();
        for (int id = 1; id <= 2; id++) { // what MediaStore rows get written (the shadow numbers them per resolver)
            // Two saves are expected, one from the row's download icon and one from a long press
            // in the preview. Each supplied stream is added to gallery as it is opened, so
            // gallery's size counts the writes.
            shadowOf(home.getContentResolver()).registerOutputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), () -> {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        gallery.add(out);
                        return out;
                    });
        }
        AIActivity screen = open(6);
        ((TextView) screen.findViewById(R.id.et_content)).setText(prompt);
        screen.findViewById(R.id.btn_send).performClick();
        // The download icon showing on row 1 marks the image as delivered.
        Earphone.await(() -> list(screen).getAdapter().getItemCount() == 2 && Earphone.row(list(screen), 1)
                .findViewById(R.id.iv_download).getVisibility() == View.VISIBLE);
        assertEquals(1, tasks("qwen-image", prompt));
        View image = Earphone.row(list(screen), 1);
        assertEquals(colour, centre((ImageView) image.findViewById(R.id.iv_image)));

        String saved = screen.getString(R.string.app_gallery_gallery_save);
        image.findViewById(R.id.iv_download).performClick();
        Earphone.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // The old toast is cleared so that the second wait can only pass on a new save toast from
        // the preview.
        ShadowToast.reset();
        image.performClick();
        AIImagePreviewActivity preview = next(screen, AIImagePreviewActivity.class);
        ImageView shown = preview.findViewById(R.id.iv_preview);
        // centre gives -1 until the preview's drawable holds a bitmap.
        Earphone.await(() -> centre(shown) == colour);
        shown.performLongClick();
        Earphone.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, gallery.size());
        for (ByteArrayOutputStream jpeg : gallery) {
            byte[] b = jpeg.toByteArray();
            // The saves are JPEG, which is lossy, so each decoded centre is compared with near and
            // not for equality.
            assertTrue(near(colour, centre(BitmapFactory.decodeByteArray(b, 0, b.length))));
        }
        // Index 1 is the second insert, the one made from the preview.
        assertEquals("image/jpeg", shadowOf(preview.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.Images.Media.MIME_TYPE));
    }
}
