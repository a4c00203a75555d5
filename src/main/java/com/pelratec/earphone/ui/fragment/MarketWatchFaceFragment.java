package com.pelratec.earphone.ui.fragment;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppFragment;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.WallpaperCardResponse;
import com.pelratec.earphone.ui.activity.FindWallpaperCardsPreviewActivity;
import com.pelratec.earphone.ui.adapter.FindWallpaperCardsAdapter;

import java.util.List;

/**
 * Wallpaper card list for one type, which is passed on to the preview screen.
 */
public class MarketWatchFaceFragment extends AppFragment<AppActivity> implements BaseAdapter.OnItemClickListener {

    private RecyclerView mRvList;
    private FindWallpaperCardsAdapter mFindWallpaperCardsAdapter;
    private int type;

    /**
     * Type is held in a field rather than in arguments, so a fragment recreated by the system
     * comes back with type 0.
     */
    public static MarketWatchFaceFragment newInstance(int type) {
        MarketWatchFaceFragment marketWatchFaceFragment = new MarketWatchFaceFragment();
        marketWatchFaceFragment.type = type;
        return marketWatchFaceFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_market_watch_face;
    }

    @Override
    protected void initView() {
        mRvList = findViewById(R.id.rv_list);
        mFindWallpaperCardsAdapter = new FindWallpaperCardsAdapter(getAttachActivity());
        mFindWallpaperCardsAdapter.setOnItemClickListener(this);
        mRvList.setAdapter(mFindWallpaperCardsAdapter);
    }

    @Override
    protected void initData() {
        CommonRepository.mMediaRepository.deleteWallpaperMutableLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // After a delete, the first page is reloaded with the same size of 20 and page 1.
                CommonRepository.mMediaRepository.getWallpaperList(20, 1, getAttachActivity());
            }
        });

        CommonRepository.mMediaRepository.wallpaperCardsListMutableLiveData.observe(this, new Observer<List<WallpaperCardResponse.DataBean.ListBean>>() {
            @Override
            public void onChanged(List<WallpaperCardResponse.DataBean.ListBean> listBeans) {
                // An empty or null list is ignored, so the previous items stay on screen,
                // including after the last card is deleted.
                if (listBeans == null || listBeans.isEmpty()) return;
                mFindWallpaperCardsAdapter.setData(listBeans);
            }
        });
        CommonRepository.mMediaRepository.getWallpaperList(20, 1, getAttachActivity());
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        final WallpaperCardResponse.DataBean.ListBean item = mFindWallpaperCardsAdapter.getItem(position);
        Intent intent = new Intent(getAttachActivity(), FindWallpaperCardsPreviewActivity.class);
        // The item goes across as JSON text, so the preview screen has to parse it back into the
        // same ListBean shape.
        intent.putExtra("data", new Gson().toJson(item));
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
