/*
 * Drives MainActivity under Robolectric the way the app starts it, through the Earphone helpers,
 * and checks the bottom navigation with the double-back exit, the profile and language lists
 * fetched into the local database at start, and the Mine tab's nickname and avatar edits. Each
 * test first signs in or marks the app started, then opens MainActivity and clicks a navigation
 * row through tab. Server data is read and changed through StandIn's "users" and "files" tables.
 * The controller kept in main is torn down after every test.
 */
package com.pelratec.earphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.base.FragmentPagerAdapter;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.fragment.MineFragment;
import com.pelratec.earphone.utils.DoubleClickUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Tabs and back twice, the profile and languages synced at start, and Mine's nickname and avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainAndProfileJobsTest {
    /**
     * Holds the controller of the MainActivity a test opened, so leave can take it through pause,
     * stop and destroy; tab and the tests assign it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void leave() {
        // Skipped when no activity was opened or it was already destroyed, so a finished activity
        // is not destroyed a second time.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
    }

    /** MainActivity as the app starts it, on the tab given (0 Find, 1 Home, 2 Mine) by the bottom navigation. */
    private MainActivity tab(int index) {
        // Assigned to main before the click, so leave still tears the activity down if the click
        // or a later assertion throws.
        main = Earphone.home();
        MainActivity a = main.get();
        Earphone.row(a.findViewById(R.id.rv_home_navigation), index).performClick();
        return a;
    }

    /**
     * Finds the MineFragment among the activity's fragments; get throws if none is attached and
     * requireView throws if its view is not created yet.
     */
    private static View mine(MainActivity a) {
        return a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MineFragment).findFirst().get().requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Tests write into this map before the app reads it (a nickname, a null avatar) and read it
     * back to see what the app sent.
     */
    private static Map<String, Object> serverUser(String id) {
        return StandIn.<Map<String, Object>>table("users").get(id);
    }

    @Test
    public void tabsSwitchAndBackTwiceLeaves() throws Exception {
        Earphone.appStarted();
        Field lastBack = DoubleClickUtil.class.getDeclaredField("sLastClickTime"); // a static, kept from earlier tests
        lastBack.setAccessible(true);
        // With 0 stored, the first back press below cannot count as the second press of an earlier
        // test's pair.
        lastBack.setLong(null, 0);
        main = Earphone.home();
        MainActivity a = main.get();
        ViewPager pager = a.findViewById(R.id.vp_home_pager);
        RecyclerView nav = a.findViewById(R.id.rv_home_navigation);
        // The pager starts on index 1, the Home tab, not on the first row.
        assertEquals(1, pager.getCurrentItem());
        // The order 0, 2, 1 visits every tab, each click moving away from the tab shown, and ends
        // back on Home.
        for (int i : new int[]{0, 2, 1}) {
            Earphone.row(nav, i).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(Earphone.row(nav, i).findViewById(R.id.iv_home_navigation_icon).isSelected());
            // Runs the queued main-looper work so the fragment's lifecycle has reached resumed
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((FragmentPagerAdapter<?>) pager.getAdapter()).getItem(i).isResumed()); // only the tab shown runs
        }

        a.onBackPressed();
        assertEquals(a.getString(R.string.home_exit_hint), ShadowToast.getTextOfLatestToast());
        // The second press below still finishes the activity after this 500 ms, so the double-back
        // window is longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        Earphone.await(a::isFinishing);
    }

    @Test
    public void startSyncsProfileAndLanguagesIntoRoom() {
        String id = Earphone.signIn();
        // Changed on the server after sign-in, so the nickname can only reach the screen if the
        // profile is fetched again when MainActivity starts.
        serverUser(id).put("nickName", "Synced elsewhere");
        BaseDatabase db = BaseDatabase.getInstance(RuntimeEnvironment.getApplication());
        MainActivity a = tab(2);
        Earphone.await(() -> db.languageDao().queryAllLanguage().size() == 8
                && db.languageVoiceDao().queryAllVoiceLanguage().size() == 6);
        // Asserted without waiting, so the profile must already be stored once both language
        // tables hold their 8 and 6 rows.
        assertEquals("Synced elsewhere", CommonRepository.mOARepository.getLocalUser().getNickname());
        Earphone.await(() -> text(mine(a), R.id.tv_nickname).equals("Synced elsewhere"));
        assertEquals("ID: " + id, text(mine(a), R.id.tv_uerId));
        // The to-login bar stays hidden because a user is signed in.
        assertEquals(View.GONE, mine(a).findViewById(R.id.sb_to_login).getVisibility());
    }

    @Test
    public void changeNickname() {
        String id = Earphone.signIn();
        MainActivity a = tab(2);
        mine(a).findViewById(R.id.tv_nickname).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(a.getString(R.string.app_mine_modified_nickname), text(dialog, R.id.tv_title));
        ((TextView) dialog.findViewById(R.id.et_content)).setText("  Layla  ");
        dialog.findViewById(R.id.btn_sure).performClick();
        Earphone.await(() -> "Layla".equals(serverUser(id).get("nickName")));
        Earphone.await(() -> text(mine(a), R.id.tv_nickname).equals("Layla"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeAvatarFromGallery() throws Exception {
        String id = Earphone.signIn();
        serverUser(id).put("avatar", null); // the logo (red) shows until the picked image does
        ShadowEnvironment.addExternalDir("sdcard"); // all-files access is asked of the primary external volume
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A solid green 120 by 60 picture, written as a PNG for the gallery result below to point
        // at.
        Bitmap picked = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(0, 160, 0));
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MainActivity a = tab(2);
        ImageView avatar = mine(a).findViewById(R.id.iv_avatar);
        avatar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the top tip is laid out (material 1.4.0 threw here)
        assertEquals(a.getString(R.string.permission_desc_photo), text(a.findViewById(android.R.id.content), R.id.tv_snack_message));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The gallery path asks for CAMERA; the grant is then handed back with result 0,
        // PackageManager.PERMISSION_GRANTED.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Returns the file's Uri as the picked image, as the gallery would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        Earphone.await(() -> String.valueOf(serverUser(id).get("avatar")).contains("/standin/files/"));
        String url = (String) serverUser(id).get("avatar");
        // The regex keeps the numeric path segment after "/standin/files/", so an avatar URL
        // ending "/standin/files/42/a.png" looks up key "42" and its "data" bytes.
        byte[] sent = (byte[]) StandIn.<Map<String, Object>>table("files")
                .get(url.replaceFirst(".*/standin/files/(\\d+)/.*", "$1")).get("data");
        Bitmap uploaded = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The 120 by 60 picture arrives as 60 by 60, square at the length of its shorter side.
        assertEquals(60, uploaded.getWidth());
        assertEquals(60, uploaded.getHeight());
        // The URL reaches the local user only after the upload, and the view changes from the red
        // logo last.
        Earphone.await(() -> url.equals(CommonRepository.mOARepository.getLocalUser().getAvatar()));
        Earphone.await(() -> green(avatar.getDrawable()));
    }

    /** The drawable shows the picked green image (drawn into a bitmap, its centre pixel). */
    private static boolean green(Drawable d) {
        // A drawable with no intrinsic size cannot be drawn to a bitmap of its own size, so false
        // lets the await keep polling.
        if (d == null || d.getIntrinsicWidth() <= 0) return false;
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new android.graphics.Canvas(b));
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The picked colour is rgb(0, 160, 0); the margins allow for compression and scaling, and
        // the red logo fails on its red channel.
        return Color.green(c) > 120 && Color.red(c) < 60 && Color.blue(c) < 60;
    }
}
