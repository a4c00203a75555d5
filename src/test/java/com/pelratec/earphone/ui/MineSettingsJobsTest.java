/*
 * Opens MainActivity on its Mine tab, signed in or as a visitor, and walks the settings screens
 * from it: account safety (binding an email and a phone, changing the password, logging out,
 * closing the account), language, about, contact with feedback, and the update check. Each screen
 * is reached by clicking a row and building the activity from the intent that click started,
 * through open, so every step also checks where the click leads. Server effects are read from
 * StandIn's tables and StandInServer's state, and verification codes from the "codes" table once
 * they arrive. Static app state is reset in tearDown so it does not carry into the next test.
 */
package com.pelratec.earphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.other.AppConfig;
import com.pelratec.earphone.ui.activity.BrowserActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.activity.MineAboutActivity;
import com.pelratec.earphone.ui.activity.MineAccountSafeActivity;
import com.pelratec.earphone.ui.activity.MineBindActivity;
import com.pelratec.earphone.ui.activity.MineConnectActivity;
import com.pelratec.earphone.ui.activity.MineLanguageSettingActivity;
import com.pelratec.earphone.ui.activity.MineModifiedActivity;
import com.pelratec.earphone.ui.activity.MineReportActivity;
import com.pelratec.earphone.ui.activity.OALoginActivity;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.standin.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Account safety and the Mine tab's settings, from MainActivity's Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class MineSettingsJobsTest {
    /**
     * The controller of the MainActivity in use; visitorAfterLogOutSeesNoAccount swaps it for a
     * new one, so tearDown always destroys the latest.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        // Set by bindPhoneAndEmailChangePasswordLogOut; as a static it would otherwise keep
        // showing the phone row in later tests.
        AppApplication.isChina = false;
        Singletons.reset(SPUtil.class); // AppApplication.onCreate of the next test would read this test's language
    }

    /** MainActivity as the app starts it, on its Mine tab picked in the bottom navigation. */
    private Activity mine(boolean signedIn) {
        // Without signIn the app starts with no account, which the visitor screens and the
        // language test rely on.
        if (signedIn) Earphone.signIn();
        else Earphone.appStarted();
        main = Earphone.home();
        Earphone.row(main.get().findViewById(R.id.rv_home_navigation), 2).performClick();
        return main.get();
    }

    /** Clicks a view and starts the activity it asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, int view, Class<T> type) {
        from.findViewById(view).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // once and the next open sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the clicked intent, so the screen gets the
        // extras the click put in.
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Types the account, asks for a code and types the code the stand-in sent. */
    private static void code(Activity a, String account) {
        type(a, R.id.et_account, account);
        a.findViewById(R.id.btn_code).performClick();
        // Polls until a code for this exact account appears, so the account must be typed the same
        // way the app sends it.
        StandIn.await(() -> StandIn.table("codes").get(account) != null);
        type(a, R.id.et_code, (String) StandIn.table("codes").get(account));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A SettingBar's left text. */
    private static String left(Activity a, int id) {
        // The SettingBar's first child is a group whose first child is the left text; the update
        // test reads index 1 of the same group for the right text.
        return ((TextView) ((ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static Map<String, Object> me() {
        // Looks up the server row by the local user's account id, so it follows whichever account
        // is signed in now.
        return StandIn.<Map<String, Object>>table("users").get(CommonRepository.mOARepository.getLocalUser().getAccountId());
    }

    /** Presses the sure button of the dialog on top. */
    private static void sure() {
        // Acts on the newest dialog, so it must run right after the click that opened the dialog
        // meant.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
    }

    @Test
    public void bindPhoneAndEmailChangePasswordLogOut() {
        AppApplication.isChina = true; // the phone row shows in China only
        Activity m = mine(true);
        MineAccountSafeActivity safe = open(m, R.id.sb_account_safe, MineAccountSafeActivity.class);
        // nanoTime keeps the address different on every run, so it cannot already belong to
        // another account.
        String email = "bound" + System.nanoTime() + "@example.com";
        MineBindActivity bind = open(safe, R.id.sb_bind_email, MineBindActivity.class);
        code(bind, email);
        bind.findViewById(R.id.btn_bind).performClick();
        StandIn.await(bind::isFinishing);
        assertEquals(email, me().get("email"));
        // Builds an 11-digit number: "139" plus nanoTime mod 100,000,000 padded to 8 digits, so a
        // remainder of 1234 gives 13900001234.
        String phone = String.format("139%08d", System.nanoTime() % 100_000_000);
        bind = open(safe, R.id.sb_bind_phone, MineBindActivity.class);
        code(bind, phone);
        bind.findViewById(R.id.btn_bind).performClick();
        StandIn.await(bind::isFinishing);
        // The phone is checked on the local user, so the wait covers the profile being stored
        // again after the bind.
        StandIn.await(() -> phone.equals(CommonRepository.mOARepository.getLocalUser().getPhone()));

        MineModifiedActivity modified = open(safe, R.id.sb_modified_psd, MineModifiedActivity.class);
        // The email tab must be chosen first, since the code below is asked for the email account.
        modified.findViewById(R.id.ll_tab_email).performClick();
        code(modified, email);
        type(modified, R.id.et_psd, "new789");
        type(modified, R.id.et_psd_again, "new789");
        modified.findViewById(R.id.btn_bind).performClick();
        StandIn.await(modified::isFinishing);
        // The server row holds the password exactly as typed twice above.
        assertEquals("new789", me().get("password"));

        safe.findViewById(R.id.btn_logout).performClick();
        sure();
        SPUtil sp = SPUtil.getInstance(safe);
        // Logging out clears the stored login flag and the token right away, with no wait needed
        // before these checks.
        assertFalse(sp.getBoolean("is_login"));
        assertEquals("", sp.getString("token"));
        // The Mine screen that opened account safety is finished as well, and the login screen is
        // started from the safety screen.
        assertTrue(m.isFinishing());
        assertEquals(OALoginActivity.class.getName(), shadowOf(safe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeAccount() {
        Activity m = mine(true);
        String id = CommonRepository.mOARepository.getLocalUser().getAccountId();
        MineAccountSafeActivity safe = open(m, R.id.sb_account_safe, MineAccountSafeActivity.class);
        safe.findViewById(R.id.sb_account_cancellation).performClick();
        sure();
        // Closing the account finishes in the background, so the test waits until a new screen is
        // started before reading the results.
        StandIn.await(() -> shadowOf(safe).peekNextStartedActivity() != null);
        assertEquals(OALoginActivity.class.getName(), shadowOf(safe).getNextStartedActivity().getComponent().getClassName());
        // Closing removes the server row and the local user, and clears the stored login flag.
        assertNull(StandIn.table("users").get(id));
        assertNull(CommonRepository.mOARepository.getLocalUser());
        assertFalse(SPUtil.getInstance(safe).getBoolean("is_login"));
    }

    @Test
    public void visitorAfterLogOutSeesNoAccount() {
        Activity m = mine(true);
        MineAccountSafeActivity safe = open(m, R.id.sb_account_safe, MineAccountSafeActivity.class);
        safe.findViewById(R.id.btn_logout).performClick();
        sure();
        OALoginActivity login = Robolectric.buildActivity(OALoginActivity.class, shadowOf(safe).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btn_visitor).performClick();
        // The old MainActivity is destroyed before main is replaced, since tearDown only reaches
        // the controller main holds.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Earphone.row(main.get().findViewById(R.id.rv_home_navigation), 2).performClick();
        // Without an account the Mine tab shows the user id formatted with dashes and the to-login
        // text in the nickname place.
        assertEquals(m.getString(R.string.app_mine_user_id, "------"), text(main.get(), R.id.tv_uerId));
        assertEquals(m.getString(R.string.app_mine_to_login), text(main.get(), R.id.tv_nickname));
    }

    /** Picks a row of Mine → Language; every screen is made anew, MainActivity shown on its Mine tab again. */
    private Activity pickLanguage(int row, String id) {
        MineLanguageSettingActivity language = open(main.get(), R.id.sb_language_setting, MineLanguageSettingActivity.class);
        Earphone.row(language.findViewById(R.id.rv_list), row).performClick();
        // Waits for the picked language id to reach AppApplication.appLanguage before the screens
        // are made anew.
        Earphone.await(() -> id.equals(AppApplication.appLanguage));
        // Runs the queued recreation so the Mine tab is clicked on screens laid out in the new
        // language.
        shadowOf(Looper.getMainLooper()).idle();
        Earphone.row(main.get().findViewById(R.id.rv_home_navigation), 2).performClick();
        return main.get();
    }

    @Test
    public void languageChangesTheTextsAndIsStored() {
        mine(false);
        assertEquals("语言", left(pickLanguage(1, "zh"), R.id.sb_language_setting));
        // After the zh pick the stored "language" value reads 0.
        assertEquals(0, SPUtil.getInstance(main.get()).getInt("language"));
        // The application's own configuration changes too, not only the activity's, so texts
        // loaded from the application follow the pick.
        assertEquals("zh", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("שפה", left(pickLanguage(6, "he"), R.id.sb_language_setting));
        assertEquals("Language", left(pickLanguage(0, "en"), R.id.sb_language_setting)); // follows the device
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePages() {
        Activity m = mine(false);
        MineAboutActivity about = open(m, R.id.sb_about_me, MineAboutActivity.class);
        // The version text matches the app's version name, with no prefix added.
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        int[] links = {R.id.tv_agreement, R.id.tv_policy};
        String[] pages = {"userAgreement", "privacyPolicy"};
        for (int i = 0; i < links.length; i++) {
            BrowserActivity browser = open(about, links[i], BrowserActivity.class);
            // Each page address ends with the page's name and the language code "en", the language
            // in use.
            assertEquals("http://api.vendor.example/api/setting/app/page/" + pages[i] + "/en",
                    shadowOf((WebView) browser.findViewById(R.id.wv_browser_view)).getLastLoadedUrl());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void feedbackReachesTheServer() {
        Activity m = mine(true);
        MineConnectActivity connect = open(m, R.id.sb_connect_me, MineConnectActivity.class);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Compose";
        // Registers one activity answering ACTION_SEND with text/plain, so the package manager has
        // a target for the send intent the click builds.
        shadowOf(connect.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        connect.findViewById(R.id.sll_email).performClick();
        Intent chooser = shadowOf(connect).getNextStartedActivity();
        // The click starts a chooser, and the send intent with the address list rides inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        MineReportActivity report = open(connect, R.id.sll_report, MineReportActivity.class);
        report.findViewById(R.id.btn_submit).performClick();
        // An empty report shows the tips toast and is not sent.
        assertEquals(report.getString(R.string.app_mine_report_tips), ShadowToast.getTextOfLatestToast());
        String text = "The left bud is quiet " + System.nanoTime();
        type(report, R.id.et_report, text);
        report.findViewById(R.id.btn_submit).performClick();
        // The report field is cleared only once the submission has succeeded, so its empty length
        // marks the send as done.
        StandIn.await(() -> ((TextView) report.findViewById(R.id.et_report)).length() == 0);
        String user = CommonRepository.mOARepository.getLocalUser().getAccountId();
        // A match needs both this text and this user's id, so reports from other tests cannot pass
        // the check.
        assertTrue(((List<Map<?, ?>>) StandInServer.state().get("reports")).stream()
                .anyMatch(r -> text.equals(r.get("content")) && user.equals(r.get("userId"))));
    }

    @Test
    public void contactPhoneShowsTheTipThenCalls() {
        MineConnectActivity connect = open(mine(false), R.id.sb_connect_me, MineConnectActivity.class);
        connect.findViewById(R.id.sll_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the top tip is laid out (material 1.4.0 threw here)
        assertEquals(connect.getString(R.string.permission_desc_call),
                ((TextView) connect.findViewById(R.id.tv_snack_message)).getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(connect).getLastRequestedPermission();
        // The call permission is asked only after the tip above is shown; the grant is then handed
        // back with result 0, PERMISSION_GRANTED.
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(connect.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        connect.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // getSchemeSpecificPart drops the "tel:" scheme, leaving the number to compare with the
        // string resource.
        assertEquals(connect.getString(R.string.app_mine_connect_phone_num), call.getData().getSchemeSpecificPart());
    }

    @Test
    public void updateCheckShowsTheDialog() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // progress notifications allowed
        Activity m = mine(false);
        assertEquals(1, AppConfig.getVersionCode()); // the stand-in's catalogue has version 2
        ViewGroup row = (ViewGroup) ((ViewGroup) m.findViewById(R.id.sb_app_version)).getChildAt(0);
        TextView version = (TextView) row.getChildAt(1); // the row's right text
        // The right text changes to the new-version text only once the update check has answered,
        // so the test waits for it.
        StandIn.await(() -> m.getString(R.string.app_update_has_new_version).contentEquals(version.getText()));
        m.findViewById(R.id.sb_app_version).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
        assertEquals(m.getString(R.string.app_update_dialog_title), title.getText().toString());
        // Confirming starts the download, whose progress notification is the first one posted.
        sure();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(m.getString(R.string.app_update_notification_title), // the download has started
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
