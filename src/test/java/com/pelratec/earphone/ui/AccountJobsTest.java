/*
 * Robolectric tests of the account screens: signing in by email, phone or as a visitor,
 * registering with a sent code, and resetting the password. They run against the StandIn server
 * tables. Singletons are reset before each test, and isChina and the Rx scheduler hooks are
 * restored after, so no state leaks between tests. The helpers either expect a local refusal, with
 * a toast and no new screen, or wait for the server's reply by a toast or a started activity.
 * signIn also checks that the saved token maps to the local user in the StandIn "tokens" table.
 */
package com.pelratec.earphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.activity.OAForgetActivity;
import com.pelratec.earphone.ui.activity.OALoginActivity;
import com.pelratec.earphone.ui.activity.OARegisterActivity;
import com.pelratec.earphone.utils.SPUtil;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Signing in (email, phone, visitor), registering and resetting the password against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        // Clears the SPUtil and BaseDatabase singletons so preferences and stored users from
        // another test don't carry over.
        Singletons.reset(SPUtil.class, BaseDatabase.class);
        StandIn.point();
    }

    @After
    public void tearDown() {
        // One test switches to the China phone login, and another test in the same process must
        // not see it.
        AppApplication.isChina = false;
        // Undoes the IO scheduler override set in the password reset test.
        RxJavaPlugins.reset();
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Checks that a click is rejected by the screen itself: the latest toast is the given message
     * and nothing was started. peek leaves any intent unconsumed.
     */
    private static void refused(Activity a, int button, int message) {
        click(a, button);
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    private static void toasted(String text) {
        StandIn.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent started(Activity a, Class<?> next) {
        // Peeks while waiting and only then consumes the intent with getNextStartedActivity, so it
        // is taken exactly once.
        StandIn.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void signIn(String account, String password) {
        OALoginActivity a = start(OALoginActivity.class);
        type(a, R.id.et_account, account);
        type(a, R.id.et_psd, password);
        // Ticks the agreement box; without it login is refused with the regulations toast.
        click(a, R.id.iv_check);
        click(a, R.id.btn_login);
        started(a, MainActivity.class);
        assertTrue(a.isFinishing());
        String token = SPUtil.getInstance(a).getString("token");
        String userId = CommonRepository.mOARepository.getLocalUser().getAccountId();
        // The token saved locally must be the key under which the StandIn "tokens" table stores
        // the signed-in user's account id.
        assertEquals(userId, StandIn.table("tokens").get(token));
        assertTrue(SPUtil.getInstance(a).getBoolean("is_login"));
    }

    private static String sentCode(Activity a, String account) {
        type(a, R.id.et_account, account);
        click(a, R.id.btn_code);
        // The code only appears in the StandIn "codes" table after the request arrives, so the
        // test waits on that table instead of the UI.
        StandIn.await(() -> StandIn.table("codes").get(account) != null);
        shadowOf(Looper.getMainLooper()).idle(); // its reply
        return (String) StandIn.table("codes").get(account);
    }

    @Test
    public void signInWithEmailOrPhoneOrAsVisitor() {
        OALoginActivity a = start(OALoginActivity.class);
        // The checks run in order: empty account, then a malformed email, then an empty password,
        // then the unticked agreement. Each test input fixes only the previous reason.
        refused(a, R.id.btn_login, R.string.app_login_register_account_empty);
        type(a, R.id.et_account, "demo@example");
        refused(a, R.id.btn_login, R.string.app_login_register_account_input_email);
        type(a, R.id.et_account, "demo@example.com");
        refused(a, R.id.btn_login, R.string.app_login_register_psd_empty);
        type(a, R.id.et_psd, "654321");
        refused(a, R.id.btn_login, R.string.app_register_regulations_agree);
        click(a, R.id.iv_check);
        click(a, R.id.btn_login);
        // "654321" passes every local check, so this refusal comes from the server.
        toasted("Wrong account or password");
        assertNull(shadowOf(a).peekNextStartedActivity());

        signIn("demo@example.com", "123456");
        assertEquals("demo@example.com", CommonRepository.mOARepository.getLocalUser().getEmail());

        AppApplication.isChina = true; // the phone tab, shown in China only, is the default there
        signIn("13800138000", "123456");
        assertEquals("13800138000", CommonRepository.mOARepository.getLocalUser().getPhone());

        OALoginActivity visitor = start(OALoginActivity.class);
        click(visitor, R.id.btn_visitor);
        Intent main = started(visitor, MainActivity.class);
        // A visitor reaches Home without is_login being set.
        assertFalse(SPUtil.getInstance(visitor).getBoolean("is_login"));
        Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @Test
    public void registerWithSentCodeThenResetPassword() {
        // A fresh address each run, so registering never meets an account that already exists.
        String account = "user" + System.nanoTime() + "@example.com";
        OARegisterActivity r = start(OARegisterActivity.class);
        String code = sentCode(r, account);
        // Picks a code sure to differ from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        type(r, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        type(r, R.id.et_psd, "abc123");
        type(r, R.id.et_psd_again, "abc123");
        click(r, R.id.iv_check);
        click(r, R.id.btn_register);
        toasted("Wrong verification code");
        type(r, R.id.et_code, code);
        click(r, R.id.btn_register);
        started(r, MainActivity.class);
        assertEquals(account, CommonRepository.mOARepository.getLocalUser().getEmail());

        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline()); // replies come in order, on idle
        OAForgetActivity f = start(OAForgetActivity.class);
        code = sentCode(f, account);
        type(f, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        type(f, R.id.et_psd, "new456");
        type(f, R.id.et_psd_again, "new456");
        click(f, R.id.btn_find);
        toasted("Wrong verification code");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // "Get code" is enabled again
        type(f, R.id.et_code, sentCode(f, account));
        assertFalse(f.isFinishing()); // the new code's reply left the screen open
        click(f, R.id.btn_find);
        // The screen finishing is the sign that the reset succeeded.
        StandIn.await(f::isFinishing);
        // Signing in with the new password confirms the server took the reset.
        signIn(account, "new456");
    }
}
