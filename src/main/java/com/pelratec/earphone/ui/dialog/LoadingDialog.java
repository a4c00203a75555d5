/*
 * Builds a progress dialog around a LoadingCircleProgressView whose maximum is 100, so progress is
 * given as a percentage. setLoading updates the centre text, the sub text and the progress in one
 * chained call.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.views.LoadingCircleProgressView;

public class LoadingDialog {

    public static final class Builder extends BaseDialog.Builder<Builder> {

        private LoadingCircleProgressView mProgressView;

        public Builder(Activity activity) {
            super(activity);
            // Neither the back key nor an outside tap closes it, so code must dismiss it.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.view_dialog_loading);

            mProgressView = findViewById(R.id.progress_view);
            mProgressView.setMaxProgress(100.0F);
        }

        public Builder setLoading(String hint, String subText, int progress) {
            mProgressView.setCenterText(hint);
            mProgressView.setSubText(subText);
            // With the maximum at 100, a progress of 45 shows 45 of 100 units.
            mProgressView.setProgress(progress);
            return this;
        }
    }
}
