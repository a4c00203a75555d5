/*
 * Entry screen for adding a device: the add button opens DeviceBLEActivity, the issues text opens
 * DeviceIssueActivity, and the screen closes itself as soon as the shared connection state reports
 * true.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.repository.CommonRepository;

public class DeviceAddActivity extends AppActivity {

    private ShapeButton mBtnHomeDeviceAdd;
    private TextView mTvIssues;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_add;
    }

    @Override
    protected void initView() {
        mBtnHomeDeviceAdd = findViewById(R.id.btn_home_device_add);
        mTvIssues = findViewById(R.id.tv_issues);

        setOnClickListener(mBtnHomeDeviceAdd, mTvIssues);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtnHomeDeviceAdd) {
            toClass(DeviceBLEActivity.class);
        }

        if (v == mTvIssues) {
            toClass(DeviceIssueActivity.class);
        }
    }

    @Override
    protected void initData() {
        // Observed with this activity as owner, so updates stop when it is destroyed; a false
        // value keeps the screen open.
        CommonRepository.mOARepository.isDeviceConnected.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    finish();
                }
            }
        });
    }


}
