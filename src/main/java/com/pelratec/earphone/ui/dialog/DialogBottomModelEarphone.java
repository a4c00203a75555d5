/*
 * Bottom dialog that offers three earphone models as a fixed list and reports the position of the
 * chosen row. Only clicks on a row's btn_next child are handled. Each such click calls the
 * optional OnSelectListener and then closes the dialog, while the delete icon closes it without a
 * callback.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.model.entity.HomeFunctionEntity;
import com.pelratec.earphone.ui.adapter.HomeModelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 选择产品型号
 */
public class DialogBottomModelEarphone {
    public interface OnSelectListener {

        /**
         * 选择型号
         *
         * @param pos 型号
         */
        void onSelected(int position);
    }

    public static final class Builder
            extends BaseDialog.Builder<Builder>
            implements BaseAdapter.OnChildClickListener {
        private AppCompatImageView mIvDelete;
        private RecyclerView mRvModel;
        private HomeModelAdapter mHomeModelAdapter;
        private OnSelectListener mOnSelectListener;

        public Builder(Activity activity) {
            super(activity);
            setContentView(R.layout.view_dialog_bottom_model_earphone);

            // Views are found first because the delete listener and the adapter attach to them
            // right after.
            initView();
            mIvDelete.setOnClickListener(v -> dismiss());
            mHomeModelAdapter = new HomeModelAdapter(activity);
            // The listener is registered for the btn_next child only, so a tap elsewhere on a row
            // does nothing here.
            mHomeModelAdapter.setOnChildClickListener(R.id.btn_next, this);
            mRvModel.setAdapter(mHomeModelAdapter);

            initData();
        }

        private void initData() {
            //首页图标
            List<HomeFunctionEntity> datas = new ArrayList<>();
            // The insertion order fixes the positions passed to onSelected: 0 for airmax, 1 for
            // t13 and 2 for common.
            datas.add(new HomeFunctionEntity(R.mipmap.ic_product_home_airmax, R.string.app_home_device_airmax));
            datas.add(new HomeFunctionEntity(R.mipmap.ic_product_t13, R.string.app_home_device_t13));
            datas.add(new HomeFunctionEntity(R.mipmap.ic_product_common, R.string.app_home_device_common));
            mHomeModelAdapter.setData(datas);
        }

        private void initView() {
            mIvDelete = findViewById(R.id.iv_delete);
            mRvModel = findViewById(R.id.rv_model);
        }

        @Override
        public void onChildClick(RecyclerView recyclerView, View childView, int position) {
            // The position comes straight from the adapter; e.g. tapping the second row's button
            // reports 1.
            if (mOnSelectListener != null) {
                //回调
                mOnSelectListener.onSelected(position);
            }
            dismiss();
        }

        /**
         * Can be set after construction; if it is never set, a click only closes the dialog.
         */
        public Builder setSelectListener(OnSelectListener listener) {
            mOnSelectListener = listener;
            return this;
        }


    }

}
