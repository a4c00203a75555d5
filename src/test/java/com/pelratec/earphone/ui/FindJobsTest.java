/*
 * Robolectric tests of the Find tab, reached from MainActivity's bottom navigation and run against
 * the StandIn server with native graphics. Each test opens Home with find(), then follows intents
 * through open(), which builds each next activity from the intent just started. Loaded images are
 * recognised by the single colour at their centre through shows(). wallpapers() opens the
 * watch-face screen on a given tab, and fragment() finds that tab's fragment. tearDown only
 * destroys the Home controller kept in main.
 */
package com.pelratec.earphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.hjq.bar.TitleBar;
import com.pelratec.earphone.Earphone;
import com.pelratec.earphone.R;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.StandIn;
import com.pelratec.earphone.media.AudioPlayer;
import com.pelratec.earphone.ui.activity.CropActivity;
import com.pelratec.earphone.ui.activity.FindMusicActivity;
import com.pelratec.earphone.ui.activity.FindProductDetailsActivity;
import com.pelratec.earphone.ui.activity.FindVoiceActivity;
import com.pelratec.earphone.ui.activity.FindWallpaperCardsActivity;
import com.pelratec.earphone.ui.activity.FindWallpaperCardsPreviewActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.adapter.MusicAdapter;
import com.pelratec.earphone.ui.fragment.AIWatchFaceFragment;
import com.pelratec.earphone.ui.fragment.CustomWatchFaceFragment;
import com.pelratec.earphone.ui.fragment.MarketWatchFaceFragment;
import com.pelratec.standin.server.StandInServer;
import com.youth.banner.Banner;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The Find tab's jobs from MainActivity against the server stand-in (native graphics, so Glide draws). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindJobsTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Earphone.appStarted();
    }

    @After
    public void tearDown() {
        // main stays null if a test fails before find() runs.
        if (main != null) main.pause().stop().destroy();
    }

    /** MainActivity as the app starts it, turned to the Find tab by the bottom navigation. */
    private MainActivity find() {
        main = Earphone.home();
        MainActivity a = main.get();
        // Navigation row 0 is the Find tab.
        Earphone.row(a.findViewById(R.id.rv_home_navigation), 0).performClick();
        return a;
    }

    /**
     * Waits for a start, consumes it, checks its target, and returns the next screen set up
     * through resume. Unlike AIJobsTest it isn't registered for teardown.
     */
    private static <T extends Activity> T open(Activity from, Class<T> next) {
        Earphone.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String title(Activity a) {
        // Child 0 of the TitleBar is its title text view.
        return text(((TitleBar) a.findViewById(R.id.title_bar)).getChildAt(0));
    }

    /** Waits (the clock stopped, so the banner stays) until Glide shows an image of the stand-in's one colour. */
    private static void shows(ImageView v, int rgb) {
        StandIn.await(() -> v.getDrawable() instanceof BitmapDrawable && centre(((BitmapDrawable) v.getDrawable()).getBitmap()) == rgb);
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }

    /**
     * Returns the first attached fragment of the given type and fails the test when there is none.
     */
    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static FindWallpaperCardsActivity wallpapers(MainActivity a, int tab) {
        a.findViewById(R.id.sb_find_cards).performClick();
        FindWallpaperCardsActivity w = open(a, FindWallpaperCardsActivity.class);
        Earphone.row(w.findViewById(R.id.rv_tab), tab).performClick();
        // Confirms the tab click also moved the pager. In the tests, tab 0 is the market, 1 the
        // custom face and 2 the AI face.
        assertEquals(tab, ((ViewPager) w.findViewById(R.id.vp_content)).getCurrentItem());
        return w;
    }

    @Test
    public void browseCatalogueAndBuyThroughChannel() {
        MainActivity a = find();
        RecyclerView labels = a.findViewById(R.id.rv_product_list);
        // The catalogue loads asynchronously, so this waits for both category labels.
        Earphone.await(() -> labels.getAdapter().getItemCount() == 2);
        View earphones = Earphone.row(labels, 0);
        assertEquals("Earphones", text(earphones.findViewById(R.id.tv_product_label)));
        assertEquals("Charging cases", text(Earphone.row(labels, 1).findViewById(R.id.tv_product_label)));
        // Each label row holds its own nested product list; row 1 of the first category's list is
        // the G722.
        View g722 = Earphone.row(earphones.findViewById(R.id.rv_product_list), 1);
        assertEquals("G722 earphones", text(g722.findViewById(R.id.tv_product_name)));
        shows(g722.findViewById(R.id.iv_product_image), 0x43a047);
        g722.performClick();

        FindProductDetailsActivity d = open(a, FindProductDetailsActivity.class);
        assertEquals("G722 earphones", text(d.findViewById(R.id.tv_product_name)));
        assertEquals("In-ear earphones for calls and translation", text(d.findViewById(R.id.tv_product_desc)));
        assertEquals(StandInServer.url() + "/api/setting/app/page/product/en",
                shadowOf((WebView) d.findViewById(R.id.web_product)).getLastLoadedUrl());
        shows(page((Banner<?, ?>) d.findViewById(R.id.banner), 0), 0x43a047);
        d.findViewById(R.id.btn_go).performClick();
        RecyclerView channels = ShadowDialog.getLatestDialog().findViewById(R.id.rv_channel);
        View channel = Earphone.row(channels, 0);
        shows(channel.findViewById(R.id.iv_channel), 0xff9800);
        channel.performClick();
        // Read without waiting, because the channel click starts the view intent directly.
        Intent buy = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(StandInServer.url() + "/api/setting/app/page/shop/en", buy.getDataString());
    }

    /** The banner's page of a banner (real position), turned to as a swipe would. */
    private static ImageView page(Banner<?, ?> banner, int real) {
        // Waits for the adapter and for enough real pages to hold the one asked for.
        Earphone.await(() -> banner.getAdapter() != null && banner.getRealCount() > real);
        // With more than one real page, adapter positions run one ahead of real ones: real 1 maps
        // to 2. With a single page, real 0 stays at 0.
        int position = banner.getRealCount() > 1 ? real + 1 : real;
        banner.getViewPager2().setCurrentItem(position, false);
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        // The page's view holder only exists once the ViewPager2's inner RecyclerView has laid it
        // out.
        Earphone.await(() -> pages.findViewHolderForAdapterPosition(position) != null);
        return (ImageView) pages.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void bannerOpensProductOrLink() {
        MainActivity a = find();
        Banner<?, ?> banner = a.findViewById(R.id.banner);
        ImageView product = page(banner, 0);
        shows(product, 0x1e88e5);
        product.performClick();
        FindProductDetailsActivity d = open(a, FindProductDetailsActivity.class);
        assertEquals("E12 earphones", text(d.findViewById(R.id.tv_product_name)));
        // The product opened from the banner shows two banner images of its own.
        assertEquals(2, ((Banner<?, ?>) d.findViewById(R.id.banner)).getRealCount());

        ImageView link = page(banner, 1);
        shows(link, 0xf4511e);
        link.performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(StandInServer.url() + "/api/setting/app/page/shop/en", shop.getDataString());

        // The Find tab of a recreated screen does not open the product again by itself.
        main.recreate();
        Earphone.row(main.get().findViewById(R.id.rv_home_navigation), 0).performClick();
        // Runs pending main-thread work so any start it would trigger has happened before checking
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void musicScreensShowTheirRowsAndSwitches() throws Exception {
        // Resets the AudioPlayer singleton so no playback state from another test affects the play
        // and pause checks.
        Singletons.reset(AudioPlayer.class);
        MainActivity a = find();
        a.findViewById(R.id.sb_find_music).performClick();
        FindMusicActivity m = open(a, FindMusicActivity.class);
        assertEquals(m.getString(R.string.app_find_music), title(m));
        CompoundButton drainage = m.findViewById(R.id.switch_drainage);
        drainage.performClick();
        // One click turns the switch on, so it started unchecked.
        assertTrue(drainage.isChecked());
        m.findViewById(R.id.sb_find_voice).performClick();
        FindVoiceActivity v = open(m, FindVoiceActivity.class);
        assertEquals(v.getString(R.string.app_find_voice), title(v));
        RecyclerView list = v.findViewById(R.id.rv_list), likes = v.findViewById(R.id.rv_like_list);
        Earphone.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Morning tone", text(Earphone.row(list, 0).findViewById(R.id.tv_music_name)));
        assertEquals("Evening tone", text(Earphone.row(list, 1).findViewById(R.id.tv_music_name)));
        WorshipKoranJobsTest.served(((MusicAdapter) list.getAdapter()).getItem(1).getUrl());
        Earphone.row(list, 1).findViewById(R.id.iv_player).performClick();
        Earphone.await(WorshipKoranJobsTest::playing);
        assertEquals(R.mipmap.ic_sound_pause, WorshipKoranJobsTest.icon(Earphone.row(list, 1), R.id.iv_player));
        Earphone.row(list, 1).findViewById(R.id.iv_player).performClick();
        // Pausing is checked straight away, so the second click stops playback synchronously.
        assertFalse(WorshipKoranJobsTest.playing());
        assertEquals(R.mipmap.ic_sound_player, WorshipKoranJobsTest.icon(Earphone.row(list, 1), R.id.iv_player));
        assertEquals(0, likes.getAdapter().getItemCount());
        Earphone.row(list, 1).findViewById(R.id.iv_favorite).performClick();
        // Favouriting row 1 adds it to the likes list on the same screen, which started empty.
        assertEquals(1, likes.getAdapter().getItemCount());
        assertEquals("Evening tone", text(Earphone.row(likes, 0).findViewById(R.id.tv_music_name)));
    }

    @Test
    public void wallpaperMarketAndPreview() {
        FindWallpaperCardsActivity w = wallpapers(find(), 0);
        RecyclerView tabs = w.findViewById(R.id.rv_tab);
        // Tab row 2 is labelled as the AI tab.
        assertEquals(w.getString(R.string.app_watch_face_tab_ai), text(Earphone.row(tabs, 2)));
        RecyclerView list = fragment(w, MarketWatchFaceFragment.class).requireView().findViewById(R.id.rv_list);
        Earphone.await(() -> list.getAdapter().getItemCount() == 3);
        View second = Earphone.row(list, 1);
        shows(second.findViewById(R.id.iv_cards), 0x00897b);
        second.performClick();

        FindWallpaperCardsPreviewActivity p = open(w, FindWallpaperCardsPreviewActivity.class);
        assertEquals(p.getString(R.string.app_find_cards_preview), title(p)); // the Find tab opens the market with type 1
        ImageView preview = p.findViewById(R.id.iv_preview);
        shows(preview, 0x00897b);
        RecyclerView recommend = p.findViewById(R.id.rv_recommend);
        assertEquals(2, recommend.getAdapter().getItemCount());
        Earphone.row(recommend, 1).performClick();
        // Picking the second recommendation replaces the preview with that wallpaper's image.
        shows(preview, 0xc0ca33);
    }

    @Test
    public void customWatchFaceFromCroppedImage() throws Exception {
        FindWallpaperCardsActivity w = wallpapers(find(), 1);
        View custom = fragment(w, CustomWatchFaceFragment.class).requireView();
        custom.findViewById(R.id.cl_preview_container).performClick();
        // Clicking the preview area asks for a picked image; the test answers below with a file of
        // its own.
        IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 400x400 PNG of one colour, so the cropped result can be checked by size and colour.
        File photo = new File(w.getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffe53935);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Returning the picked photo makes the screen start the crop for a result.
        IntentForResult crop = shadowOf(w).getNextStartedActivityForResult();
        CropActivity c = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        assertEquals(c.getString(R.string.app_crop), title(c));
        ((TitleBar) c.findViewById(R.id.title_bar)).getChildAt(2).performClick();
        Earphone.await(c::isFinishing);
        Intent result = shadowOf(c).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(UCrop.getOutput(result).getPath());
        // From the 400x400 source the crop keeps the full width and 300 rows of height.
        assertEquals(400 + "x" + 300, cropped.getWidth() + "x" + cropped.getHeight());
        // Feeding the crop's result code and intent back completes the flow the custom fragment
        // started.
        shadowOf(w).receiveResult(crop.intent, shadowOf(c).getResultCode(), result);

        // centre() drops alpha, so the photo's 0xffe53935 shows as 0xe53935.
        shows(custom.findViewById(R.id.iv_preview), 0xe53935);
        // Once a background is set, the time overlay appears and the add-background hint is
        // hidden.
        assertEquals(View.VISIBLE, custom.findViewById(R.id.ll_time_container).getVisibility());
        assertEquals(View.GONE, custom.findViewById(R.id.ll_add_bg).getVisibility());
    }

    @Test
    public void aiWatchFacePromptSent() {
        Earphone.signIn();
        FindWallpaperCardsActivity w = wallpapers(find(), 2);
        View ai = fragment(w, AIWatchFaceFragment.class).requireView();
        ai.findViewById(R.id.btn_generate).performClick();
        // An empty prompt is refused by the fragment with a toast before anything is sent.
        assertEquals(w.getString(R.string.app_watch_face_prompt_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) ai.findViewById(R.id.et_prompt)).setText("a quiet lake");
        ai.findViewById(R.id.btn_generate).performClick();
        // The fragment prefixes the user's words with a string resource before sending, so the
        // task is matched on the prefixed text.
        String prompt = w.getString(R.string.app_watch_face_prompt_prefix) + "a quiet lake";
        Earphone.await(() -> StandIn.<Map<String, Object>>table("tasks").values().stream()
                .anyMatch(t -> "qwen-image".equals(t.get("model")) && prompt.equals(t.get("text"))));
        shows(ai.findViewById(R.id.iv_preview), prompt.hashCode() & 0xffffff); // the stand-in's image of the prompt
        assertEquals(View.VISIBLE, ai.findViewById(R.id.ll_time_container).getVisibility());
        assertEquals(View.GONE, ai.findViewById(R.id.ll_add_bg).getVisibility());
    }
}
