/*
 * Non-cancelable middle dialog with a title and a text field. Cancel dismisses, and confirm hands
 * the trimmed text and the builder itself to an OnInputResultListener. Confirm does not dismiss,
 * so the listener decides whether to close the dialog through the builder.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.hjq.shape.view.ShapeEditText;
import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

public class DialogMiddleInput {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {

        private TextView mTvTitle;
        private TextView mBtnCancel;
        private TextView mBtnSure;
        private ShapeEditText mEtContent;

        private OnInputResultListener listener;

        public Builder(Activity activity) {
            super(activity);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.view_dialog_middle_input);

            initView();

            setOnClickListener(mBtnCancel, mBtnSure);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if (view == mBtnCancel) {
                dismiss();
            }

            // Without a listener the confirm button does nothing and the dialog stays open.
            if (view == mBtnSure) {
                if (listener != null) {
                    // Leading and trailing whitespace is dropped, so "  name " arrives as "name"
                    // and blank input as an empty string.
                    String content = mEtContent.getText().toString().trim();
                    listener.onInputResult(content, this);
                }
            }
        }

        private void initView() {
            mTvTitle = findViewById(R.id.tv_title);
            mEtContent = findViewById(R.id.et_content);
            mBtnCancel = findViewById(R.id.btn_cancel);
            mBtnSure = findViewById(R.id.btn_sure);
        }

        public Builder setTitle(String title) {
            // Null and empty titles both become an empty string.
            mTvTitle.setText(TextUtils.isEmpty(title) ? "" : title);
            return this;
        }

        public Builder setOnInputResultListener(OnInputResultListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public interface OnInputResultListener {
        /**
         * The builder is passed so the listener can dismiss the dialog or keep it open.
         */
        void onInputResult(String content, Builder builder);
    }
}
