/*
 * Launch screen that animates the logo and, once the privacy agreement is accepted, waits 1.5
 * seconds before opening MainActivity or the login screen, depending on the saved is_login flag.
 * initData reads the stored is_agree flag: if it is set, the timer starts at once. Otherwise the
 * agreement dialog is shown; onAgree saves the flag, runs the application's deferred
 * initialization and starts the timer, while onDisagree exits.
 */
package com.pelratec.earphone.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.manager.ActivityManager;
import com.pelratec.earphone.ui.dialog.DialogBottomPolicyAgreement;
import com.pelratec.earphone.utils.SPUtil;

public class SplashActivity extends AppActivity implements DialogBottomPolicyAgreement.OnPolicyAgreementListener {

    private ObjectAnimator logoAnimator;
    private AppCompatImageView mIvLogo;

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initView() {
        mIvLogo = findViewById(R.id.iv_logo);
        PropertyValuesHolder alphaHolder = PropertyValuesHolder
                .ofFloat(View.ALPHA, 0.1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f);
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f);
        logoAnimator = ObjectAnimator.ofPropertyValuesHolder(mIvLogo, alphaHolder, scaleXHolder, scaleYHolder);
        logoAnimator.setDuration(2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelled on pause and started again on resume, so the animation replays from the
        // beginning each time the screen returns.
        logoAnimator.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAnimation();
    }

    private void startAnimation() {
        logoAnimator.start();
    }

    @Override
    public void initData() {
        if (SPUtil.getInstance(SplashActivity.this).getBoolean("is_agree")) {
            if (countDownTimer != null) countDownTimer.start();
        } else {
            DialogBottomPolicyAgreement.Builder builder = new DialogBottomPolicyAgreement.Builder(SplashActivity.this);
            builder.setOnPolicyAgreementListener(SplashActivity.this)
                    .show();
        }
    }

    @Override
    public void onAgree() {
        //保存是否同意协议
        SPUtil.getInstance(SplashActivity.this).putBoolean("is_agree", true);
        //初始化，必须在隐私政策和用户协议中同意，才可以执行
        AppApplication.getInstance().initAgree();
        if (countDownTimer != null) countDownTimer.start();
    }

    @Override
    public void onDisagree() {
        // The task goes to the background first; after 300 ms all activities are finished and the
        // process exits.
        moveTaskToBack(false);
        //需要延时退出系统
        postDelayed(() -> {
            ActivityManager.getInstance().finishAllActivities();
            //退出JVM(java虚拟机)，释放所占内存资源,0表示正常退出(非0的都为异常退出)
            System.exit(0);
        }, 300);
    }

    private final CountDownTimer countDownTimer = new CountDownTimer(1500, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // OARegisterActivity writes is_login as true after a successful registration.
            if (SPUtil.getInstance(SplashActivity.this).getBoolean("is_login")) {
                MainActivity.start(SplashActivity.this);
            } else {
                toClass(OALoginActivity.class);
            }
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from navigating after the activity is gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
