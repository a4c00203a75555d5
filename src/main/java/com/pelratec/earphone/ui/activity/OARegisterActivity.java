/*
 * Registration screen that collects an account (mobile number or email), a verification code and a
 * password entered twice, checks them locally and hands them to CommonRepository.mOARepository.
 * initView binds the views and installs text watchers that copy the fields into account, psd and
 * psdAgain. It then picks mobile or email mode from CommonRepository and calls updateTabState,
 * which resets the countdown and clears all inputs. onClick handles everything else: tab switches,
 * code requests that start a 60-second countdown, password visibility, the agreement checkbox and
 * the register checks. onDataResult stores the login flag and opens MainActivity on code 0.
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
import com.pelratec.earphone.utils.SPUtil;

/**
 * 验证码登录/注册页面
 */
public class OARegisterActivity extends AppActivity {

    /**
     * The views are filled in by initView, and every click listener set there is this activity's
     * onClick, so onClick tells the views apart by comparing references.
     */
    private ShapeButton mBtnRegister;
    private EditText mEtAccount;
    private EditText mEtPsd;
    private ImageView mBtnDelete;
    private ImageView mBtnPsd;
    private ImageView mIvCheck;
    private TextView mBtnCode;
    private TextView mBtnAreaCode;
    private EditText mEtCode;
    private ImageView mBtnPsdAgain;
    private EditText mEtPsdAgain;
    private View mVline;
    private LinearLayout mLlTabContainer;
    private LinearLayout mLlTabMobile;
    private LinearLayout mLlTabEmail;
    private TextView mTvTabMobile;
    private TextView mTvTabEmail;
    private View mVTabMobileIndicator;
    private View mVTabEmailIndicator;

