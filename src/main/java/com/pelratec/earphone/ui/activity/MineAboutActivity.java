/*
 * Shows the app version and opens the user agreement or privacy policy page in BrowserActivity
 * when its label is tapped.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.other.AppConfig;

/**
 *  desc   : 关于我们
 */
public class MineAboutActivity extends AppActivity {
    private TextView mTvVersion;
    private TextView mTvDesc;
    private TextView mTvAgreement;
    private TextView mTvPolicy;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_about_me;
    }

    @Override
    protected void initView() {
        mTvVersion = findViewById(R.id.tv_version);
        mTvDesc = findViewById(R.id.tv_desc);
        mTvAgreement = findViewById(R.id.tv_agreement);
        mTvPolicy = findViewById(R.id.tv_policy);
        // Only the agreement and policy labels receive clicks; the version and description views
        // do not.
        setOnClickListener(mTvAgreement, mTvPolicy);
    }

    @Override
    protected void initData() {
        // The version text comes from AppConfig and is set once when the screen is built.
        mTvVersion.setText(AppConfig.getVersionName());
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == mTvAgreement) {
            // The page path ends with the current app language, so the opened page follows the
            // language the app is using.
            String address = "http://api.vendor.example/api/setting/app/page/userAgreement/" + AppApplication.appLanguage;
            BrowserActivity.start(getActivity(), address);
        }

        if (view == mTvPolicy) {
            String address = "http://api.vendor.example/api/setting/app/page/privacyPolicy/" + AppApplication.appLanguage;
            BrowserActivity.start(getActivity(), address);
        }
    }
}
