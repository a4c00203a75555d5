/*
 * Builds a simple message dialog with a title, body text and one confirm button that closes it.
 * The constructor inflates the layout, finds the views and wires the button, so setTitle and
 * setMessage can be chained right after construction.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

public class DialogMiddleMessage {

    public static final class Builder extends BaseDialog.Builder<Builder> {

        private TextView mTvTitle;
        private TextView mTvContent;
        private TextView mBtnSure;

        public Builder(Activity activity) {
            super(activity);
            setCanceledOnTouchOutside(true);
            setContentView(R.layout.view_dialog_middle_message);
            // Must come after setContentView so the lookups find the inflated views, and before
            // setOnClickListener, which would otherwise get a null button.
            initView();
            setOnClickListener(mBtnSure);
        }

        @Override public void onClick(View view) {
            super.onClick(view);
            // The confirm button only closes the dialog; no callback is offered.
            if (view == mBtnSure) {
                dismiss();
            }

        }

        private void initView() {
            mTvTitle = findViewById(R.id.tv_title);
            mTvContent = findViewById(R.id.tv_content);
            mBtnSure = findViewById(R.id.btn_sure);
        }

        public Builder setTitle(String title) {
            // A null or empty title becomes "", so the view is cleared.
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
    }
}
