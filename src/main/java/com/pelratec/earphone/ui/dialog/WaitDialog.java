/*
 * Builds a wait dialog with a progress bar and an optional description line, which setLoading
 * fills in or hides. It leaves cancel behaviour at the base builder's defaults.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

public class WaitDialog {

    public static final class Builder extends BaseDialog.Builder<Builder> {

        private ProgressBar pbLoading;
        private TextView tvDesc;

        public Builder(Activity activity) {
            super(activity);
            setContentView(R.layout.view_dialog_wait);
            pbLoading = findViewById(R.id.pb_loading);
            tvDesc = findViewById(R.id.tv_loading_desc);
        }

        public Builder setLoading(String hint) {
            // A null or empty hint hides the description with GONE, so it takes no layout space.
            // Any other hint shows the description with that text.
            if(TextUtils.isEmpty(hint)){
                tvDesc.setVisibility(View.GONE);
            }else{
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setText(hint);
            }
            return this;
        }
    }
}
