/*
 * Popup settings are kept in the Builder's fields until showAsDropDown creates the single window,
 * which later shows reuse. Once that window exists, content view, animation style and height are
 * also pushed to it. Gravity and the two offsets are read again on every show, so a change to them
 * applies to the next show. The window takes focus and accepts outside touches over a transparent
 * background.
 */
package com.pelratec.earphone.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.pelratec.earphone.action.ResourcesAction;

/**
 * Popup built by a Builder; a tap outside closes it.
 */
public class BasePopupWindow extends PopupWindow {

    private BasePopupWindow(Context context) {
        super(context);
    }

    /**
     * Holds the settings until the first showAsDropDown creates the popup.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> implements ResourcesAction {

        private final Context mContext;
        /**
         * Null until the first showAsDropDown; the setters forward a change to the window only
         * once it exists.
         */
        private BasePopupWindow mPopupWindow;
        private View mContentView;
        /**
         * Zero means unset, so showAsDropDown keeps the platform's default animation.
         */
        private int mAnimStyle;
        private int mGravity = Gravity.TOP | Gravity.START;
        private int mXOffset;
        private int mYOffset;
        private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            mContext = context;
        }

        public B setContentView(@LayoutRes int id) {
            // The FrameLayout only lets the inflater resolve the root's layout params; the view is
            // not attached to it.
            return setContentView(LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), false));
        }

        public B setContentView(View view) {
            mContentView = view;
            if (mPopupWindow != null) {
                mPopupWindow.setContentView(view);
            }
            // B is the subclass's own type, so chained setters keep returning it; the cast is
            // unchecked.
            return (B) this;
        }

        public View getContentView() {
            return mContentView;
        }

        public <V extends View> V findViewById(@IdRes int id) {
            // Needs a content view set first; otherwise mContentView is null and this throws.
            return mContentView.findViewById(id);
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        public B setAnimStyle(int style) {
            mAnimStyle = style;
            if (mPopupWindow != null) {
                mPopupWindow.setAnimationStyle(style);
            }
            return (B) this;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            return (B) this;
        }

        public B setXOffset(int offset) {
            mXOffset = offset;
            return (B) this;
        }

        public B setYOffset(int offset) {
            mYOffset = offset;
            return (B) this;
        }

        public B setHeight(int height) {
            mHeight = height;
            if (mPopupWindow != null) {
                mPopupWindow.setHeight(height);
            }
            return (B) this;
        }

        public BasePopupWindow getPopupWindow() {
            return mPopupWindow;
        }

        public void showAsDropDown(View anchor) {
            if (mPopupWindow == null) {
                mPopupWindow = new BasePopupWindow(mContext);
                mPopupWindow.setContentView(mContentView);
                mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupWindow.setHeight(mHeight);
                if (mAnimStyle != 0) {
                    mPopupWindow.setAnimationStyle(mAnimStyle);
                }
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                // The non-null background is what lets outside taps dismiss the window on older
                // platform versions.
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Gravity places the popup against the anchor, then the x and y offsets are applied.
            mPopupWindow.showAsDropDown(anchor, mXOffset, mYOffset, mGravity);
        }

        public void dismiss() {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        }
    }
}
