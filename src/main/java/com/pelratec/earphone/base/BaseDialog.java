package com.pelratec.earphone.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;

import com.pelratec.earphone.R;
import com.pelratec.earphone.action.AnimAction;
import com.pelratec.earphone.action.ClickAction;
import com.pelratec.earphone.action.HandlerAction;
import com.pelratec.earphone.action.ResourcesAction;
import com.pelratec.earphone.action.ToastAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog built by a Builder; every dismissal, a cancel included, reaches all dismiss listeners.
 */
public class BaseDialog extends AppCompatDialog implements DialogInterface.OnDismissListener {

    private final List<OnDismissListener> mDismissListeners;

    private BaseDialog(Context context, List<OnDismissListener> listeners) {
        super(context, R.style.BaseDialogTheme);
        // This is the Builder's own list, not a copy, so listeners added after the first show()
        // are still called.
        mDismissListeners = listeners;
        // This is the only platform listener, and it fans out to mDismissListeners. Dialog.cancel
        // also ends in dismiss, so cancels land here too.
        super.setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Iterates a copy, so a listener may add or remove listeners while it is being called.
        for (OnDismissListener listener : new ArrayList<>(mDismissListeners)) {
            listener.onDismiss(this);
        }
    }

    public interface OnDismissListener {
        void onDismiss(BaseDialog dialog);
    }

    /**
     * Holds the settings until the first show() creates the dialog, which later show() calls reuse.
     * Without setWidth/setGravity the content root's layout size and layout_gravity are used.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>>
            implements ClickAction, HandlerAction, ResourcesAction, ToastAction {

        private final Activity mActivity;
        private final List<OnDismissListener> mDismissListeners = new ArrayList<>();
        private BaseDialog mDialog;
        private View mContentView;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        private int mGravity = Gravity.NO_GRAVITY;
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean mWidthSet;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public B setContentView(@LayoutRes int id) {
            // The FrameLayout parent is only used for inflation; the view is not attached to it.
            // It makes the root keep layout_width and layout_gravity as FrameLayout.LayoutParams,
            // which show() reads. Call this before setText, findViewById and show(). After show()
            // it swaps the content of the live dialog.
            mContentView = LayoutInflater.from(mActivity).inflate(id, new FrameLayout(mActivity), false);
            if (mDialog != null) {
                mDialog.setContentView(mContentView);
            }
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            if (mDialog != null) {
                mDialog.setCancelable(cancelable);
            }
            return (B) this;
        }

        public B setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            if (mDialog != null) {
                mDialog.setCanceledOnTouchOutside(cancel);
            }
            return (B) this;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            // Before the first show() this only stores the value, and show() applies it.
            applyWindow();
            return (B) this;
        }

        public B setWidth(int width) {
            mWidth = width;
            mWidthSet = true;
            applyWindow();
            return (B) this;
        }

        /**
         * The view must be a TextView in the content layout.
         */
        public B setText(@IdRes int viewId, @StringRes int text) {
            ((TextView) findViewById(viewId)).setText(text);
            return (B) this;
        }

        public B addOnDismissListener(OnDismissListener listener) {
            mDismissListeners.add(listener);
            return (B) this;
        }

        public <V extends View> V findViewById(@IdRes int id) {
            return mContentView.findViewById(id);
        }

        public Activity getActivity() {
            return mActivity;
        }

        @Override
        public Context getContext() {
            return mActivity;
        }

        public boolean isShowing() {
            return mDialog != null && mDialog.isShowing();
        }

        public void show() {
            // The call is dropped and no dialog is created.
            if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                return;
            }
            if (mDialog == null) {
                mDialog = new BaseDialog(mActivity, mDismissListeners);
                mDialog.setContentView(mContentView);
                mDialog.setCancelable(mCancelable);
                mDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
                ViewGroup.LayoutParams params = mContentView.getLayoutParams();
                // An explicit setWidth wins. Otherwise the root's layout_width, e.g. MATCH_PARENT,
                // becomes the window width.
                if (!mWidthSet && params != null) {
                    mWidth = params.width;
                }
                // Taken from layout_gravity only when setGravity was not called and the root
                // declares a gravity.
                if (mGravity == Gravity.NO_GRAVITY && params instanceof FrameLayout.LayoutParams
                        && ((FrameLayout.LayoutParams) params).gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                    mGravity = ((FrameLayout.LayoutParams) params).gravity;
                }
                // Only on creation; later setWidth and setGravity calls apply themselves through
                // applyWindow.
                applyWindow();
            }
            mDialog.show();
        }

        public void dismiss() {
            // Does nothing before the first show() or when the dialog is already dismissed.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        private void applyWindow() {
            Window window = mDialog == null ? null : mDialog.getWindow();
            if (window == null) {
                return;
            }
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = mWidth;
            params.gravity = mGravity;
            // Only the vertical part counts, so BOTTOM|CENTER_HORIZONTAL also gets the bottom
            // animation. Other gravities keep the theme's animation.
            if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                params.windowAnimations = AnimAction.ANIM_BOTTOM;
            }
            window.setAttributes(params);
        }
    }
}
