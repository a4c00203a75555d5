package com.pelratec.earphone.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelratec.earphone.action.ClickAction;
import com.pelratec.earphone.action.HandlerAction;
import com.pelratec.earphone.model.Constant;
import com.pelratec.earphone.model.entity.LanguageEnum;
import com.pelratec.earphone.utils.LocaleHelper;
import com.pelratec.earphone.utils.SPUtil;

/**
 * Sets the layout from getLayoutId, then runs initView and initData, in that order.
 */
public abstract class BaseActivity extends AppCompatActivity implements HandlerAction, ClickAction {

    @Override
    protected void attachBaseContext(Context newBase) {
        // A language picked in the settings applies to every page; "follow system" leaves it alone.
        LanguageEnum language = LanguageEnum.fromPosition(
                SPUtil.getInstance(newBase.getApplicationContext()).getInt(Constant.LANGUAGE));
        // Preferences are read through newBase's application context, because this page's own
        // context is not attached yet.
        super.attachBaseContext(language.isFollowSystem() ? newBase : LocaleHelper.updateLocale(newBase, language.id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first, so initView can find views and AppActivity's initLayout can find
        // the TitleBar.
        initLayout();
        initView();
        initData();
    }

    protected void initLayout() {
        // 0 means the page sets its content itself, and nothing is inflated.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * The bundle passed by toClass(Class, Bundle); null when the page was started without one.
     */
    public Bundle getBundle() {
        return getIntent().getBundleExtra(Constant.DATA_BUNDLE);
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = ContextCompat.getSystemService(this, InputMethodManager.class);
        // A null view or a missing manager does nothing.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the posts tagged with this page, so no delayed task runs after destruction.
        removeCallbacks();
    }
}
