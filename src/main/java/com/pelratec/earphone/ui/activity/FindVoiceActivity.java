package com.pelratec.earphone.ui.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.widget.layout.SettingBar;

public class FindVoiceActivity extends AppActivity {
    private SettingBar mSbFindVoice;
    private RecyclerView mRvLikeList;
    private RecyclerView mRvList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_voice;
    }

    /**
     * The views are looked up but no adapters or listeners are set yet.
     */
    @Override
    protected void initView() {
        mSbFindVoice = findViewById(R.id.sb_find_voice);
        mRvLikeList = findViewById(R.id.rv_like_list);
        mRvList = findViewById(R.id.rv_list);
    }

    /**
     * Defers to the base class only; no view here is registered for clicks.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void initData() {


    }
}
