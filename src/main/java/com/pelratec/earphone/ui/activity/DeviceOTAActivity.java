/*
 * Firmware-upgrade screen on which pressing the OTA button starts a rotating loading animation on
 * an image. The animation is loaded once in initView and cleared in onDestroy.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;

/**
 *    desc   : 设备升级界面
 */
public class DeviceOTAActivity extends AppActivity {

    private ImageView mIvLoading;
    private ShapeButton mBtnOta;

    private Animation animation;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_ota;
    }

    @Override
    protected void initView() {
        mIvLoading = findViewById(R.id.iv_loading);

        setOnClickListener(mBtnOta = findViewById(R.id.btn_ota));

        // The linear interpolator keeps the rotation at a constant speed.
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_loading_shun);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        animation.setInterpolator(linearInterpolator);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mBtnOta) {
            // Starting the animation is the only thing the button does in this class.
            mIvLoading.startAnimation(animation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the running animation on the image and drops the reference once the activity is
        // destroyed.
        mIvLoading.clearAnimation();
        animation = null;
    }
}
