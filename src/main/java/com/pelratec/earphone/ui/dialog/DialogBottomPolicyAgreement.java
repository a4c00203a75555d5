/*
 * Bottom dialog that asks the user to accept the user agreement and privacy policy. Its two links
 * open pages in BrowserActivity, and the cancel and confirm buttons report onDisagree or onAgree
 * to a listener and then dismiss. Touches outside do not close it.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.ui.activity.BrowserActivity;

public class DialogBottomPolicyAgreement {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {
        private TextView mTvTitle;
        private TextView mTvAgreement;
        private TextView mTvPolicy;
        private TextView mBtnCancel;
        private TextView mBtnSure;
        private OnPolicyAgreementListener onPolicyAgreementListener;

        public Builder(Activity activity) {
            super(activity);
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.view_dialog_bottom_policy_agreement);

            initView();

            setOnClickListener(mTvAgreement, mTvPolicy, mBtnCancel, mBtnSure);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            // The agreement and policy links open a page and leave the dialog showing, so the user
            // comes back to it to decide.
            if (view == mTvAgreement) {
                String baseUrl = "http://api.vendor.example/api/setting/app/page/userAgreement/";
                // The page address ends with the app language code, so the page follows
                // AppApplication.appLanguage as read at tap time.
                String url = baseUrl + AppApplication.appLanguage;
                BrowserActivity.start(getActivity(), url);
            }

            if (view == mTvPolicy) {
                String baseUrl = "http://api.vendor.example/api/setting/app/page/privacyPolicy/";
                String url = baseUrl + AppApplication.appLanguage;
                BrowserActivity.start(getActivity(), url);
            }

            if (view == mBtnCancel) {
                // The listener is optional; with none set, cancel and confirm only dismiss.
                if (null != onPolicyAgreementListener) {
                    onPolicyAgreementListener.onDisagree();
                }
                dismiss();
            }

            if (view == mBtnSure) {
                if (null != onPolicyAgreementListener) {
                    // The listener is called before dismiss, so it runs while the dialog is still
                    // showing.
                    onPolicyAgreementListener.onAgree();
                }
                dismiss();
            }
        }

        private void initView() {
            mTvTitle = findViewById(R.id.tv_title);
            mTvAgreement = findViewById(R.id.tv_agreement);
            mTvPolicy = findViewById(R.id.tv_policy);
            mBtnCancel = findViewById(R.id.btn_cancel);
            mBtnSure = findViewById(R.id.btn_sure);
        }

        public Builder setOnPolicyAgreementListener(OnPolicyAgreementListener onPolicyAgreementListener) {
            this.onPolicyAgreementListener = onPolicyAgreementListener;
            return this;
        }
    }

    /**
     * onAgree comes from the confirm button and onDisagree from cancel; neither fires on the
     * links.
     */
    public interface OnPolicyAgreementListener {
        void onAgree();

        void onDisagree();
    }

}
