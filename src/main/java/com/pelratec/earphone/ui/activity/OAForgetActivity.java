/*
 * Resets a forgotten password by phone number or email: the user requests a verification code,
 * then submits the account, the code and a new password typed twice. CommonRepository's isChina
 * result decides whether the phone/email tab row is shown; when false, the screen is locked to
 * email. The isEmailLogin flag picks the validator and hint, and updateTabState clears every input
 * and resets the code button on each switch. The index field tells onDataResult which request is
 * answering, so only the reset reply closes the screen or shows an error.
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

/**
 * describe：找回密码（忘记密码）
 */
public class OAForgetActivity extends AppActivity {
    /**
     * Sent with both sendCode and forget whichever tab is active, since nothing here reassigns it.
     */
    private final String areaCode = "+86";//默认国家区号为中国
    private TextView mBtnAreaCode;//国家区号按钮
    private View mVline;
    private EditText mEtAccount;//账户输入框
    private ImageView mBtnDelete;//删除按钮
    private EditText mEtCode;//验证码输入框
    private TextView mBtnCode;//获取验证码按钮
    private EditText mEtPsd;//密码输入框
    private ImageView mBtnPsd;//显示或隐藏密码
    private EditText mEtPsdAgain;//重复密码输入框
    private ImageView mBtnPsdAgain;//重复显示或隐藏密码
    private ShapeButton mBtnFind;//找回密码按钮

    //登录切换Tab标签
    private LinearLayout mLlTabContainer, mLlTabMobile, mLlTabEmail;
    private TextView mTvTabMobile, mTvTabEmail;
    private View mVTabMobileIndicator, mVTabEmailIndicator;

    /**
     * Read once in initView; false hides the tab row and forces email mode.
     */
    private boolean isInChina;//是否在国内
    private boolean isEmailLogin = false;//是否是邮箱登录

    private String account;//用户名
    private String psd;//密码
    private String psdAgain;//再次输入密码

    private boolean isOpenEye;//密码是否可见
    private boolean isOpenEyeAgain;//密码是否可见

