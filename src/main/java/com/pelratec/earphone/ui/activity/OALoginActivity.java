/*
 * Signs the user in by phone number or email with a password, or lets them continue as a visitor.
 * CommonRepository's isChina result decides whether the phone/email tabs appear, and isEmailLogin
 * selects the validator and hint. A login request is sent only after the account, the password and
 * the agreement checkbox pass. onDataResult then stores is_login as true through SPUtil and opens
 * MainActivity, while the visitor path stores false and opens it directly. The register and
 * forget-password buttons open their own screens.
 */
package com.pelratec.earphone.ui.activity;

import android.graphics.Color;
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
 * describe：登录界面
 */
public class OALoginActivity extends AppActivity {
    /**
     * Nothing here reassigns it, so every login sends "+86", in email mode too.
     */
    private String areaCode = "+86";//默认国家区号为中国
    private TextView mBtnAreaCode;//国家区号按钮
    private View mVline;
    private EditText mEtAccount;//账户输入框
    private ImageView mBtnDelete;//删除按钮
    private EditText mEtPsd;//密码输入框
    private ImageView mBtnPsd;//显示或隐藏密码
    private TextView mBtnRegister;//注册按钮
    private TextView mBtnForget;//忘记密码按钮
    private ShapeButton mBtnLogin;//登录按钮
    private ImageView mIvCheck;//协议勾选
    private TextView mTvRegulations;//协议
    private LinearLayout mBtnVisitor;//游客登录
    //登录切换Tab标签
    private LinearLayout mLlTabContainer, mLlTabMobile, mLlTabEmail;
    private TextView mTvTabMobile, mTvTabEmail;
    private View mVTabMobileIndicator, mVTabEmailIndicator;

    /**
     * Read once in initView from CommonRepository; it fixes whether the tabs are shown for the
     * life of this screen.
     */
    private boolean isInChina;//是否在国内

    private String account;//用户名
    private String psd;//密码
    private boolean isOpenEye = false;//是否可见密码
    private boolean isEmailLogin = false;//是否是邮箱登录
    /**
     * Flipped only by taps on mIvCheck; login is refused while it is false.
     */
    private boolean isCheck = false;//是否同意协议

    @Override
    protected int getLayoutId() {
        return R.layout.activity_oa_login;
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
        //密码输入框
        mEtPsd = findViewById(R.id.et_psd);
        //密码
        mBtnPsd = findViewById(R.id.btn_psd);
        //注册按钮
        mBtnRegister = findViewById(R.id.btn_register);
        //忘记密码
        mBtnForget = findViewById(R.id.btn_forget);
        //登录按钮
        mBtnLogin = findViewById(R.id.btn_login);
        //协议勾选
        mIvCheck = findViewById(R.id.iv_check);
        //协议文本
        mTvRegulations = findViewById(R.id.tv_regulations);
        //游客登录
        mBtnVisitor = findViewById(R.id.btn_visitor);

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
        mBtnPsd.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mBtnForget.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mIvCheck.setOnClickListener(this);

        mBtnVisitor.setOnClickListener(this);
        //添加输入监听
        mEtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Tracks the trimmed account and shows the delete button only when it is non-blank.
            // setText("") from the delete button or a tab switch also runs this, which empties
            // account.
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
                // The caret goes to the trimmed length, which is never past the end; typing "pw "
                // puts it at 2, before the trailing space.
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

        //国内默认手机号登录，国外只能邮箱登录
        isInChina = CommonRepository.getInstance().isChina();
        // When not in China the tab row is hidden and email is the only mode; when in China, phone
        // is the default.
        if (!isInChina) {
            mLlTabContainer.setVisibility(View.GONE);
            isEmailLogin = true;
        } else {
            mLlTabContainer.setVisibility(View.VISIBLE);
            isEmailLogin = false;
        }
        // Runs after the watchers are attached, so the field clearing in updateTabState also
        // resets account and psd.
        updateTabState();
    }

    /**
     * Restyles the two tabs for the current mode and shows the area-code button and divider only
     * in phone mode. It also swaps the account hint and clears both inputs.
     */
    private void updateTabState() {
        //刷新ui
        if (isEmailLogin) {
            //邮箱登录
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
        //重置输入框
        mEtAccount.setText("");
        mEtPsd.setText("");
    }

    /**
     * Each branch is an independent if keyed on the clicked view, so at most one matches; a failed
     * check returns without sending anything.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        //Tab标签-手机
        if (v == mLlTabMobile) {
            //如果当前是手机号登录方式就不用切换了
            if(!isEmailLogin)return;
            // The guard above keeps the typed input when the active tab is tapped, since
            // updateTabState clears it.
            isEmailLogin = false;
            updateTabState();
        }

        //Tab标签-邮箱
        if (v == mLlTabEmail) {
            //如果当前是邮箱登录方式就不用切换了
            if(isEmailLogin)return;
            isEmailLogin = true;
            updateTabState();
        }

        //删除账号
        if (v == mBtnDelete) {
            // The account watcher then hides the delete button and empties account.
            mEtAccount.setText("");
        }

        //密码眼睛
        if (v == mBtnPsd) {
            //如果眼睛没睁开
            if (!isOpenEye) {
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

        //注册
        if (v == mBtnRegister) {
            toClass(OARegisterActivity.class);
        }

        //找回密码
        if (v == mBtnForget) {
            toClass(OAForgetActivity.class);
        }

        //登录
        if (v == mBtnLogin) {
            //账号判空
            if (TextUtils.isEmpty(account)) {
                // Checks run in order: non-empty account, format for the active mode, non-empty
                // password, then the agreement. The first failure shows its toast and stops.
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
            //用户协议
            if (!isCheck) {
                toast(R.string.app_register_regulations_agree);
                return;
            }

            // showDialog is called only once every check passes; this activity is the callback for
            // the login reply.
            showDialog();
            //登录
            CommonRepository.mOARepository.login(areaCode, account, psd, this);
        }

        //点击协议选择
        if (v == mIvCheck) {

            // Swaps the checkbox image along with the flag, so the icon always matches isCheck.
            if (!isCheck) {
                mIvCheck.setImageResource(R.mipmap.ic_register_select);
                isCheck = true;
            } else {
                mIvCheck.setImageResource(R.mipmap.ic_register_unselect);
                isCheck = false;
            }
        }

        //游客登录
        if (v == mBtnVisitor) {
            // Visitor entry writes is_login as false before opening MainActivity and finishing,
            // which overwrites an earlier true value.
            SPUtil.getInstance(this).putBoolean("is_login", false);
            toClass(MainActivity.class);
            finish();
        }
    }

    @Override
    public void onDataResult(int code, String msg, Object data) {
        super.onDataResult(code, msg, data);
        // A reply with code 0 counts as a successful login; any other code shows the reply's
        // message and stays on this screen.
        if (code == 0) {
            SPUtil.getInstance(this).putBoolean("is_login", true);
            toClass(MainActivity.class);
            finish();
        } else {
            toast(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the button listeners after the base teardown.
        mBtnAreaCode.setOnClickListener(null);
        mBtnDelete.setOnClickListener(null);
        mBtnPsd.setOnClickListener(null);
        mBtnRegister.setOnClickListener(null);
        mBtnForget.setOnClickListener(null);
        mBtnLogin.setOnClickListener(null);
        mIvCheck.setOnClickListener(null);
        mBtnVisitor.setOnClickListener(null);
    }

    /**
     * Nothing to load; setup happens in initView.
     */
    @Override
    protected void initData() {

    }
}
