/*
 * Tests the first screen's consent dialog. Agreeing stores is_agree through SPUtil and, after a
 * delay, opens OALoginActivity. Refusing finishes every open activity and then exits. The SPUtil
 * singleton is reset before each test so that consent stored by one test does not carry into the
 * next.
 */
package com.pelratec.earphone.ui;

import android.app.Dialog;
import android.content.Intent;

import com.pelratec.earphone.R;
import com.pelratec.earphone.ui.activity.OALoginActivity;
import com.pelratec.earphone.ui.activity.SplashActivity;
import com.pelratec.earphone.utils.SPUtil;

import com.pelratec.earphone.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Before
    public void firstRun() {
        Singletons.reset(SPUtil.class);
    }

    private Dialog firstRunDialog(SplashActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // While the dialog is up, no other activity has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return dialog;
    }

    @Test
    public void agreeStoresConsentAndOpensLogin() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = firstRunDialog(activity);
        dialog.findViewById(R.id.btn_sure).performClick();
        assertTrue(SPUtil.getInstance(activity).getBoolean("is_agree"));
        // 1600 ms of main looper time lets the delayed start of the login screen run.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OALoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Building OALoginActivity from that Intent checks that the login screen can set up.
        Robolectric.buildActivity(OALoginActivity.class, next).setup();
    }

    @Test
    public void disagreeFinishesEveryActivity() {
        ActivityController<OALoginActivity> other = Robolectric.buildActivity(OALoginActivity.class).setup();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        firstRunDialog(activity).findViewById(R.id.btn_cancel).performClick();
        SecurityManager previous = System.getSecurityManager();
        // Installs a SecurityManager that turns System.exit into a SecurityException and allows
        // everything else; the finally block restores the previous one.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        } catch (SecurityException expected) {
            // System.exit(0) is refused here so that the test JVM lives on
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        // The OALoginActivity set up first is finishing too, so refusing closes all activities,
        // not only the splash.
        assertTrue(other.get().isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
