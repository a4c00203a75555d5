/*
 * Contact screen with three rows. The email row opens a chooser to compose a message to a support
 * address, and the phone row asks for the call permission and then dials a fixed number. The
 * report row opens MineReportActivity, but only when the stored login flag is set.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.utils.PermissionUtil;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.earphone.views.TopSnackbarFactory;

public class MineConnectActivity extends AppActivity {

    private ShapeLinearLayout mSllEmail;
    private ShapeLinearLayout mSllPhone;
    private ShapeLinearLayout mSllReport;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_connect_me;
    }

    @Override
    protected void initView() {
        mSllEmail = findViewById(R.id.sll_email);
        mSllPhone = findViewById(R.id.sll_phone);
        mSllReport = findViewById(R.id.sll_report);

        setOnClickListener(mSllEmail, mSllPhone, mSllReport);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mSllEmail) {
            sendEmail("support@company.example", "", "");
        }

        if (view == mSllPhone) {
            // The snackbar explains the call permission while the system request is open, and the
            // callback dismisses it whichever way the user answers.
            Snackbar snackbar = TopSnackbarFactory.create(
                    this,
                    getString(R.string.permission_title),
                    getString(R.string.permission_desc_call)
            );
            snackbar.show();

            PermissionUtil.getInstance().requestCallPhonePermission(this, new PermissionUtil.OnPermissionResult() {
                @Override
                public void onPermissionResult(boolean result) {
                    snackbar.dismiss();
                    if (result) {
                        // ACTION_CALL dials straight away, unlike ACTION_DIAL, which is why the
                        // permission has to be granted first.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:+86 400\u20131234567"));
                        startActivity(intent);
                    } else {
                        // On refusal, XXPermissions opens the app's permission settings for the
                        // call permission so it can be granted there.
                        XXPermissions.startPermissionActivity(MineConnectActivity.this,
                                new IPermission[]{PermissionLists.getCallPhonePermission()});
                    }
                }
            });
        }

        if (view == mSllReport) {
            // Login state comes from the is_login preference; visitors get a toast and stay on
            // this screen.
            boolean isLogin = SPUtil.getInstance(this).getBoolean("is_login");
            if (!isLogin) {
                toast(getString(R.string.app_device_visitor_mode));
                return;
            }

            toClass(MineReportActivity.class);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent addressed to one recipient and wraps it in a chooser.
     * If no installed app can handle it, resolveActivity returns null and the tap does nothing
     * instead of throwing ActivityNotFoundException.
     */
    private void sendEmail(String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.app_mine_connect_email)));
        }
    }
}
