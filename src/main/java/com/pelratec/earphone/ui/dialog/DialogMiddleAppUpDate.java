/*
 * Middle dialog that also closes on an outside touch and reports confirmation through an optional
 * OnEqResultListener.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

/**
 * Two buttons that both dismiss; confirm also calls the listener. It uses the EQ custom layout.
 */
public class DialogMiddleAppUpDate {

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

            if (view == mBtnSure) {
                // Dismiss is requested before the listener is called.
                dismiss();
                // The listener is optional; without one, confirm behaves like cancel.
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

    /**
     * Single callback, fired only from the confirm button.
     */
    public interface OnEqResultListener {
        void onEqResult();
    }
}
