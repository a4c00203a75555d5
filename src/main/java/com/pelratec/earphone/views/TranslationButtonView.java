/*
 * Submit-style button made of a label and a progress bar, switching between an idle label and a
 * loading state. Both labels start from string resources and can be overridden by the sbv_msg and
 * sbv_msg_loading attributes. startLoading shows the progress bar, swaps the label and disables
 * the container, and stopLoading reverses all three. isLoading reads the progress bar's
 * visibility.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.action.ClickAction;
import com.pelratec.earphone.action.ResourcesAction;

public class TranslationButtonView extends ShapeLinearLayout
        implements ClickAction, ResourcesAction {

    private ShapeTextView mBtnSubmit;
    private ProgressBar mPbLoading;

    private ShapeLinearLayout mSllBtn;
    /**
     * Field initializers run after the superclass constructor, so these defaults are in place
     * before the styled attributes below may replace them.
     */
    private String mMsg = getString(R.string.app_ai_home_translation);
    private String mMsgLoading = getString(R.string.app_ai_home_translating);
    

    public TranslationButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslationButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SubmitButtonView);
        // 未设置属性时保留默认文案
        String msg = typedArray.getString(R.styleable.SubmitButtonView_sbv_msg);
        if (msg != null) {
            mMsg = msg;
        }
        String msgLoading = typedArray.getString(R.styleable.SubmitButtonView_sbv_msg_loading);
        if (msgLoading != null) {
            mMsgLoading = msgLoading;
        }
        typedArray.recycle();
        initView(context);
    }

    public TranslationButtonView(Context context) {
        this(context, null, 0);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_submit_button, this);
        mSllBtn = findViewById(R.id.sll_btn);
        mPbLoading = findViewById(R.id.pb_loading);
        mBtnSubmit = findViewById(R.id.btn_submit);
        // Runs after the attributes are read, so the first label shown already reflects sbv_msg.
        mBtnSubmit.setText(mMsg);
    }


    /**
     *  显示loading
     */
    public void startLoading() {
        // An empty message makes startLoading fall back to mMsgLoading.
        startLoading("");
    }

    /**
     *  显示loading
     */
    public void startLoading(String msg) {
        mPbLoading.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(msg)){
            mBtnSubmit.setText(msg);
        }else {
            mBtnSubmit.setText(mMsgLoading);
        }
        // Selected and disabled together mark the busy state on the container; stopLoading
        // restores both.
        mSllBtn.setSelected(true);
        mSllBtn.setEnabled(false);
    }

    /**
     *  隐藏loading
     */
    public void stopLoading() {
        mPbLoading.setVisibility(GONE);
        // Always restores mMsg, so any custom text passed to startLoading is dropped.
        mBtnSubmit.setText(mMsg);
        mSllBtn.setSelected(false);
        mSllBtn.setEnabled(true);
    }

    /**
     * 是否正在显示 loading
     */
    public boolean isLoading() {
        // The result follows the progress bar's visibility, so any other code that shows or hides
        // that bar also changes it.
        return mPbLoading != null && mPbLoading.getVisibility() == VISIBLE;
    }
}
