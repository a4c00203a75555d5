/*
 * Lists the selectable languages and marks the saved one. A tap stores the choice, switches the
 * locale and sends the new language, together with the current time settings, to the BLE device
 * through BLEKit. After a short delay it recreates every open activity so all screens pick up the
 * new strings. The preference holds LanguageEnum.position rather than the row index, and
 * getSelectedIndex converts between the two.
 */
package com.pelratec.earphone.ui.activity;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.manager.ActivityManager;
import com.pelratec.earphone.model.entity.LanguageEnum;
import com.pelratec.earphone.ui.adapter.MineLanguageAdapter;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.LocaleHelper;
import com.pelratec.earphone.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MineLanguageSettingActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    private RecyclerView mRvList;

    private List<LanguageEnum> mLanguageOptions;
    private MineLanguageAdapter mMineLanguageAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_language_setting;
    }

    @Override
    protected void initView() {
        mRvList = findViewById(R.id.rv_list);

        mMineLanguageAdapter = new MineLanguageAdapter(this);
        mMineLanguageAdapter.setOnItemClickListener(this);
        mRvList.setAdapter(mMineLanguageAdapter);
    }

    @Override
    protected void initData() {
        mLanguageOptions = LanguageEnum.getSettingOptions();
        mMineLanguageAdapter.setData(mLanguageOptions);

        int savedIndex = SPUtil.getInstance(this).getInt("language");
        mMineLanguageAdapter.setCheckLanguage(getSelectedIndex(savedIndex));
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        mMineLanguageAdapter.setCheckLanguage(position);

        LanguageEnum selectedLanguage = mLanguageOptions.get(position);
        SPUtil.getInstance(this).putInt("language", selectedLanguage.position);
        ALog.d("--语言--", selectedLanguage.id);
        LocaleHelper.updateLocale(this, selectedLanguage.id);

        // The timestamp is seconds since the epoch, and the zone offset is in seconds, including
        // daylight saving at this moment; for UTC+8, getOffset returns 28800000 ms, which is sent
        // as 28800.
        long timestamp = System.currentTimeMillis() / 1000;
        int timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        boolean is24Hour = DateFormat.is24HourFormat(this);
        // Maps the resolved language code to the device's language number; any code not listed in
        // the switch becomes -1.
        byte protocolLanguage = getProtocolLanguageIndex(LocaleHelper.resolveLanguageCode(selectedLanguage.id));

        BLEKit.getInstance().setTimeLanguage(timestamp, timeZone, is24Hour, protocolLanguage);

        // 延迟一点执行recreate
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setAppLanguage(selectedLanguage);
            }
        }, 500);
    }

    /**
     * Sets the app-wide language code and the application locale before recreating, so rebuilt
     * activities read the new values.
     */
    private void setAppLanguage(LanguageEnum language) {
        // 1. 保存语言代码
        AppApplication.appLanguage = LocaleHelper.resolveLanguageCode(language.id);
        // 2. 更新Application的Locale
        LocaleHelper.updateLocaleForApplication(getApplicationContext(), language.id);

        // 3. 强制所有Activity重建
        List<Activity> activities = new ArrayList<>(ActivityManager.getInstance().getActivityList());
        // The loop walks a copy of the manager's list, so changes the manager makes to its own
        // list while activities recreate do not disturb the iteration; finishing activities are
        // skipped.
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.recreate();
            }
        }
    }

    /**
     * Turns a saved position into a row index by finding the matching enum constant in
     * mLanguageOptions, compared by identity; if the saved language is not offered, row 0 is
     * checked. mLanguageOptions must already be loaded, as initData does first.
     */
    private int getSelectedIndex(int position) {

        LanguageEnum targetLanguage = LanguageEnum.fromPosition(position);

        // 在options中查找对应的索引
        for (int i = 0; i < mLanguageOptions.size(); i++) {
            if (mLanguageOptions.get(i) == targetLanguage) {
                return i;
            }
        }
        return 0;
    }

    private byte getProtocolLanguageIndex(String languageCode) {
        switch (languageCode) {
            case "en":
                return 0;
            case "zh":
                return 1;
            case "es":
                return 2;
            case "ru":
                return 7;
            case "id":
                return 14;
            case "he":
                return 19;
            default:
                return -1;
        }
    }
}
