/*
 * Builds a confirm dialog with a title, a message, and cancel and confirm buttons, where confirm
 * can run a caller-supplied OnSureListener. The constructor inflates the layout, finds the views
 * and wires both buttons. The setters chain on the Builder, and onClick routes each tap either to
 * dismissal alone or to the listener and then dismissal.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

/**
 * 带有提示描述的dialog
 */
public class DialogMiddleTips {

    /**
     * Callback run when the confirm button is tapped, before the dialog closes.
     */
    public interface OnSureListener {
        void onSure();
    }

    public static final class Builder extends BaseDialog.Builder<Builder> {

        private TextView mTvTitle;
        private TextView mTvContent;
        private TextView mBtnCancel;
        private TextView mBtnSure;

        /**
         * Optional; when null, confirm just closes the dialog.
         */
        private OnSureListener listener;

        public Builder(Activity activity) {
            super(activity);
            setCanceledOnTouchOutside(true);
            setContentView(R.layout.view_dialog_middle_tips);
            // Must run after setContentView and before setOnClickListener, or the buttons passed
            // there would be null.
            initView();
            setOnClickListener(mBtnCancel, mBtnSure);
        }

        @Override public void onClick(View view) {
            super.onClick(view);

            // Cancel closes the dialog without notifying the listener.
            if (view == mBtnCancel) {
                dismiss();
            }

            if (view == mBtnSure) {
                // The listener runs before dismiss; with no listener set, confirm behaves like
                // cancel.
                if (listener != null) {
                    listener.onSure();
                }
                dismiss();
            }
        }

        private void initView() {

            mTvTitle = findViewById(R.id.tv_title);
            mTvContent = findViewById(R.id.tv_content);
            mBtnCancel = findViewById(R.id.btn_cancel);
            mBtnSure = findViewById(R.id.btn_sure);

        }

        public Builder setTitle(String title) {
            // A null or empty title is turned into "", and the same applies to the message.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            mTvTitle.setText(title);
            return this;
        }

        public Builder setMessage(String content) {
            if (TextUtils.isEmpty(content)) {
                content = "";
            }
            mTvContent.setText(content);
            return this;
        }

        public Builder setOnSureListener(OnSureListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
