/*
 * Shows a find-music screen with two switches and a setting bar. Tapping the bar opens
 * FindVoiceActivity, and each switch has its own checked-change listener set in initView.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.widget.layout.SettingBar;

/**
 * 发现音乐主界面
 * */
public class FindMusicActivity extends AppActivity {
    private Switch mSwitchDustRemoval;
    private Switch mSwitchDrainage;
    private SettingBar mSbFindVoice;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_music;
    }

    @Override
    protected void initView() {
        mSbFindVoice = findViewById(R.id.sb_find_voice);
        mSwitchDustRemoval = findViewById(R.id.switch_dust_removal);
        mSwitchDrainage = findViewById(R.id.switch_drainage);

        // Only the setting bar goes through onClick; the switches report their changes through
        // their own listeners instead.
        setOnClickListener(mSbFindVoice);

        mSwitchDustRemoval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            }
        });

        mSwitchDrainage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            }
        });

    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mSbFindVoice) {
            toClass(FindVoiceActivity.class);
        }
    }


    @Override
    protected void initData() {

    }


}
