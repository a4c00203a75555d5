package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

/**
 * Two-button middle dialog; both buttons dismiss, confirm also notifies the listener, and outside
 * touches also close it.
 */
public class DialogMiddleEQCustom {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {

        private TextView mBtnCancel;
        private TextView mBtnSure;

        private OnEqResultListener listener;

        public Builder(Activity activity) {
            super(activity);
            setCanceledOnTouchOutside(true);
            setContentView(R.layout.view_dialog_middle_eq_custom);

            initView();

            setOnClickListener(mBtnCancel, mBtnSure);

        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if (view == mBtnCancel) {
                dismiss();
            }

            // The confirm button dismisses and calls the listener.
            if (view == mBtnSure) {
                dismiss();
                if (listener != null) {
                    listener.onEqResult();
                }
            }
        }

        private void initView() {
            mBtnCancel = findViewById(R.id.btn_cancel);
            mBtnSure = findViewById(R.id.btn_sure);
        }

        /**
         * The listener is invoked when the confirm button is tapped.
         */
        public Builder setOnEQResultListener(OnEqResultListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public interface OnEqResultListener {
        void onEqResult();
    }
}
