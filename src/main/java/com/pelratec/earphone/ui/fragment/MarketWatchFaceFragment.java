/*
 * Lists wallpaper cards from the media repository and opens a preview for the tapped card.
 * initData observes delete results and the card list on shared LiveData, then requests page 1 with
 * 20 items; each delete result triggers that same request again, so the list refreshes. A tap
 * serialises the item to JSON with Gson and sends it, together with this fragment's type, to the
 * preview activity.
 */
package com.pelratec.earphone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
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

public class MarketWatchFaceFragment extends AppFragment<AppActivity> implements BaseAdapter.OnItemClickListener {

    private RecyclerView mRvList;
    private FindWallpaperCardsAdapter mFindWallpaperCardsAdapter;
    private int type;

    /**
     * Type is held in the arguments as well as the field, so a fragment recreated by the system
     * keeps its type.
     */
    public static MarketWatchFaceFragment newInstance(int type) {
        MarketWatchFaceFragment marketWatchFaceFragment = new MarketWatchFaceFragment();
        marketWatchFaceFragment.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        marketWatchFaceFragment.setArguments(args);
        return marketWatchFaceFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_market_watch_face;
    }

    @Override
    protected void initView() {
        if (getArguments() != null) {
            // Falls back to the field's value when the argument is missing, so a type set directly
            // survives.
            type = getArguments().getInt("type", type);
        }
        mRvList = findViewById(R.id.rv_list);
        mFindWallpaperCardsAdapter = new FindWallpaperCardsAdapter(getAttachActivity());
        mFindWallpaperCardsAdapter.setOnItemClickListener(this);
        mRvList.setAdapter(mFindWallpaperCardsAdapter);
    }

    @Override
    protected void initData() {
        // Any delete result, true or false, reloads the first page of 20.
        CommonRepository.mMediaRepository.deleteWallpaperMutableLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                CommonRepository.mMediaRepository.getWallpaperList(20, 1, getAttachActivity());
            }
        });

        CommonRepository.mMediaRepository.wallpaperCardsListMutableLiveData.observe(this, new Observer<List<WallpaperCardResponse.DataBean.ListBean>>() {
            @Override
            public void onChanged(List<WallpaperCardResponse.DataBean.ListBean> listBeans) {
                // A null list is ignored; an empty list clears the items on screen,
                // including after the last card is deleted.
                if (listBeans == null) return;
                mFindWallpaperCardsAdapter.setData(listBeans);
            }
        });
        CommonRepository.mMediaRepository.getWallpaperList(20, 1, getAttachActivity());
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Looks up the tapped item by adapter position.
        final WallpaperCardResponse.DataBean.ListBean item = mFindWallpaperCardsAdapter.getItem(position);
        Intent intent = new Intent(getAttachActivity(), FindWallpaperCardsPreviewActivity.class);
        // The item travels as a JSON string, so the preview screen has to parse it back with the
        // same types.
        intent.putExtra("data", new Gson().toJson(item));
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
