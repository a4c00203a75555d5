/*
 * Checks that data the app gathers on the phone reaches a connected earphone: message-sync
 * switches, forwarded notifications and calls, phone contacts, scanned QR codes, time and
 * language, and wallpapers and watch faces. Before each test, connectedOnHome signs in, binds a
 * BLE earphone, opens Home and waits for the earphone to receive a frame with 0x01 in its third
 * byte. Assertions read the fields EarphoneDevice records: masks, messages, contacts, qr,
 * wallpaper and received frames. next() builds whatever activity the current one started and adds
 * its controller to screens, and close() destroys them newest first. settle() runs half a second
 * of the main looper, so replies already in flight land before the next tap.
 */
package com.pelratec.earphone.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.manager.DeviceCallStateManager;
import com.pelratec.earphone.model.entity.LanguageEnum;
import com.pelratec.earphone.service.DeviceNotificationListenerService;
import com.pelratec.earphone.ui.activity.CropActivity;
import com.pelratec.earphone.ui.activity.FindWallpaperCardsActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.fragment.AIWatchFaceFragment;
import com.pelratec.earphone.ui.fragment.CustomWatchFaceFragment;
import com.pelratec.earphone.utils.DeviceMessageSyncStore;
import com.pelratec.standin.earphone.EarphoneDevice;
import com.pelratec.standin.earphone.EarphoneDevice.Contact;
import com.pelratec.standin.earphone.EarphoneDevice.Message;
import com.pelratec.standin.earphone.EarphoneDevice.Qr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Message, contact, QR, time/language and watch-face pushes to the earphone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncJobsTest {
    private static final String MAC = "11:22:33:44:55:07";
    /**
     * Every controller built, in start order; close() walks it backwards so each screen goes
     * before the one that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Earphone earphone;
    private EarphoneDevice device;
    private MainActivity home;

    /** Signed in, the earphone bound and connected on Home. */
    @Before
    public void connectedOnHome() {
        // Resets the DeviceCallStateManager singleton, so each test starts with a fresh instance
        // rather than one left from an earlier test.
        Singletons.reset(DeviceCallStateManager.class);
        Earphone.signIn();
        earphone = Earphone.ble(MAC, "AirMax Pro", false).bind();
        device = earphone.device;
        ActivityController<MainActivity> main = Earphone.home();
        screens.add(main);
        home = main.get();
        // Home counts as connected once the earphone has received a frame whose third byte is
        // 0x01.
        Earphone.await(() -> device.received.stream().anyMatch(f -> f[2] == 0x01));
    }

    @After
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    /** The activity the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent, so this builds whatever screen was started. When T is a
        // concrete class at the call site, a wrong screen fails there with a ClassCastException.
        ActivityController<T> c = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Lets the earphone's replies already on their way arrive (half a second of the main looper). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void messageSwitchesNotificationAndCallReachTheEarphone() throws Exception {
        // Granted up front, because the call half of this test expects the ringing number to be
        // forwarded.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        click(home, R.id.iv_setting);
        Activity setting = next(home);
        click(setting, R.id.sb_device_message_sync);
        Activity sync = next(setting);
        View whatsapp = sync.findViewById(R.id.switch_message_whatsapp);
        // The switch is waited for until enabled, both before the tap and after the write, so no
        // tap is made while it is disabled.
        Earphone.await(whatsapp::isEnabled);
        whatsapp.performClick();
        // This switch sets syncMask2 to 0x02, while the call switch below sets syncMask1 to 0x04;
        // the two live in separate masks.
        Earphone.await(() -> device.syncMask2 == 0x02 && whatsapp.isEnabled());
        click(sync, R.id.switch_message_call);
        Earphone.await(() -> device.syncMask1 == 0x04);
        // The call setting is also saved per address in DeviceMessageSyncStore.
        Earphone.await(() -> DeviceMessageSyncStore.load(app, MAC).callEnabled);

        Notification n = new Notification.Builder(app, "chat").setContentTitle("Ann")
                .setContentText("See you at 8").build();
        // Creates the listener service directly and hands it a posted notification from the
        // package whose switch was just turned on.
        Robolectric.setupService(DeviceNotificationListenerService.class).onNotificationPosted(new StatusBarNotification(
                "com.whatsapp", "com.whatsapp", 1, null, 10001, 0, n, Process.myUserHandle(), null, 0));
        Earphone.await(() -> device.messages.size() == 1);
        // It reaches the earphone as one message of type 7, whose text is the title, a colon, then
        // the body.
        assertEquals(new Message(7, "Ann:See you at 8"), device.messages.get(0));

        // The shadow TelephonyManager reports an incoming call from this number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100");
        Earphone.await(() -> device.messages.size() == 2);
        // A call arrives as type 1, with the call title string, a colon and the number.
        assertEquals(new Message(1, app.getString(R.string.app_device_message_sync_call_title) + ":+15550100"),
                device.messages.get(1));
    }

    /** The phone's contacts (ContactsContract's phone rows) as the system's provider answers them. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER});
            c.addRow(new Object[]{"Ann Lee", "(555) 010-0001", "+15550100001"});
            // NORMALIZED_NUMBER is null here, so the app must build this contact's number from
            // NUMBER.
            c.addRow(new Object[]{"Bob", "0086 138 0000 0000", null});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void selectedContactsReachTheEarphone() throws Exception {
        // Registered under the contacts authority, so the app's ContactsContract queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The capacity is set before the screen opens, and the selection tip must show 50.
        device.contactCapacity = 50;
        click(home, R.id.sb_contact_sync);
        Activity contacts = next(home);
        RecyclerView list = contacts.findViewById(R.id.rv_contact_list);
        Earphone.await(() -> list.getAdapter().getItemCount() == 2);
        Earphone.await(() -> ((TextView) contacts.findViewById(R.id.tv_contact_select_tip)).getText().toString().contains("50"));
        ((ViewGroup) contacts.findViewById(R.id.title_bar)).getChildAt(2).performClick();
        // The title bar's third child was tapped just above, before this confirm; the confirm then
        // sends the selected contacts.
        click(contacts, R.id.btn_contact_sync_confirm);
        Earphone.await(() -> device.contacts.size() == 2);
        // The first row's normalized number is sent as is. The second row's '0086 138 0000 0000'
        // loses its spaces and its leading 00 turns into +, giving +8613800000000.
        assertEquals(List.of(new Contact("Ann Lee", "+15550100001"), new Contact("Bob", "+8613800000000")), device.contacts);
        // The result toast is the sync-result string formatted with the arguments 2 and 0.
        Earphone.await(() -> contacts.getString(R.string.app_device_contact_sync_result, 2, 0).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Home's QR row, the sub type at option, a scanned code, then Set; returns the QR screen. */
    private Activity setScannedQr(int row, int option, String code) throws Exception {
        // option is looked up as a view id inside the single-choice dialog, so it must equal the
        // id the dialog gives that choice.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(home, row);
        Activity qr = next(home);
        click(qr, R.id.sb_qr_sub_type);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_single_choice_confirm).performClick();
        click(qr, R.id.btn_input_scan);
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        // The scanned text comes back in zxing's result extra, as from a real scan, before Set is
        // tapped.
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        click(qr, R.id.btn_set_qr_code);
        return qr;
    }

    @Test
    public void scannedCardQrCodeReachesTheCase() throws Exception {
        Activity qr = setScannedQr(R.id.sb_qr_card, 2, "https://www.facebook.com/ann.lee");
        // The card choice with view id 2 is recorded under key 2 as Qr(2, 3, code).
        Earphone.await(() -> device.qr.containsKey(2));
        assertEquals(new Qr(2, 3, "https://www.facebook.com/ann.lee"), device.qr.get(2));
        Earphone.await(() -> qr.getString(R.string.app_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherPaymentQrCodeReachesTheCase() throws Exception {
        setScannedQr(R.id.sb_qr_pay, 3, "https://pay.example.com/ann");
        // The payment choice with view id 3 lands under key 1 as Qr(1, 0xA0, code); both the key
        // and the second value differ from the card case.
        Earphone.await(() -> device.qr.containsKey(1));
        assertEquals(new Qr(1, 0xA0, "https://pay.example.com/ann"), device.qr.get(1));
    }

    @Test
    public void languageSettingPushesTimeAndLanguage() throws Exception {
        // Navigation row 2 shows the tab holding the language row, whose view exists only once
        // that tab is shown.
        Earphone.row(home.findViewById(R.id.rv_home_navigation), 2).performClick();
        Earphone.await(() -> home.findViewById(R.id.sb_language_setting) != null);
        click(home, R.id.sb_language_setting);
        Activity language = next(home);
        // The Spanish row is found by its index in the setting options rather than a fixed
        // position.
        int spanish = LanguageEnum.getSettingOptions().indexOf(LanguageEnum.LanguageEnumES);
        // Whole seconds before the tap; the earphone's time must fall within five seconds after
        // this.
        long before = System.currentTimeMillis() / 1000;
        Earphone.row(language.findViewById(R.id.rv_list), spanish).performClick();
        // Choosing Spanish sets the earphone's language to 2, and the same push carries the time,
        // zone and hour format.
        Earphone.await(() -> device.language == 2);
        assertTrue(device.time >= before && device.time <= before + 5);
        // The zone is the default zone's current offset in seconds; for example, one hour ahead
        // gives 3600.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, device.timeZone);
        // The hour format is 1 for 24-hour time and 2 for 12-hour time.
        assertEquals(DateFormat.is24HourFormat(app) ? 1 : 2, device.hourFormat);
    }

    @Test
    public void wallpaperAndWatchFacesReachTheEarphoneWhole() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Expected image length: 70 bytes plus two per pixel. For example, a 240 by 240 screen
        // gives 70 + 115200 = 115270.
        int bmp = 70 + device.screenWidth * device.screenHeight * 2;
        click(home, R.id.sb_find_wallpaper);
        FindWallpaperCardsActivity cards = next(home);
        RecyclerView market = cards.findViewById(R.id.rv_list);
        // The card list loads, and exactly one frame with 0x18 in its third byte has been sent.
        Earphone.await(() -> market.getAdapter().getItemCount() > 0 && sizeQueries() == 1);
        settle();
        Earphone.row(market, 0).performClick();
        Activity preview = next(cards);
        // Opening a preview sends a second such frame.
        Earphone.await(() -> sizeQueries() == 2);
        settle();
        click(preview, R.id.btn_application);
        Earphone.await(() -> device.wallpaper != null);
        assertEquals(bmp, device.wallpaper.length);
        // The preview is finished so cards is in front again for the custom tab.
        preview.finish();

        // Custom: a picture from the gallery, cropped 4:3, the time bottom right in red.
        device.wallpaper = null;
        // With wallpaper cleared just above, the length check below can pass only on a fresh
        // transfer.
        View custom = customPicture(cards);
        // Position row 3 and colour row 2 set the time's place and colour; install records the
        // colour under key 4.
        Earphone.row(custom.findViewById(R.id.rv_position), 3).performClick();
        Earphone.row(custom.findViewById(R.id.rv_color), 2).performClick();
        custom.findViewById(R.id.btn_install).performClick();
        Earphone.await(() -> device.watchFaceColors.containsKey(4));
        assertEquals(bmp, device.wallpaper.length);
        // 0xF44336 splits into R 244, G 67 and B 54. Taking the top 5, 6 and 5 bits gives 11110,
        // 010000 and 00110, which is 0xF206.
        assertEquals(0xF206, (int) device.watchFaceColors.get(4)); // #F44336 in RGB565

        // AI: a picture drawn from a prompt, the time in the centre in white.
        device.wallpaper = null;
        // Tab 2 opens the AI fragment, and doing so sends the third 0x18 frame.
        Earphone.row(cards.findViewById(R.id.rv_tab), 2).performClick();
        Earphone.await(() -> sizeQueries() == 3);
        View ai = fragment(cards, AIWatchFaceFragment.class);
        ((TextView) ai.findViewById(R.id.et_prompt)).setText("a quiet lake at dawn");
        ai.findViewById(R.id.btn_generate).performClick();
        // The time overlay appears once a picture has been generated, and only then is install
        // tapped.
        Earphone.await(() -> ai.findViewById(R.id.ll_time_container).getVisibility() == View.VISIBLE);
        ai.findViewById(R.id.btn_install).performClick();
        Earphone.await(() -> device.watchFaceColors.containsKey(5));
        assertEquals(bmp, device.wallpaper.length);
        // White in RGB565 has all sixteen bits set.
        assertEquals(0xFFFF, (int) device.watchFaceColors.get(5));
    }

    @Test
    public void customWatchFaceInstallEndsWhenTheEarphoneDrops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(home, R.id.sb_find_wallpaper);
        FindWallpaperCardsActivity cards = next(home);
        settle();
        Earphone.row(cards.findViewById(R.id.rv_tab), 1).performClick(); // the AI tab beside it is made too
        settle();
        View custom = customPicture(cards);
        custom.findViewById(R.id.btn_install).performClick();
        // Runs main-looper tasks one by one, at most 1000, and stops as soon as a 0x1A frame has
        // been received. The drop then lands after the transfer has begun but before it can
        // finish.
        for (int i = 0; i < 1000 && device.received.stream().noneMatch(f -> f[2] == 0x1A); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(device.received.stream().anyMatch(f -> f[2] == 0x1A)); // the transfer has begun
        // Drops the connection mid-transfer.
        earphone.drop();
        Earphone.await(() -> custom.findViewById(R.id.btn_install).isEnabled());
        assertEquals(app.getString(R.string.app_find_image_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The Custom tab's picture: a blue photo from the gallery, cropped 4:3. */
    private View customPicture(FindWallpaperCardsActivity cards) throws Exception {
        // Writes a 400 by 400 blue PNG to the cache for the gallery pick.
        View custom = fragment(cards, CustomWatchFaceFragment.class);
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLUE);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        custom.findViewById(R.id.cl_preview_container).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(cards).getNextStartedActivityForResult();
        // Returns the file's URI as the gallery pick; the fragment then starts the crop screen for
        // a result.
        shadowOf(cards).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult cropping = shadowOf(cards).getNextStartedActivityForResult();
        // The crop screen is built from its real intent, and its title bar's third child confirms
        // the crop.
        ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, cropping.intent).setup();
        screens.add(crop);
        ((ViewGroup) crop.get().findViewById(R.id.title_bar)).getChildAt(2).performClick();
        Earphone.await(crop.get()::isFinishing);
        // Hands the crop result back to cards exactly as CropActivity set it.
        shadowOf(cards).receiveResult(cropping.intent, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
        return custom;
    }

    private int sizeQueries() {
        // Counts received frames with 0x18 in their third byte; the tests expect one more of these
        // each time a wallpaper screen opens.
        return (int) device.received.stream().filter(f -> f[2] == 0x18).count();
    }

    private static View fragment(FragmentActivity a, Class<? extends Fragment> type) {
        // Takes the first attached fragment of that type. It throws NoSuchElementException when
        // none is attached, and getView is null until the fragment's view is created.
        return a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().orElseThrow().getView();
    }
}
