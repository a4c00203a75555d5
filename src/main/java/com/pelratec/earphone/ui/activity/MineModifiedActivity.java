/*
 * Resets the account password with a verification code, by phone or by email. In China both tabs
 * show and phone is preselected; elsewhere the tabs are hidden and email is forced. Every tab
 * change goes through updateTabState, which restyles the tabs, swaps the hint, and clears all
 * fields and the countdown. A send-code tap validates the address and starts a 60-second lock; a
 * submit tap validates address, password, code and the repeated password before calling forget.
 * The index field records which request was sent last, so onDataResult acts only on the reset
 * reply.
 */
package com.pelratec.earphone.ui.activity;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.utils.RegexUtils;

public class MineModifiedActivity extends AppActivity {

    private LinearLayout mLlTabContainer;
    private LinearLayout mLlTabMobile;
    private LinearLayout mLlTabEmail;
    private TextView mTvTabMobile;
    private TextView mTvTabEmail;
    private View mVTabMobileIndicator;
    private View mVTabEmailIndicator;
    private TextView mBtnAreaCode;
    private View mVline;
    private EditText mEtAccount;
    private ImageView mBtnDelete;
    private EditText mEtCode;
    private TextView mBtnCode;
    private EditText mEtPsd;
    private ImageView mBtnPsd;
    private EditText mEtPsdAgain;
    private ImageView mBtnPsdAgain;
    private ShapeButton mBtBind;

