/*
 * Bottom sheet with photo, gallery and cancel buttons that forwards the first two to an
 * OnPhotoGalleryListener; a touch outside also closes it.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

public class DialogBottomPhotoGallery {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {

        private ShapeTextView mBtnPhoto;
        private ShapeTextView mBtnGallery;
        private ShapeTextView mBtnCancel;

        private OnPhotoGalleryListener listener;

        public Builder(Activity activity) {
            super(activity);
            setCanceledOnTouchOutside(true);
            setContentView(R.layout.view_dialog_bottom_photo_gallery);

            initView();

            setOnClickListener(mBtnPhoto, mBtnGallery, mBtnCancel);

        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if (view == mBtnPhoto) {
                // Without a listener the photo and gallery buttons do nothing and the dialog stays
                // open; with one, the listener runs before dismiss.
                if (listener != null) {
                    listener.onTakePhoto();
                    dismiss();
                }
            }

            if (view == mBtnGallery) {
                if (listener != null) {
                    listener.onTakeGallery();
                    dismiss();
                }
            }

            // Cancel dismisses whether or not a listener is set.
            if (view == mBtnCancel) {
                dismiss();
            }

        }

        private void initView() {
            mBtnPhoto = findViewById(R.id.btn_photo);
            mBtnGallery = findViewById(R.id.btn_gallery);
            mBtnCancel = findViewById(R.id.btn_cancel);
        }

        /**
         * Returns this so it chains with the other builder setters; setting null turns the photo
         * and gallery buttons into no-ops.
         */
        public Builder setOnPhotoGalleryListener(OnPhotoGalleryListener listener) {
            this.listener = listener;
            return this;
        }
    }

    /**
     * Callbacks for the two choices; each is followed by dismissing the dialog.
     */
    public interface OnPhotoGalleryListener {
        void onTakePhoto();

        void onTakeGallery();
    }
}
