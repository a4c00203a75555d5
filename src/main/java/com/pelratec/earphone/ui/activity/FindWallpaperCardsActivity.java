/*
 * Shows three watch-face tabs (market, custom, AI) above a pager that holds one fragment per tab,
 * and keeps the two in step both ways. Tapping a tab moves the pager through onTabSelected, and
 * any page change marks the tab through onPageSelected. Positions are shared, so the order of the
 * tab labels must match the order of the fragments. Only the market fragment receives the launch
 * intent's "type" extra.
 */
package com.pelratec.earphone.ui.activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.hjq.shape.layout.ShapeRecyclerView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.FragmentPagerAdapter;
import com.pelratec.earphone.ui.adapter.TabAdapter;
import com.pelratec.earphone.ui.fragment.AIWatchFaceFragment;
import com.pelratec.earphone.ui.fragment.CustomWatchFaceFragment;
import com.pelratec.earphone.ui.fragment.MarketWatchFaceFragment;
import com.pelratec.widget.layout.NoScrollViewPager;

public class FindWallpaperCardsActivity extends AppActivity
        implements TabAdapter.OnTabListener, ViewPager.OnPageChangeListener {

    private ShapeRecyclerView mRvTab;
    private NoScrollViewPager mVpContent;

    private TabAdapter mTabAdapter;
    private FragmentPagerAdapter<Fragment> mPagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_wallpaper_cards;
    }

    @Override
    protected void initView() {
        mRvTab = findViewById(R.id.rv_tab);
        mVpContent = findViewById(R.id.vp_content);

        mTabAdapter = new TabAdapter(this,2, true);
        mRvTab.setAdapter(mTabAdapter);

        // Labels are added in the same order as the fragments below, because tab position i
        // selects pager page i.
        mTabAdapter.addItem(getString(R.string.app_watch_face_tab_market));
        mTabAdapter.addItem(getString(R.string.app_watch_face_tab_custom));
        mTabAdapter.addItem(getString(R.string.app_watch_face_tab_ai));
        mTabAdapter.setOnTabListener(this);

        mPagerAdapter = new FragmentPagerAdapter<>(this);
        // The "type" extra defaults to 0 when the intent does not carry it.
        mPagerAdapter.addFragment(MarketWatchFaceFragment.newInstance(getIntent().getIntExtra("type", 0)));
        mPagerAdapter.addFragment(CustomWatchFaceFragment.newInstance());
        mPagerAdapter.addFragment(AIWatchFaceFragment.newInstance());
        mVpContent.setAdapter(mPagerAdapter);
        // ViewPager also raises onPageSelected when setCurrentItem changes the page, so tab taps
        // come back here and refresh the highlight.
        mVpContent.addOnPageChangeListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean onTabSelected(RecyclerView recyclerView, int position) {
        mVpContent.setCurrentItem(position);
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {//滑动结束回调
        // This is the single place the tab highlight is set, whether the page changed from a tap
        // or from the pager itself.
        mTabAdapter.setSelectedPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {//滑动状态改变回调->0,1,2

    }
}
