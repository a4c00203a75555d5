/*
 * Launches the app under Robolectric from a chosen activity and follows its navigation, idling the
 * main looper between screens. After the last screen it prints the visible text and saves the
 * screen as a PNG under target, then does the same for the latest dialog if one is still showing.
 * StandInServer is started once before the test, so the network calls these screens make get
 * replies.
 */
package com.pelratec.earphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelratec.earphone.ui.activity.SplashActivity;
import com.pelratec.standin.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (README: "Start the app"); not part of the test suite.
 * -Dactivity=<class> starts at another activity; -Dwait=<seconds> is how long the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the server stand-in (stubs/com/pelratec/standin/server), where the build points the app. */
    @BeforeClass
    public static void standIn() {
        StandInServer.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(
                System.getProperty("activity", SplashActivity.class.getName()));
        Activity activity = Robolectric.buildActivity(start).setup().get();
        long wait = Long.parseLong(System.getProperty("wait", "3"));
        // Five hops at most, so screens that keep starting new ones still come to an end; each hop
        // idles for the wait seconds (3 by default), then builds the next started activity from
        // its Intent so that its extras carry over.
        for (int hop = 0; hop < 5; hop++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(wait));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            System.out.println("-> " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity((Class<? extends Activity>)
                    Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printText(root);
        save(root, "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printText(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/screen-dialog.png");
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView; a view that is not shown
     * cuts off its whole subtree.
     */
    private static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(View view, String path) throws Exception {
        // A view that was never laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
