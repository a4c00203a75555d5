/*
 * Binds a new phone number or email to the account in two steps. A send-code tap starts a
 * 60-second resend countdown and asks the repository to send a code to the typed address. A bind
 * tap checks the address and a 4-character code, then calls bindPhone or bindEmail. The text
 * watcher keeps account in step with the input, bindType comes from the launching intent's bundle,
 * and isSendCode records which of the two requests the next onDataResult reply belongs to.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.repository.CommonRepository;

/**
 * Screen that binds a new phone number (bindType 0) or email (bindType 1) to the account, using a
 * verification code sent to that address.
 */
public class MineBindActivity extends AppActivity {

    private TextView mBtnAreaCode;
    private View mVLine;
    private EditText mEtAccount;
    private ImageView mBtnDelete;
    private EditText mEtCode;
    private TextView mBtnCode;
    private ShapeButton mBtnBind;

    private final String areaCode = "+86";
    /**
     * Trimmed copy of the account field, rewritten on every edit by the watcher in initView; it is
     * null until the first edit, which TextUtils.isEmpty treats as empty.
     */
    private String account;
    /**
     * 0 binds a phone and 1 an email. It stays -1 when the intent carries no bundle; then no
     * title, hint or empty-account toast is chosen, and a bind tap sends nothing.
     */
    private int bindType = -1;
    /**
     * True after a send-code tap and false after a bind tap; onDataResult uses it so that only a
     * successful bind refreshes the user and closes the screen.
     */
    private boolean isSendCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_bind;
    }

    @Override
    protected void initView() {
        mBtnAreaCode = findViewById(R.id.btn_area_code);
        mVLine = findViewById(R.id.v_line);
        mEtAccount = findViewById(R.id.et_account);
        mBtnDelete = findViewById(R.id.btn_delete);
        mEtCode = findViewById(R.id.et_code);
        mBtnCode = findViewById(R.id.btn_code);
        mBtnBind = findViewById(R.id.btn_bind);

        setOnClickListener(mBtnCode, mBtnBind);

        mEtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                account = s.toString().trim();
                if (account.isEmpty()) {
                    // INVISIBLE rather than GONE, so the hidden button still takes its space and
                    // the row keeps its width.
                    mBtnDelete.setVisibility(View.INVISIBLE);
                } else {
                    mBtnDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("data_bundle");
            if (bundle != null) {
                bindType = bundle.getInt("bind_phone_or_email");
            }
        }

        if (bindType == 0) {
            setTitle(R.string.app_mine_bind_phone);
            mEtAccount.setHint(R.string.app_login_register_account_new_phone);
        }
        if (bindType == 1) {
            mBtnAreaCode.setVisibility(View.GONE);
            mVLine.setVisibility(View.GONE);
            setTitle(R.string.app_mine_bind_email);
            mEtAccount.setHint(R.string.app_login_register_account_new_email);
        }
    }

    /**
     * Drives the resend label for 60 s in 1 s ticks; at 59000 ms left the label is formatted with
     * 59. onFinish re-enables the button that the send-code tap disabled.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mBtnCode.setText(String.format(getString(R.string.app_register_code_again), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            mBtnCode.setEnabled(true);
            mBtnCode.setText(R.string.app_register_code_get);
        }
    };

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mBtnDelete) {
            mEtAccount.setText("");
        }

        if (view == mBtnCode) {
            isSendCode = true;

            // This check runs before the timer starts, so an empty address neither sends a request
            // nor locks the button.
            if (TextUtils.isEmpty(account)) {
                if (bindType == 0) {
                    toast(R.string.app_login_register_phone_empty);
                }
                if (bindType == 1) {
                    toast(R.string.app_login_register_email_empty);
                }
                return;
            }

            // The countdown starts and the button is disabled before the request is made, so a
            // second tap cannot send again until onFinish runs, whatever the reply.
            countDownTimer.start();
            toast(R.string.app_register_code_send);
            mBtnCode.setEnabled(false);
            CommonRepository.mOARepository.sendCode("+86", account, this);
        }

        if (view == mBtnBind) {
            isSendCode = false;

            if (TextUtils.isEmpty(account)) {
                if (bindType == 0) {
                    toast(R.string.app_login_register_phone_empty);
                }
                if (bindType == 1) {
                    toast(R.string.app_login_register_email_empty);
                }
                return;
            }

            String code = mEtCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                toast(R.string.app_register_code_empty);
                return;
            }

            // Only the length is checked here, so any 4 characters pass after trimming, for
            // example "12ab".
            if (code.length() != 4) {
                toast(R.string.app_register_code_4);
                return;
            }

            if (bindType == 0) {
                // showDialog runs only inside a matched bindType branch, so no dialog appears when
                // bindType is -1.
                showDialog();
                CommonRepository.mOARepository.bindPhone(areaCode, account, code, this);
            }
            if (bindType == 1) {
                showDialog();
                CommonRepository.mOARepository.bindEmail(areaCode, account, code, this);
            }
        }
    }

    @Override
    public void onDataResult(int what, String msg, Object obj) {
        super.onDataResult(what, msg, obj);
        // what 0 counts as success. After a bind it reloads the user through getUser and finishes;
        // after a send-code the screen stays open. Any other value shows the server message, for
        // either request.
        if (what == 0) {
            if (!isSendCode) {
                CommonRepository.mOARepository.getUser();
                finish();
            }
        } else {
            toast(msg);
        }
    }
}