    /**
     * Trimmed copies of the account, password and repeat-password fields, kept current by the text
     * watchers; each stays null until its field first changes, which TextUtils.isEmpty accepts.
     */
    private String account, psd, psdAgain;
    /**
     * True while the first password field shows plain text; each tap on mBtnPsd flips it.
     */
    private boolean isOpenEye;
    // 再次输入密码 切换眼睛
    private boolean isOpenEyeAgain;
    /**
     * Passed to every sendCode and register call, in email mode as well as mobile mode.
     */
    private final String areaCode = "+86";
    //中国区域
    private boolean isInChina;
    /**
     * Flipped by taps on mIvCheck; registration is refused while it is false.
     */
    private boolean isCheck = false;
    /**
     * Chooses which validator (isMobile or isEmail) and which account hint apply; after initView
     * only the tab clicks change it.
     */
    private boolean isEmailLogin = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_oa_register;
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
        mBtnRegister = findViewById(R.id.btn_register);
        mIvCheck = findViewById(R.id.iv_check);
        mLlTabContainer = findViewById(R.id.ll_tab_container);
        mLlTabMobile = findViewById(R.id.ll_tab_mobile);
        mLlTabEmail = findViewById(R.id.ll_tab_email);
        mTvTabMobile = findViewById(R.id.tv_tab_mobile);
        mTvTabEmail = findViewById(R.id.tv_tab_email);
        mVTabMobileIndicator = findViewById(R.id.v_tab_mobile_indicator);
        mVTabEmailIndicator = findViewById(R.id.v_tab_email_indicator);
        // All click listeners route to this activity's onClick.
        mLlTabMobile.setOnClickListener(this);
        mLlTabEmail.setOnClickListener(this);
        mBtnAreaCode.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnCode.setOnClickListener(this);
        mBtnPsd.setOnClickListener(this);
        mBtnPsdAgain.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mIvCheck.setOnClickListener(this);
        mEtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of the trim, an input of only spaces counts as empty: the delete button
                // is hidden and the empty-account check fails.
                account = s.toString().trim();
                if (account.isEmpty()) {
                    mBtnDelete.setVisibility(View.INVISIBLE);
                } else
                    mBtnDelete.setVisibility(View.VISIBLE);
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
                // Moves the cursor to the trimmed length, which is the end of the text unless it
                // has leading or trailing spaces.
                mEtPsd.setSelection(psd.length());
                if (psd.isEmpty()) {
                    mBtnPsd.setVisibility(View.INVISIBLE);
                } else
                    mBtnPsd.setVisibility(View.VISIBLE);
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
                // Handled like the first password field: trimmed copy, cursor moved to the trimmed
                // length, eye button shown only when non-empty.
                psdAgain = s.toString().trim();
                mEtPsdAgain.setSelection(psdAgain.length());
                if (psdAgain.isEmpty()) {
                    mBtnPsdAgain.setVisibility(View.INVISIBLE);
                } else
                    mBtnPsdAgain.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Outside China the tab row is hidden and email mode is forced, so the mobile path can't
        // be reached there.
        isInChina = CommonRepository.getInstance().isChina();
        if (!isInChina) {
            mLlTabContainer.setVisibility(View.GONE);
            isEmailLogin = true;
        } else {
            mLlTabContainer.setVisibility(View.VISIBLE);
            isEmailLogin = false;
        }
        // Runs after the watchers are installed, so clearing the fields here also sets account,
        // psd and psdAgain to empty strings. The countdown timer already exists, because field
        // initializers run at construction, before initView.
        updateTabState();
    }

    @Override
    protected void initData() {

    }

    /**
     * Applies the current mode to the tab text colors, bold state and indicators, shows the
     * area-code label and divider only in mobile mode and sets the account hint. It then resets
     * the code countdown and clears every input, so a switch never carries a half-entered account
     * or code into the other mode.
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
        // cancel only stops further ticks and leaves the button as it was; calling onFinish
        // directly restores the get-code label and enables the button.
        countDownTimer.cancel();
        countDownTimer.onFinish();
        mBtnCode.setEnabled(true);
        // Each setText fires the matching watcher, which rewrites the cached string and hides the
        // delete or eye button.
        mEtAccount.setText("");
        mEtCode.setText("");
        mEtPsd.setText("");
        mEtPsdAgain.setText("");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The isEmailLogin checks make a tap on the tab that is already selected do nothing, so it
        // does not wipe the inputs.
        if (v == mLlTabMobile && isEmailLogin) {
            isEmailLogin = false;
            updateTabState();
        }
        if (v == mLlTabEmail && !isEmailLogin) {
            isEmailLogin = true;
            updateTabState();
        }
        // Clearing the text also fires the account watcher, which hides this button again.
        if (v == mBtnDelete) {
            mEtAccount.setText("");
        }
        if (v == mBtnCode) {
            // The account must be non-empty and match the format for the current mode before the
            // countdown starts and the request is sent.
            if (TextUtils.isEmpty(account))
                toast(R.string.app_login_register_account_empty);
            else {
                if (!isEmailLogin) {
                    if (!RegexUtils.isMobile(account))
                        toast(R.string.app_login_register_account_input_phone);
                    else {
                        // The code button is disabled at once and enabled again by the timer's
                        // onFinish after 60 seconds or by a mode switch, so no second request can
                        // be sent while the countdown runs.
                        countDownTimer.start();
                        toast(R.string.app_register_code_send);
                        mBtnCode.setEnabled(false);
                        CommonRepository.mOARepository.sendCode(areaCode, account, this);
                    }
                } else {
                    if (!RegexUtils.isEmail(account))
                        toast(R.string.app_login_register_account_input_email);
                    else {
                        countDownTimer.start();
                        toast(R.string.app_register_code_send);
                        mBtnCode.setEnabled(false);
                        CommonRepository.mOARepository.sendCode(areaCode, account, this);
                    }
                }
            }
        }
        // Each tap flips isOpenEye and swaps both the icon and the transformation method:
        // HideReturnsTransformationMethod shows the text plainly, PasswordTransformationMethod
        // masks it.
        if (v == mBtnPsd) {
            // 开关密码
            if (!isOpenEye) {
                //切换图标
                mBtnPsd.setImageResource(R.mipmap.ic_psd_open);
                isOpenEye = true;
                //设置EditText文本为可见的
                mEtPsd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mBtnPsd.setImageResource(R.mipmap.ic_psd_off);
                isOpenEye = false;
                //设置EditText文本为隐藏的
                mEtPsd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        // The same toggle for the repeat-password field, tracked separately in isOpenEyeAgain so
        // the two fields can differ.
        if (v == mBtnPsdAgain) {
            // 开关密码
            if (!isOpenEyeAgain) {
                //切换图标
                mBtnPsdAgain.setImageResource(R.mipmap.ic_psd_open);
                isOpenEyeAgain = true;
                //设置EditText文本为可见的
                mEtPsdAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mBtnPsdAgain.setImageResource(R.mipmap.ic_psd_off);
                isOpenEyeAgain = false;
                //设置EditText文本为隐藏的
                mEtPsdAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        // Checks run in a fixed order and stop at the first failure with its own toast: account
        // present, account format for the mode, password present, code present, code passes
        // isCode4, both passwords equal, agreement checked. The progress dialog is shown and
        // register called only when every check passes. The mobile and email branches differ only
        // in the account format check.
        if (v == mBtnRegister) {
            //注册
            if (TextUtils.isEmpty(account))
                toast(R.string.app_login_register_account_empty);
            else {
                if (!isEmailLogin) {
                    if (!RegexUtils.isMobile(account))
                        toast(R.string.app_login_register_account_input_phone);
                    else {
                        if (TextUtils.isEmpty(psd))
                            toast(R.string.app_login_register_psd_empty);
                        else {
                            // The code is read straight from its field here; no watcher caches it.
                            String code = mEtCode.getText().toString().trim();
                            if (TextUtils.isEmpty(code))
                                toast(R.string.app_register_code_empty);
                            else {
                                if (!RegexUtils.isCode4(code))
                                    toast(R.string.app_register_code_4);
                                else {
                                    if (TextUtils.isEmpty(psd)) {
                                        toast(R.string.app_login_register_psd_empty);
                                    } else {
                                        // psd is non-null at this point, so if the repeat field
                                        // was never edited (psdAgain still null), equals returns
                                        // false and the mismatch toast is shown instead of an
                                        // exception.
                                        if (!psd.equals(psdAgain)) {
                                            toast(R.string.app_login_register_psd_not_same);
                                        } else {
                                            if (!isCheck) {
                                                toast(R.string.app_register_regulations_agree);
                                            } else {
                                                // showDialog comes before register, so the dialog is
                                                // already up while the request is pending.
                                                showDialog();
                                                CommonRepository.mOARepository.register(areaCode, account, code, psd, OARegisterActivity.this);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Email mode runs the same chain as above, with isEmail in place of isMobile.
                    if (!RegexUtils.isEmail(account))
                        toast(R.string.app_login_register_account_input_email);
                    else {
                        if (TextUtils.isEmpty(psd))
                            toast(R.string.app_login_register_psd_empty);
                        else {
                            String code = mEtCode.getText().toString().trim();
                            if (TextUtils.isEmpty(code))
                                toast(R.string.app_register_code_empty);
                            else {
                                if (!RegexUtils.isCode4(code))
                                    toast(R.string.app_register_code_4);
                                else {
                                    if (TextUtils.isEmpty(psd)) {
                                        toast(R.string.app_login_register_psd_empty);
                                    } else {
                                        if (!psd.equals(psdAgain)) {
                                            toast(R.string.app_login_register_psd_not_same);
                                        } else {
                                            if (!isCheck) {
                                                toast(R.string.app_register_regulations_agree);
                                            } else {
                                                showDialog();
                                                CommonRepository.mOARepository.register(areaCode, account, code, psd, OARegisterActivity.this);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Toggles the agreement flag and its icon; only the register checks read the flag.
        if (v == mIvCheck) {
            if (!isCheck) {
                mIvCheck.setImageResource(R.mipmap.ic_register_select);
                isCheck = true;
            } else {
                mIvCheck.setImageResource(R.mipmap.ic_register_unselect);
                isCheck = false;
            }
        }
    }

    /**
     * A 60-second countdown with 1-second ticks that relabels mBtnCode with the remaining seconds;
     * a code request starts it and updateTabState cancels it.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // millisUntilFinished / 1000 drops the fraction, so a tick at 59,980 ms shows 59.
            mBtnCode.setText(String.format(getString(R.string.app_register_code_again), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Runs both when the countdown ends and when updateTabState calls it directly.
            mBtnCode.setEnabled(true);
            mBtnCode.setText(R.string.app_register_code_get);
        }
    };

    /**
     * A reply whose data is a String goes only to the base handler. Any other reply shows msg as a
     * toast. When code is 0, it also saves is_login as true (SplashActivity reads this flag on the
     * next launch and opens MainActivity), opens MainActivity and closes this screen.
     */
    @Override
    public void onDataResult(int code, String msg, Object data) {
        super.onDataResult(code, msg, data);
        if (!(data instanceof String)) {
            toast(msg);
            if (code == 0) {
                //保存当前是否可以登陆状态
                SPUtil.getInstance(OARegisterActivity.this).putBoolean("is_login", true);
                toClass(MainActivity.class);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the click listeners that initView set on the action views, so they no longer
        // reference this activity.
        mBtnAreaCode.setOnClickListener(null);
        mBtnDelete.setOnClickListener(null);
        mBtnCode.setOnClickListener(null);
        mBtnPsd.setOnClickListener(null);
        mBtnPsdAgain.setOnClickListener(null);
        mBtnRegister.setOnClickListener(null);
        mIvCheck.setOnClickListener(null);
    }

}
