/*
 * Collects free-text feedback and submits it through the OA repository. A blank or whitespace-only
 * entry is rejected with a toast, and the input is cleared only when the reply code is 0.
 */
package com.pelratec.earphone.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.hjq.shape.view.ShapeButton;
import com.hjq.shape.view.ShapeEditText;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.repository.CommonRepository;

/**
 * 描述：个人反馈界面
 */
public class MineReportActivity extends AppActivity {
    private ShapeEditText mEtReport;
    private ShapeButton mBtnSubmit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_report;
    }

    @Override
    protected void initView() {
        //输入框
        mEtReport = findViewById(R.id.et_report);
        //提交按钮
        mBtnSubmit = findViewById(R.id.btn_submit);
        // The submit button is the only view registered here, so onClick only acts on it.
        setOnClickListener(mBtnSubmit);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtnSubmit) {
            String content = mEtReport.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                //输入点什么吧~
                toast(R.string.app_mine_report_tips);
                return;
            }
            // showDialog runs only after validation passes. This activity is passed as the
            // callback, and its onDataResult override handles the reply.
            showDialog();
            CommonRepository.mOARepository.createReport(content, this);
        }
    }

    @Override
    public void onDataResult(int code, String msg, Object data) {
        super.onDataResult(code, msg, data);
        if (code == 0) {
            //成功了，就清空内容
            mEtReport.setText("");
        }
    }
}
