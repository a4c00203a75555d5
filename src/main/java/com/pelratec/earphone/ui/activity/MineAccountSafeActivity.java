/*
 * Account-security screen: it shows the bound phone and email, opens the bind and password
 * screens, and offers logout and account cancellation, each behind a confirmation dialog. Logout
 * is local only: it clears the stored token, login flag and bound MAC, closes every activity and
 * opens the login screen. Cancellation goes through the repository's logout call, and the same
 * cleanup, plus clearing every database table, runs only when onDataResult reports what == 0.
 */
package com.pelratec.earphone.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.manager.ActivityManager;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AccountEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.dialog.DialogMiddleTips;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.widget.layout.SettingBar;

public class MineAccountSafeActivity extends AppActivity {
    private SettingBar mSbBindPhone;
    private SettingBar mSbBindEmail;
    private SettingBar mSbModifiedPsd;
    private SettingBar mSbAccountCancellation;
    private ShapeButton mBtnLogout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_safe_account;
    }

    @Override
    protected void initView() {
        mSbBindPhone = findViewById(R.id.sb_bind_phone);
        mSbBindEmail = findViewById(R.id.sb_bind_email);
        mSbModifiedPsd = findViewById(R.id.sb_modified_psd);
        mSbAccountCancellation = findViewById(R.id.sb_account_cancellation);
        mBtnLogout = findViewById(R.id.btn_logout);

        setOnClickListener(mSbBindPhone, mSbBindEmail, mSbModifiedPsd, mSbAccountCancellation, mBtnLogout);
    }

    @Override
    protected void initData() {
        // 非国内环境隐藏绑定手机
        if (!CommonRepository.getInstance().isChina()){
            mSbBindPhone.setVisibility(View.GONE);
        }

        // Phone and email are read from the locally stored user; nothing is fetched from the
        // server on this screen.
        AccountEntity user = CommonRepository.mOARepository.getLocalUser();
        String email = user.getEmail();
        String phone = user.getPhone();

        // An empty or null value leaves the bar's right text as the layout sets it, so nothing is
        // shown in place of a missing binding.
        if (!TextUtils.isEmpty(phone)){
            mSbBindPhone.setRightText(phone);
        }

        if (!TextUtils.isEmpty(email)){
            mSbBindEmail.setRightText(email);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mSbBindPhone) {
            Bundle bundle = new Bundle();
            // The same bind screen serves both cases, and this int under the same key tells it
            // apart: 0 here, 1 for email.
            bundle.putInt("bind_phone_or_email", 0);
            toClass(MineBindActivity.class, bundle);
        }

        if (view == mSbBindEmail) {
            Bundle bundle = new Bundle();
            bundle.putInt("bind_phone_or_email", 1);
            toClass(MineBindActivity.class, bundle);
        }

        if (view == mSbModifiedPsd) {
            toClass(MineModifiedActivity.class);
        }

        // Cancellation reaches the repository only after the user confirms the dialog.
        if (view == mSbAccountCancellation) {
            new DialogMiddleTips.Builder(this)
                    .setTitle(getString(R.string.app_tip))
                    .setMessage(getString(R.string.app_logout_cancel))
                    .setOnSureListener(new DialogMiddleTips.OnSureListener() {
                        @Override
                        public void onSure() {
                            logout();
                        }
                    }).show();

        }

        if (view == mBtnLogout) {
            new DialogMiddleTips.Builder(this)
                    .setTitle(getString(R.string.app_tip))
                    .setMessage(getString(R.string.app_logout))
                    .setOnSureListener(new DialogMiddleTips.OnSureListener() {
                        @Override
                        public void onSure() {
                            // The session keys are cleared before the activities close; the
                            // database is left as it is, unlike in the cancellation path.
                            SPUtil.getInstance(MineAccountSafeActivity.this).removeObject("token", "is_login", "bind_mac");
                            ActivityManager.getInstance().finishAllActivities();
                            // The login screen starts after finishAllActivities, so it ends up as
                            // the only screen left.
                            startActivity(OALoginActivity.class);
                        }
                    }).show();
        }
    }

    private void logout() {
        // Passes this activity to the repository; this screen reacts to the outcome only in
        // onDataResult.
        CommonRepository.mOARepository.logout(this);
    }

    @Override
    public void onDataResult(int what, String result, Object data) {
        super.onDataResult(what, result, data);
        // Any what other than 0 is left to the base class, and the user stays on this screen still
        // signed in.
        if (what == 0) {
            SPUtil.getInstance(this).removeObject("token", "is_login", "bind_mac");
            // Unlike plain logout, cancellation also clears every database table, so no local
            // account data is kept.
            BaseDatabase.getInstance(this).clearAllTables();
            ActivityManager.getInstance().finishAllActivities();
            startActivity(OALoginActivity.class);
        }
    }
}
