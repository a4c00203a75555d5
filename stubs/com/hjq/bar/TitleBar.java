// Small replacement for com.hjq.bar.TitleBar (hjq TitleBar library): a bar with a back view on
// the left, a centred title (at first the activity's label) and an optional text/icon on the right.
package com.hjq.bar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;

public class TitleBar extends FrameLayout implements View.OnClickListener {

    private final TextView mLeftView;
    private final TextView mTitleView;
    private final TextView mRightView;
    private OnTitleBarListener mListener;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = dp(15);
        setMinimumHeight(dp(48));
        mLeftView = newView(Gravity.START | Gravity.CENTER_VERTICAL, 15, padding);
        mLeftView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material), null, null, null);
        mTitleView = newView(Gravity.CENTER, 17, dp(60));
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mRightView = newView(Gravity.END | Gravity.CENTER_VERTICAL, 15, padding);
        mRightView.setVisibility(GONE);
        addView(mTitleView);
        addView(mLeftView);
        addView(mRightView);
        // Like the library, an activity's label is the title until setTitle changes it.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            setTitle(((Activity) context).getTitle());
        }
        // app:rightTitle / app:rightIcon (res/values/titlebar_attrs.xml), looked up by name
        String pkg = getContext().getPackageName();
        // Only app:rightTitle and app:rightIcon are read from XML in this stub, while the library
        // also reads the title, the left text and icon and its other bar attributes.
        int titleAttr = getResources().getIdentifier("rightTitle", "attr", pkg);
        int iconAttr = getResources().getIdentifier("rightIcon", "attr", pkg);
        if (attrs != null && titleAttr != 0 && iconAttr != 0) {
            int[] ids = titleAttr < iconAttr ? new int[]{titleAttr, iconAttr} : new int[]{iconAttr, titleAttr};
            android.content.res.TypedArray array = getContext().obtainStyledAttributes(attrs, ids);
            int titleIndex = ids[0] == titleAttr ? 0 : 1;
            if (array.hasValue(titleIndex)) {
                mRightView.setText(array.getText(titleIndex));
                mRightView.setVisibility(VISIBLE);
            }
            if (array.hasValue(1 - titleIndex)) {
                setRightIcon(array.getResourceId(1 - titleIndex, 0));
            }
            array.recycle();
        }
    }

    private TextView newView(int gravity, int textSizeSp, int horizontalPadding) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new LayoutParams(gravity == Gravity.CENTER ? LayoutParams.MATCH_PARENT
                : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        view.setGravity(gravity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setTextColor(0xFF333333);
        view.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        view.setOnClickListener(this);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        mListener = listener;
        return this;
    }

    public TitleBar setTitle(CharSequence title) {
        mTitleView.setText(title);
        return this;
    }

    public TitleBar setRightTitle(@StringRes int id) {
        mRightView.setText(id);
        mRightView.setVisibility(VISIBLE);
        return this;
    }

    public TitleBar setRightIcon(@DrawableRes int id) {
        mRightView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                id == 0 ? null : AppCompatResources.getDrawable(getContext(), id), null);
        mRightView.setVisibility(VISIBLE);
        return this;
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        // A click on the title reaches no listener method in this stub, while the library's
        // listener also has onTitleClick for it.
        if (view == mLeftView) {
            mListener.onLeftClick(this);
        } else if (view == mRightView) {
            mListener.onRightClick(this);
        }
    }
}