    /**
     * Tags the last request: 0 after sendCode, 1 after forget. onDataResult acts only on 1, so the
     * send-code reply is left to the base class.
     */
    private int index = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_oa_forget;
    }

    @Override
    protected void initView() {
        //区号按钮
        mBtnAreaCode = findViewById(R.id.btn_area_code);
        //输入框分割线
        mVline = findViewById(R.id.v_line);
        //用户名输入框
        mEtAccount = findViewById(R.id.et_account);
        //删除账号按钮
        mBtnDelete = findViewById(R.id.btn_delete);
        //验证码
        mEtCode = findViewById(R.id.et_code);
        //获取验证码按钮
        mBtnCode = findViewById(R.id.btn_code);
        //密码输入框
        mEtPsd = findViewById(R.id.et_psd);
        //密码
        mBtnPsd = findViewById(R.id.btn_psd);
        //密码输入框
        mEtPsdAgain = findViewById(R.id.et_psd_again);
        //密码
        mBtnPsdAgain = findViewById(R.id.btn_psd_again);
        //找回按钮
        mBtnFind = findViewById(R.id.btn_find);

        //登录切Tab换标签
        //最外层容器
        mLlTabContainer = findViewById(R.id.ll_tab_container);
        //手机号登录容器
        mLlTabMobile = findViewById(R.id.ll_tab_mobile);
        //邮箱登录容器
        mLlTabEmail = findViewById(R.id.ll_tab_email);
        //手机号
        mTvTabMobile = findViewById(R.id.tv_tab_mobile);
        //邮箱
        mTvTabEmail = findViewById(R.id.tv_tab_email);
        //手机号登录下的指示
        mVTabMobileIndicator = findViewById(R.id.v_tab_mobile_indicator);
        //邮箱登录下的指示
        mVTabEmailIndicator = findViewById(R.id.v_tab_email_indicator);

        //设置点击监听
        mLlTabMobile.setOnClickListener(this);
        mLlTabEmail.setOnClickListener(this);
        mBtnAreaCode.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnCode.setOnClickListener(this);
        mBtnPsd.setOnClickListener(this);
        mBtnPsdAgain.setOnClickListener(this);
        mBtnFind.setOnClickListener(this);
        //添加输入监听
        mEtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps account in step with the field and shows the delete button only while it holds
            // non-blank text. Clearing the field through setText also runs this, so account
            // becomes empty too.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //账号
                account = s.toString().trim();
                //如果账号内容为空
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
        //添加输入监听
        mEtPsd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //密码
                psd = s.toString().trim();
                // Places the caret at the trimmed length, which never exceeds the text length, so
                // setSelection stays in range; for "ab " the caret goes to 2, before the trailing
                // space.
                mEtPsd.setSelection(psd.length());
                //如果密码内容为空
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
        //添加输入监听
        mEtPsdAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //密码
                psdAgain = s.toString().trim();
                // Same handling for the repeat field; psdAgain is compared with psd only when the
                // reset is submitted.
                mEtPsdAgain.setSelection(psdAgain.length());
                //如果密码内容为空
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

        //添加登录切换Tab标签
        isInChina = CommonRepository.getInstance().isChina();
        // When not in China only email is offered, so the tab row is hidden and email mode is
        // forced.
        if (!isInChina) {
            mLlTabContainer.setVisibility(View.GONE);
            isEmailLogin = true;
        } else {
            mLlTabContainer.setVisibility(View.VISIBLE);
            isEmailLogin = false;
        }
        // The watchers above are registered before this call, so its clearing of the fields also
        // resets account, psd and psdAgain.
        updateTabState();
    }

    //更新Tab标签状态
    private void updateTabState() {
        //刷新ui
        if (isEmailLogin) {
            //邮箱登录
            mTvTabMobile.setTextColor(Color.parseColor("#999999"));
            // Email mode greys and unbolds the phone tab, highlights the email tab, and hides the
            // area-code button and its divider.
            mTvTabMobile.getPaint().setFakeBoldText(false);
            mVTabMobileIndicator.setVisibility(View.INVISIBLE);
            mTvTabEmail.setTextColor(Color.parseColor("#000000"));
            mTvTabEmail.getPaint().setFakeBoldText(true);
            mVTabEmailIndicator.setVisibility(View.VISIBLE);
            mBtnAreaCode.setVisibility(View.GONE);
            mVline.setVisibility(View.GONE);
            mEtAccount.setHint(getString(R.string.app_login_register_account_input_email));
        } else {
            //手机号登录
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
        //重置按钮
        countDownTimer.cancel();
        // The timer field is initialised when the activity is constructed, before initView calls
        // this, so it is never null here. Calling onFinish directly after cancel restores the
        // button label, so a countdown started under the other tab does not carry over.
        countDownTimer.onFinish();
        mBtnCode.setEnabled(true);
        //重置输入框
        mEtAccount.setText("");
        // Clearing the code field as well means a code requested for the previous account type is
        // not resubmitted.
        mEtCode.setText("");
        mEtPsd.setText("");
        mEtPsdAgain.setText("");
    }

    //获取验证码倒计时
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        // Counts down 60 seconds, ticking every second; whole seconds are shown by long division,
        // so 59400 ms remaining displays as 59.
        @Override
        public void onTick(long millisUntilFinished) {
            mBtnCode.setText(String.format(getString(R.string.app_register_code_again), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Re-enables the button and restores the get-code label, either when the 60 seconds
            // run out or when updateTabState calls this directly.
            mBtnCode.setEnabled(true);
            mBtnCode.setText(R.string.app_register_code_get);
        }
    };

    /**
     * Each branch compares v with one view, so at most one runs; a failed check returns from the
     * whole method.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        //Tab标签-手机号
        if (v == mLlTabMobile) {
            //如果当前是手机号登录方式就不用切换了
            if (!isEmailLogin) return;
            // Switching tabs runs updateTabState, which clears all inputs and the countdown; the
            // guard above skips that when the tab is already active.
            isEmailLogin = false;
            updateTabState();
        }

        //Tab标签-邮箱
        if (v == mLlTabEmail) {
            //如果当前是邮箱登录方式就不用切换了
            if (isEmailLogin) return;
            isEmailLogin = true;
            updateTabState();
        }

        //删除账号
        if (v == mBtnDelete) {
            // The account watcher then hides this button and empties account.
            mEtAccount.setText("");
        }

        //获取验证码
        if (v == mBtnCode) {
            //账号判空
            if (TextUtils.isEmpty(account)) {
                toast(R.string.app_login_register_account_empty);
                return;
            }
            //正则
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

            //倒计时60秒
            countDownTimer.start();
            // The account checks match the reset branch: non-empty, then isMobile in phone mode or
            // isEmail in email mode. The countdown starts and the button is disabled before
            // sendCode, so further taps do nothing until onFinish re-enables it.
            toast(R.string.app_register_code_send);
            mBtnCode.setEnabled(false);
            //发送验证码
            index = 0;
            // index 0 makes onDataResult skip this reply, so a failed send neither finishes the
            // screen nor stops the countdown.
            CommonRepository.mOARepository.sendCode(areaCode, account, this);
        }

        //密码眼睛
        if (v == mBtnPsd) {
            //如果眼睛没睁开
            if (!isOpenEye) {
                // Toggles between HideReturnsTransformationMethod, which shows the text, and
                // PasswordTransformationMethod, swapping the eye icon and isOpenEye together so
                // they stay in step.
                mBtnPsd.setImageResource(R.mipmap.ic_psd_open);
                isOpenEye = true;
                //设置为可见
                mEtPsd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mBtnPsd.setImageResource(R.mipmap.ic_psd_off);
                isOpenEye = false;
                mEtPsd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

        //密码眼睛
        if (v == mBtnPsdAgain) {
            //如果眼睛没睁开
            if (!isOpenEyeAgain) {
                // Same toggle for the repeat field, with its own flag so each field is shown or
                // hidden independently.
                mBtnPsdAgain.setImageResource(R.mipmap.ic_psd_open);
                isOpenEyeAgain = true;
                //设置为可见
                mEtPsdAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mBtnPsdAgain.setImageResource(R.mipmap.ic_psd_off);
                isOpenEyeAgain = false;
                mEtPsdAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

        //找回密码
        if (v == mBtnFind) {
            //账号判空
            if (TextUtils.isEmpty(account)) {
                toast(R.string.app_login_register_account_empty);
                return;
            }
            //正则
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
            //密码判空
            if (TextUtils.isEmpty(psd)) {
                toast(R.string.app_login_register_psd_empty);
                return;
            }

            //获取验证码
            String code = mEtCode.getText().toString().trim();
            // The code is read from the field at submit time rather than tracked by a watcher; it
            // must be non-empty and pass isCode4.
            if (TextUtils.isEmpty(code)) {
                toast(R.string.app_register_code_empty);
                return;
            }
            //验证码格式校验
            if (!RegexUtils.isCode4(code)) {
                toast(R.string.app_register_code_4);
                return;
            }
            //密码判空
            if (TextUtils.isEmpty(psd)) {
                toast(R.string.app_login_register_psd_empty);
                return;
            }
            //两次密码不一致
            if (!psd.equals(psdAgain)) {
                // equals is called on psd, which the earlier check makes non-empty; an empty or
                // null psdAgain fails it and shows the mismatch toast.
                toast(R.string.app_login_register_psd_not_same);
                return;
            }
            //找回密码
            index = 1;
            // index 1 marks this as the reset request, so its reply is the one onDataResult acts
            // on.
            showDialog();
            CommonRepository.mOARepository.forget(areaCode, account, code, psd, this);
        }
    }

    @Override
    public void onDataResult(int code, String msg, Object data) {
        super.onDataResult(code, msg, data);
        //忘记密码
        if (index == 1) {
            // On code 0 the screen closes; any other code shows the reply's message.
            if (code == 0) {
                finish();
            } else {
                toast(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the button click listeners after the base teardown.
        mBtnAreaCode.setOnClickListener(null);
        mBtnDelete.setOnClickListener(null);
        mBtnCode.setOnClickListener(null);
        mBtnPsd.setOnClickListener(null);
        mBtnPsdAgain.setOnClickListener(null);
        mBtnFind.setOnClickListener(null);
    }

    /**
     * Nothing to load; all setup happens in initView.
     */
    @Override
    protected void initData() {

    }
}
