/*
 * Drives the app's device screens under Robolectric from Home, through taps alone, and checks each
 * result on screen and on the earphone's state or the server's devices table. Each test signs in
 * and sets up an earphone through the Earphone helper, then opens Home with home(). From there,
 * next() takes the intent the current activity started and builds that activity. open() does the
 * same for a Home row and then lets the main looper run 600 ms, so the screen's first queries
 * settle. Dialogs are found by their title through dialog(), text() flattens a view tree into one
 * string for comparing labels, and leaveHome tears down the Home controller kept in main after
 * each test.
 */
package com.pelratec.earphone.device;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.ui.activity.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A classic earphone with activation, the device settings, and EQ, ANC, audio mode, keys and find. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
    /**
     * CLASSIC is always set up as a classic Bluetooth earphone; AIRMAX and T13 are set up as BLE
     * earphones.
     */
    private static final String AIRMAX = "11:22:33:44:55:11", T13 = "11:22:33:44:55:12", CLASSIC = "11:22:33:44:55:13";
    /**
     * Set by home() and left null when a test never opens Home, which leaveHome checks before
     * tearing it down.
     */
    private ActivityController<MainActivity> main;

    @After
    public void leaveHome() {
        // Runs the lifecycle down to destroy, so no Home activity from this test is still alive
        // when the next one starts.
        if (main != null) main.pause().stop().destroy();
    }

    /** Home with the bound BLE earphone connected (its battery shown). */
    private MainActivity home(boolean connected) {
        main = Earphone.home();
        MainActivity home = main.get();
        // When connected is true, the left battery ring reaching 80 is taken as the sign that the
        // bound earphone's link is up and its battery has been read; later steps depend on that
        // connection.
        if (connected) Earphone.await(() -> ((com.pelratec.earphone.views.CircleProgressView) home.findViewById(R.id.battery_l)).getProgress() == 80);
        return home;
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Clicks can start the screen only after asynchronous work, so this waits for the start
        // request; peek leaves the intent queued for the get below.
        Earphone.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the tap opened a different screen than the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the screen handed back is live and
        // has its views.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps a Home row and opens the screen it starts; settles the screen's first queries. */
    private static <T extends Activity> T open(MainActivity home, int row, Class<T> type) {
        home.findViewById(row).performClick();
        T screen = next(home, type).get();
        settle();
        return screen;
    }

    private static void settle() {
        // Advances the paused main looper's clock by 600 ms and runs each task due in that window,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** All the text a view shows (a SettingBar's left and right text, a row's labels). */
    private static String text(View view) {
        // A TextView, including subclasses such as EditText and Button, contributes its text
        // alone.
        if (view instanceof TextView t) return t.getText().toString();
        StringBuilder all = new StringBuilder();
        // Children are visited depth first and each is followed by '|'. For example, a bar with
        // TextViews 'Name' and 'Buds' gives 'Name|Buds|', which is why callers use contains on
        // composite views. Any other view, and null, gives an empty string.
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) all.append(text(g.getChildAt(i))).append('|');
        return all.toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static Dialog dialog(String title) {
        // The latest dialog can still be an older one until the new dialog appears, so the title
        // must match too. A dialog without tv_title reads as an empty title and never matches a
        // non-empty one.
        Earphone.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_title))));
        return ShadowDialog.getLatestDialog();
    }

    private static void input(String title, String value) {
        Dialog d = dialog(title);
        ((EditText) d.findViewById(R.id.et_content)).setText(value);
        // The value is typed before sure is pressed, so the confirm handler reads the new text.
        d.findViewById(R.id.btn_sure).performClick();
    }

    private static Map<String, Object> serverDevice(String user) {
        // Returns the first row in StandIn's devices table whose userId is this user, or null when
        // the user has none. Tests use the null to show that a bind did not happen or that an
        // unbind did.
        return StandIn.<Map<String, Object>>table("devices").values().stream()
                .filter(d -> user.equals(d.get("userId"))).findFirst().orElse(null);
    }

    @Test
    @Config(shadows = Earphone.ProfileProxies.class)
    public void classicEarphoneIsBoundWithItsActivationCode() {
        String user = Earphone.signIn();
        Earphone buds = Earphone.classic(CLASSIC, "Buds Classic");
        MainActivity home = home(false);
        home.findViewById(R.id.btn_home_device_add).performClick();
        // Row 2 of the model dialog is the entry that leads to DeviceBTActivity, which next()
        // asserts.
        Earphone.row(ShadowDialog.getLatestDialog().findViewById(R.id.rv_model), 2).findViewById(R.id.btn_next).performClick();
        DeviceBTActivity bt = next(home, DeviceBTActivity.class).get();
        // The classic device is waited for by its shown name before its address is read.
        Earphone.await(() -> "Buds Classic".equals(text(bt, R.id.tv_device_name)));
        assertEquals(CLASSIC, text(bt, R.id.tv_device_mac));
        bt.findViewById(R.id.tv_device_connect).performClick();
        DeviceBTActivateActivity activate = next(bt, DeviceBTActivateActivity.class).get();
        assertEquals(CLASSIC, text(activate, R.id.tv_bt_mac));

        ((EditText) activate.findViewById(R.id.et_activate)).setText("PT00-0000-0000");
        activate.findViewById(R.id.btn_activate).performClick();
        // A made-up code must be refused: the toast appears and no device row exists for the user.
        Earphone.await(() -> "Invalid activation code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(serverDevice(user));

        // Granted before the tap, because the test expects the tap to start DeviceBTScanActivity
        // for a result straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activate.findViewById(R.id.iv_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activate).getNextStartedActivityForResult();
        assertEquals(DeviceBTScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        String code = buds.licence();
        // Returns what a scanner would, with the licence in zxing's Intents.Scan.RESULT extra; the
        // screen must copy it into et_activate.
        shadowOf(activate).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        assertEquals(code, text(activate, R.id.et_activate));
        activate.findViewById(R.id.btn_activate).performClick();
        // A successful activation finishes the activate screen.
        Earphone.await(activate::isFinishing);

        Map<String, Object> bound = serverDevice(user);
        assertEquals(CLASSIC, bound.get("mac"));
        assertEquals("bt", bound.get("linkType"));
        assertEquals("Buds Classic", bound.get("name"));
        // The licences table now maps the used code to the address it bound.
        assertEquals(CLASSIC, StandIn.table("licences").get(code));
        // The local database row for this address carries the id the server gave the device.
        assertEquals(bound.get("id"), BaseDatabase.getInstance(home).deviceDao().queryDeviceByMac(CLASSIC).getId());
        // Activation also closes the earlier Bluetooth screen.
        assertTrue(bt.isFinishing());
        Intent back = shadowOf(activate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Robolectric only records started intents, so the MainActivity intent is handed to the
        // existing Home by hand; Home then shows the new device.
        main.newIntent(back);
        Earphone.await(() -> "Buds Classic".equals(text(home, R.id.tv_title)));
    }

    @Test
    public void settingsRenameResetUnbindWithPairingHelpAndHistory() {
        String user = Earphone.signIn();
        // The earphone is bound and connected up front, so the add flow here only visits the scan
        // screen's links.
        Earphone e = Earphone.ble(AIRMAX, "AirMax Pro", false).bind();
        MainActivity home = home(true);

        home.findViewById(R.id.iv_add).performClick();
        Earphone.row(ShadowDialog.getLatestDialog().findViewById(R.id.rv_model), 0).findViewById(R.id.btn_next).performClick();
        ActivityController<DeviceBLEActivity> scan = next(home, DeviceBLEActivity.class);
        DeviceBLEActivity ble = scan.get();
        // The title bar's third child is taken as the history link; the assertion on its text
        // guards that index.
        View history = ((ViewGroup) ble.findViewById(R.id.title_bar)).getChildAt(2);
        assertEquals(ble.getString(R.string.app_home_device_history), text(history));
        history.performClick();
        RecyclerView paired = next(ble, DeviceHistoryActivity.class).get().findViewById(R.id.rv_device_list);
        // History lists the bound earphone by its address.
        assertTrue(text(Earphone.row(paired, 0)).contains(AIRMAX));
        ble.findViewById(R.id.tv_issues).performClick();
        assertTrue(text(next(ble, DeviceIssueActivity.class).get(), R.id.tv_device_name).contains("Make sure Bluetooth is on"));
        // The scan screen is not tracked in main, so it is destroyed here.
        scan.pause().stop().destroy();

        DeviceSettingActivity settings = open(home, R.id.iv_setting, DeviceSettingActivity.class);
        settings.findViewById(R.id.sb_device_unbind).performClick();
        // Cancel must leave the device bound; the rename below reads the server row and would fail
        // if it were gone.
        dialog(settings.getString(R.string.app_tip)).findViewById(R.id.btn_cancel).performClick();
        settings.findViewById(R.id.sb_device_name).performClick();
        input(settings.getString(R.string.app_device_setting_device_name_modified), "Office buds");
        Earphone.await(() -> text(settings, R.id.sb_device_name).contains("Office buds"));
        assertEquals("Office buds", serverDevice(user).get("name"));

        settings.findViewById(R.id.sb_device_mac_name).performClick();
        input(settings.getString(R.string.app_device_setting_mac_name_modified), "AirMax Neo");
        // The Bluetooth name change goes both to the server's bluetoothName and to the earphone
        // itself.
        Earphone.await(() -> "AirMax Neo".equals(serverDevice(user).get("bluetoothName")));
        assertEquals("AirMax Neo", e.device.name);
        Earphone.await(() -> text(settings, R.id.sb_device_mac_name).contains("AirMax Neo"));

        // A non-default EQ gives reset something to undo. Reset brings eq back to 0 and the name
        // back to AirMax Pro, dropping the AirMax Neo change.
        e.device.eq = 4;
        settings.findViewById(R.id.sb_device_reset).performClick();
        dialog(settings.getString(R.string.app_tip)).findViewById(R.id.btn_sure).performClick();
        Earphone.await(() -> e.device.eq == 0);
        assertEquals("AirMax Pro", e.device.name);

        settings.findViewById(R.id.sb_device_unbind).performClick();
        dialog(settings.getString(R.string.app_tip)).findViewById(R.id.btn_sure).performClick();
        // A confirmed unbind closes settings, removes the server row and brings back Home's add
        // button.
        Earphone.await(settings::isFinishing);
        assertNull(serverDevice(user));
        Earphone.await(() -> home.findViewById(R.id.btn_home_device_add).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eqAncAudioModeAndKeysReachTheEarphoneAndReadBack() {
        Earphone.signIn();
        Earphone e = Earphone.ble(AIRMAX, "AirMax Pro", false).bind();
        MainActivity home = home(true);

        RecyclerView presets = open(home, R.id.sb_device_eq, DeviceEQActivity.class).findViewById(R.id.rv_eq_list);
        assertTrue(eqOn(presets, 0));
        ((CompoundButton) Earphone.row(presets, 3).findViewById(R.id.switch_eq)).performClick();
        // Both must hold: the earphone holds preset 3, and the list has moved its checked switch
        // to row 3.
        Earphone.await(() -> e.device.eq == 3 && eqOn(presets, 3));
        RecyclerView reread = open(home, R.id.sb_device_eq, DeviceEQActivity.class).findViewById(R.id.rv_eq_list);
        assertTrue(eqOn(reread, 3) && !eqOn(reread, 0));
        assertEquals("Jazz", text(Earphone.row(reread, 3).findViewById(R.id.tv_eq_name)));

        DeviceANCModelActivity anc = open(home, R.id.sb_find_anc, DeviceANCModelActivity.class);
        // ANC opens with the off switch checked. Turning on reduction sets anc to 1 and unchecks
        // off, so the switches act as one choice.
        assertTrue(((CompoundButton) anc.findViewById(R.id.switch_close)).isChecked());
        anc.findViewById(R.id.switch_reduction).performClick();
        Earphone.await(() -> e.device.anc == 1);
        assertFalse(((CompoundButton) anc.findViewById(R.id.switch_close)).isChecked());
        anc = open(home, R.id.sb_find_anc, DeviceANCModelActivity.class);
        assertTrue(((CompoundButton) anc.findViewById(R.id.switch_reduction)).isChecked());

        DeviceAudioModeActivity audio = open(home, R.id.sb_audio_mode, DeviceAudioModeActivity.class);
        // The audio mode starts at Music. Choosing game in the dialog and confirming sets
        // audioMode to 1 and relabels the row.
        assertTrue(text(audio, R.id.sb_audio_mode_current).contains("Music"));
        audio.findViewById(R.id.sb_audio_mode_current).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        modes.findViewById(R.id.rb_audio_mode_game).performClick();
        modes.findViewById(R.id.btn_audio_mode_confirm).performClick();
        Earphone.await(() -> e.device.audioMode == 1 && text(audio, R.id.sb_audio_mode_current).contains("Game"));
        assertTrue(text(open(home, R.id.sb_audio_mode, DeviceAudioModeActivity.class), R.id.sb_audio_mode_current).contains("Game"));

        DeviceKeyActivity keys = open(home, R.id.sb_device_button, DeviceKeyActivity.class);
        // The key screen opens on its default tab and gesture, whose value is Play/Pause.
        assertEquals("Play/Pause", currentKey(keys));
        rightLongPress(keys);
        assertEquals(keys.getString(R.string.app_button_home_anc), currentKey(keys));
        // Value row 4 is picked and confirmed in the tip dialog. The earphone's keys slot 7
        // becomes 5, and the list then shows volume up.
        Earphone.row(keys.findViewById(R.id.rv_list_value), 4).performClick();
        dialog(keys.getString(R.string.app_tip)).findViewById(R.id.btn_sure).performClick();
        Earphone.await(() -> e.device.keys[7] == 5);
        // Extra looper time so the list refresh after the write has run before it is read.
        settle();
        assertEquals(keys.getString(R.string.app_button_home_volume_up), currentKey(keys));
        keys = open(home, R.id.sb_device_button, DeviceKeyActivity.class);
        rightLongPress(keys);
        assertEquals(keys.getString(R.string.app_button_home_volume_up), currentKey(keys));
        // Slot 0 keeps its 7, so only the chosen gesture's slot was written.
        assertEquals(7, e.device.keys[0]);
    }

    private static boolean eqOn(RecyclerView presets, int row) {
        return ((CompoundButton) Earphone.row(presets, row).findViewById(R.id.switch_eq)).isChecked();
    }

    private static void rightLongPress(DeviceKeyActivity keys) {
        // Tab row 1, then gesture row 3: the combination whose value the test sees written to
        // keys[7].
        Earphone.row(keys.findViewById(R.id.rv_tab), 1).performClick();
        Earphone.row(keys.findViewById(R.id.rv_list_key), 3).performClick();
    }

    private static String currentKey(DeviceKeyActivity keys) {
        // The gesture's current value is the first row of rv_list_key_value, read from its
        // tv_title.
        return text(Earphone.row(keys.findViewById(R.id.rv_list_key_value), 0).findViewById(R.id.tv_title));
    }

    @Test
    public void findMyEarphoneRingsEachPartUntilStopped() {
        Earphone.signIn();
        // Bound with true as the third argument; its find dialog lists three parts, the third
        // being the charging case.
        Earphone t13 = Earphone.ble(T13, "T13 Lite", true).bind();
        MainActivity home = home(true);
        home.findViewById(R.id.sb_device_find).performClick();
        Dialog find = ShadowDialog.getLatestDialog();
        RecyclerView parts = find.findViewById(R.id.rv_find_list);
        assertEquals(3, parts.getAdapter().getItemCount());
        assertTrue(text(Earphone.row(parts, 2)).contains("Charging case"));

        Earphone.row(parts, 0).performClick();
        Earphone.await(() -> t13.device.ringingLeft);
        // A loading spinner marks the row that is ringing.
        assertEquals(View.VISIBLE, Earphone.row(parts, 0).findViewById(R.id.pb_loading).getVisibility());
        Earphone.row(parts, 2).performClick();
        Earphone.await(() -> t13.device.ringingCase);
        // Eleven seconds of looper time, with no tap, stop both the left earbud and the case, so
        // each ring times out within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(t13.device.ringingLeft || t13.device.ringingCase);

        Earphone.row(parts, 1).performClick();
        Earphone.await(() -> t13.device.ringingRight);
        // Dismissing the dialog stops the part still ringing.
        find.dismiss();
        Earphone.await(() -> !t13.device.ringingRight);
    }
}