    private final String areaCode = "+86";
    /**
     * Trimmed account text, kept current by the watcher; null before the first edit.
     */
    private String account;
    /**
     * True selects the email tab. It hides the area code, switches validation to
     * RegexUtils.isEmail, and sends an empty area code instead of +86.
     */
    private boolean isEmailLogin = false;
    private boolean isInChina;
    private String psd;
    /**
     * Whether the first password field currently shows plain text; each tap on mBtnPsd flips it.
     */
    private boolean isOpenEye;
    private String psdAgain;
    private boolean isOpenEyeAgain;
    /**
     * 0 after a send-code request and 1 after the reset request; only 1 lets onDataResult finish
     * the screen.
     */
    private int index = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_modified;
    }

    @Override
    protected void initView() {
        mBtnAreaCode = findViewById(R.id.btn_area_code);
        mVline = findViewById(R.id.v_line);
        mEtAccount = findViewById(R.id.et_account);
        mBtnDelete = findViewById(R.id.btn_delete);
        mEtCode = findViewById(R.id.et_code);
        mBtnCode = findViewById(R.id.btn_code);
        mEtPsd = findViewById(R.id.et_psd);
        mBtnPsd = findViewById(R.id.btn_psd);
        mEtPsdAgain = findViewById(R.id.et_psd_again);
        mBtnPsdAgain = findViewById(R.id.btn_psd_again);
        mBtBind = findViewById(R.id.btn_bind);
        mLlTabContainer = findViewById(R.id.ll_tab_container);
        mLlTabMobile = findViewById(R.id.ll_tab_mobile);
        mLlTabEmail = findViewById(R.id.ll_tab_email);
        mTvTabMobile = findViewById(R.id.tv_tab_mobile);
        mTvTabEmail = findViewById(R.id.tv_tab_email);
        mVTabMobileIndicator = findViewById(R.id.v_tab_mobile_indicator);
        mVTabEmailIndicator = findViewById(R.id.v_tab_email_indicator);

        mLlTabMobile.setOnClickListener(this);
        mLlTabEmail.setOnClickListener(this);
        mBtnAreaCode.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnCode.setOnClickListener(this);
        mBtnPsd.setOnClickListener(this);
        mBtnPsdAgain.setOnClickListener(this);
        mBtBind.setOnClickListener(this);

        mEtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                account = s.toString().trim();
                if (account.isEmpty()) {
                    mBtnDelete.setVisibility(View.INVISIBLE);
                } else {
                    mBtnDelete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEtPsd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                psd = s.toString().trim();
                // Moves the caret to the trimmed length, which never exceeds the text length; for
                // "ab " it lands at 2, before the trailing space.
                mEtPsd.setSelection(psd.length());
                if (psd.isEmpty()) {
                    mBtnPsd.setVisibility(View.INVISIBLE);
                } else {
                    mBtnPsd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEtPsdAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                psdAgain = s.toString().trim();
                mEtPsdAgain.setSelection(psdAgain.length());
                if (psdAgain.isEmpty()) {
                    mBtnPsdAgain.setVisibility(View.INVISIBLE);
                } else {
                    mBtnPsdAgain.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // isChina decides the mode once at start-up. updateTabState then runs even for this first
        // mode, so the fields and timer start from the same reset state as after a tab switch.
        isInChina = CommonRepository.getInstance().isChina();
        if (!isInChina) {
            mLlTabContainer.setVisibility(View.GONE);
            isEmailLogin = true;
        } else {
            mLlTabContainer.setVisibility(View.VISIBLE);
            isEmailLogin = false;
        }
        updateTabState();
    }

    /**
     * Applies isEmailLogin to the UI: the active tab is black and bold with its indicator shown,
     * the other grey with its indicator hidden, and phone mode also shows the area code and its
     * divider.
     */
    private void updateTabState() {
        if (isEmailLogin) {
            mTvTabMobile.setTextColor(Color.parseColor("#999999"));
            mTvTabMobile.getPaint().setFakeBoldText(false);
            mVTabMobileIndicator.setVisibility(View.INVISIBLE);
            mTvTabEmail.setTextColor(Color.parseColor("#000000"));
            mTvTabEmail.getPaint().setFakeBoldText(true);
            mVTabEmailIndicator.setVisibility(View.VISIBLE);
            mBtnAreaCode.setVisibility(View.GONE);
            mVline.setVisibility(View.GONE);
            mEtAccount.setHint(getString(R.string.app_login_register_account_input_email));
        } else {
            mTvTabMobile.setTextColor(Color.parseColor("#000000"));
            mTvTabMobile.getPaint().setFakeBoldText(true);
            mVTabMobileIndicator.setVisibility(View.VISIBLE);
            mTvTabEmail.setTextColor(Color.parseColor("#999999"));
            mTvTabEmail.getPaint().setFakeBoldText(false);
            mVTabEmailIndicator.setVisibility(View.INVISIBLE);
            mBtnAreaCode.setVisibility(View.VISIBLE);
            mVline.setVisibility(View.VISIBLE);
            mEtAccount.setHint(getString(R.string.app_login_register_account_input_phone));
        }
        // cancel alone would leave the countdown text on the button, so onFinish is called
        // directly to restore the get-code label and re-enable it. countDownTimer is a field
        // initialised at construction, so it already exists when initView calls this, even though
        // it is declared lower in the file.
        countDownTimer.cancel();
        countDownTimer.onFinish();
        mBtnCode.setEnabled(true);
        // Clearing the account also runs its watcher, which resets account to empty and hides the
        // delete button; the same holds for both password fields.
        mEtAccount.setText("");
        mEtCode.setText("");
        mEtPsd.setText("");
        mEtPsdAgain.setText("");
    }

    @Override
    protected void initData() {

    }

    /**
     * 60-second countdown with 1-second ticks. The label shows the seconds left, for example 42 at
     * 42000 ms, and onFinish restores the button.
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
        if (view == mLlTabMobile) {
            // Tapping the tab that is already active returns early, so the form is not wiped.
            if (!isEmailLogin) {
                return;
            }
            isEmailLogin = false;
            updateTabState();
        }
        if (view == mLlTabEmail) {
            if (isEmailLogin) {
                return;
            }
            isEmailLogin = true;
            updateTabState();
        }

        if (view == mBtnDelete) {
            mEtAccount.setText("");
        }

        if (view == mBtnCode) {
            // Validation runs before the timer starts, so a bad address neither sends a request
            // nor locks the button for 60 s.
            if (TextUtils.isEmpty(account)) {
                toast(R.string.app_login_register_account_empty);
                return;
            }
            if (!isEmailLogin) {
                if (!RegexUtils.isMobile(account)) {
                    toast(R.string.app_login_register_account_input_phone);
                    return;
                }
            } else {
                if (!RegexUtils.isEmail(account)) {
                    toast(R.string.app_login_register_account_input_email);
                    return;
                }
            }

            countDownTimer.start();
            toast(R.string.app_register_code_send);
            mBtnCode.setEnabled(false);
            // index goes back to 0 so the send-code reply cannot close the screen, even after an
            // earlier reset attempt.
            index = 0;
            CommonRepository.mOARepository.sendCode(isEmailLogin ? "" : "+86", account, this);
        }

        if (view == mBtnPsd) {
            if (!isOpenEye) {
                mBtnPsd.setImageResource(R.mipmap.ic_psd_open);
                isOpenEye = true;
                // HideReturnsTransformationMethod shows the password as plain text;
                // PasswordTransformationMethod masks it again.
                mEtPsd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mBtnPsd.setImageResource(R.mipmap.ic_psd_off);
                isOpenEye = false;
                mEtPsd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

        if (view == mBtnPsdAgain) {
            if (!isOpenEyeAgain) {
                mBtnPsdAgain.setImageResource(R.mipmap.ic_psd_open);
                isOpenEyeAgain = true;
                mEtPsdAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mBtnPsdAgain.setImageResource(R.mipmap.ic_psd_off);
                isOpenEyeAgain = false;
                mEtPsdAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

        if (view == mBtBind) {
            if (TextUtils.isEmpty(account)) {
                toast(R.string.app_login_register_account_empty);
                return;
            }
            if (!isEmailLogin) {
                if (!RegexUtils.isMobile(account)) {
                    toast(R.string.app_login_register_account_input_phone);
                    return;
                }
            } else {
                if (!RegexUtils.isEmail(account)) {
                    toast(R.string.app_login_register_account_input_email);
                    return;
                }
            }

            // Checks run in this order: account, its format for the active tab, password, code,
            // code format, then a match with the repeated password. The first failure shows its
            // toast and stops.
            if (TextUtils.isEmpty(psd)) {
                toast(R.string.app_login_register_psd_empty);
                return;
            }

            String code = mEtCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                toast(R.string.app_register_code_empty);
                return;
            }

            if (!RegexUtils.isCode4(code)) {
                toast(R.string.app_register_code_4);
                return;
            }

            if (TextUtils.isEmpty(psd)) {
                toast(R.string.app_login_register_psd_empty);
                return;
            }

            // psd is non-empty here, so equals cannot throw; psdAgain is null before its field is
            // edited, which counts as a mismatch.
            if (!psd.equals(psdAgain)) {
                toast(R.string.app_login_register_psd_not_same);
                return;
            }

            // index is set before showDialog and the request, so the reply is recognised as the
            // reset result.
            index = 1;
            showDialog();
            CommonRepository.mOARepository.forget(isEmailLogin ? "" : "+86", account, code, psd, this);
        }
    }

    @Override
    public void onDataResult(int what, String msg, Object obj) {
        super.onDataResult(what, msg, obj);
        // Replies to sendCode (index 0) are ignored here apart from the base handling.
        if (index == 1) {
            // A successful reset shows the server message and closes the screen; other codes get
            // no extra handling in this class.
            if (what == 0) {
                toast(msg);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this activity as click listener from the area-code, delete, code, eye and submit
        // controls.
        super.onDestroy();
        mBtnAreaCode.setOnClickListener(null);
        mBtnDelete.setOnClickListener(null);
        mBtnCode.setOnClickListener(null);
        mBtnPsd.setOnClickListener(null);
        mBtnPsdAgain.setOnClickListener(null);
        mBtBind.setOnClickListener(null);
    }
}
