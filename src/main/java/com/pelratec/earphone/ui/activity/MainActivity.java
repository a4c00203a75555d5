/*
 * Hosts the find, home and mine pages in a ViewPager, switched from a bottom navigation list that
 * uses the same positions. The page to open travels in the launch intent as a fragment class name:
 * start() writes it, and onNewIntent maps it to a pager index and calls switchFragment, which
 * moves both the pager and the highlight. The current index is saved and restored with the
 * instance state. Back needs a second press within DoubleClickUtil's window; the task then goes to
 * the background, and BLE and every activity are shut down.
 */
package com.pelratec.earphone.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppFragment;
import com.pelratec.earphone.base.FragmentPagerAdapter;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.manager.ActivityManager;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.adapter.NavigationAdapter;
import com.pelratec.earphone.ui.fragment.FindFragment;
import com.pelratec.earphone.ui.fragment.HomeFragment;
import com.pelratec.earphone.ui.fragment.MineFragment;
import com.pelratec.earphone.utils.DoubleClickUtil;
import com.pelratec.earphone.utils.SPUtil;

public class MainActivity extends AppActivity implements NavigationAdapter.OnNavigationListener, View.OnClickListener {

    private ViewPager mViewPager;
    private RecyclerView mNavigationView;

    private FragmentPagerAdapter<AppFragment<?>> mPagerAdapter;
    private NavigationAdapter mNavigationAdapter;

    /**
     * The index key is used only in the saved-state bundle, and the class key only in launch
     * intents.
     */
    private static final String INTENT_KEY_IN_FRAGMENT_INDEX = "fragmentIndex";
    private static final String INTENT_KEY_IN_FRAGMENT_CLASS = "fragmentClass";

    public static void start(Context context) {
        // Defaults to the home page, which initData places at index 1.
        start(context, HomeFragment.class);
    }

    public static void start(Context context, Class<? extends AppFragment<?>> fragmentClass) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(INTENT_KEY_IN_FRAGMENT_CLASS, fragmentClass.getName());
        // Without an activity context there is no task to join, so a non-activity context such as
        // an application or service context needs NEW_TASK to start the activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        mViewPager = findViewById(R.id.vp_home_pager);
        mNavigationView = findViewById(R.id.rv_home_navigation);
        mNavigationAdapter = new NavigationAdapter(this);
        // Items must stay in the order find, home, mine to match the fragment order in initData,
        // since navigation position and pager index are the same number.
        mNavigationAdapter.addItem(new NavigationAdapter.MenuItem(ContextCompat.getDrawable(this, R.drawable.home_find_selector)));
        mNavigationAdapter.addItem(new NavigationAdapter.MenuItem(ContextCompat.getDrawable(this, R.drawable.home_home_selector)));
        mNavigationAdapter.addItem(new NavigationAdapter.MenuItem(ContextCompat.getDrawable(this, R.drawable.home_mine_selector)));
        mNavigationAdapter.setOnNavigationListener(this);
        mNavigationView.setAdapter(mNavigationAdapter);
    }

    @Override
    public void initData() {
        // The pager adapter is built here, not in initView, and onNewIntent reads it, so the
        // direct onNewIntent call below must come after this setup.
        mPagerAdapter = new FragmentPagerAdapter<>(this);
        mPagerAdapter.addFragment(FindFragment.newInstance());
        mPagerAdapter.addFragment(HomeFragment.newInstance());
        mPagerAdapter.addFragment(MineFragment.newInstance());
        mViewPager.setAdapter(mPagerAdapter);
        // 限制页面数量
        mViewPager.setOffscreenPageLimit(3);
        // 初始化首页指示器
        onNewIntent(getIntent());

        // The user profile is only requested when the stored login flag is true.
        if (SPUtil.getInstance(this).getBoolean("is_login")){
            CommonRepository.mOARepository.getUser();
        }

        // 初始化翻译语言集合
        CommonRepository.mTranslationRepository.getAllTranslationLanguage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String className = intent.getStringExtra(INTENT_KEY_IN_FRAGMENT_CLASS);
        switchFragment(mPagerAdapter.getFragmentIndex(className));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the visible index lets onRestoreInstanceState reopen the same page; if the key
        // were absent, getInt would return 0, the find page.
        outState.putInt(INTENT_KEY_IN_FRAGMENT_INDEX, mViewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        switchFragment(savedInstanceState.getInt(INTENT_KEY_IN_FRAGMENT_INDEX));
    }

    /**
     * 切换 Fragment
     */
    private void switchFragment(int index) {
        // An index of -1 means no page matched, and the current page stays as it is.
        if (index == -1) {
            return;
        }
        switch (index) {
            case 0, 1, 2 -> {
                // false turns off the scroll animation, so the page jumps directly, for example
                // from home to mine without passing other pages.
                mViewPager.setCurrentItem(index, false);
                mNavigationAdapter.setSelectedPosition(index);
            }
            default -> {
            }
        }
    }


    @Override
    public boolean onNavigationItemSelected(int position) {
        switch (position) {
            // Positions 0 to 2 move the pager and return true; any other position returns false.
            case 0, 1, 2 -> mViewPager.setCurrentItem(position, false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!DoubleClickUtil.isOnDoubleClick()) {
            toast(R.string.home_exit_hint);
            return;
        }
        // moveTaskToBack with false only moves the task if this activity is its root; it sends the
        // app to the background instead of finishing at once.
        moveTaskToBack(false);
        // After 300 ms the BLE connection is released and every tracked activity is finished, with
        // the task already in the background.
        postDelayed(() -> {
            BleUtil.getInstance().release();
            ActivityManager.getInstance().finishAllActivities();
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the adapters and the listener drops the references that the views and the
        // adapter hold back to this destroyed activity.
        mViewPager.setAdapter(null);
        mNavigationView.setAdapter(null);
        mNavigationAdapter.setOnNavigationListener(null);
    }

}
