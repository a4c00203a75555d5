/*
 * Inflates the area-code layout and keeps a reference to its RecyclerView; neither method here
 * fills the list, as initData is empty.
 */
package com.pelratec.earphone.ui.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;

/**
 * 描述：区域编码
 */
public class OAAreaCodeActivity extends AppActivity {
    private RecyclerView mRvAreaCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_oa_area_code;
    }

    @Override
    protected void initView() {
        mRvAreaCode = findViewById(R.id.rv_area_code);//区号列表
    }

    @Override
    protected void initData() {

    }
}
