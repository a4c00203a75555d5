package com.pelratec.earphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.pelratec.earphone.R;
import com.pelratec.earphone.action.ToastAction;
import com.pelratec.earphone.base.BaseActivity;
import com.pelratec.earphone.model.Constant;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.ui.activity.WebSocketLifecycleHelper;
import com.pelratec.earphone.ui.dialog.WaitDialog;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.views.TopSnackbarFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Base of every page: wait dialog, the layout's TitleBar, permission helpers with a tip, the page
 * WebSocket helpers and EventBus registration of pages that subscribe but never register.
 */
public abstract class AppActivity extends BaseActivity implements ToastAction, OnTitleBarListener, OnDataResultListener {

    private TitleBar mTitleBar;
    private WaitDialog.Builder mWaitDialog;
    private boolean mEventBusRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After initView, so a page that registers itself there is not registered twice.
        if (hasSubscriberMethod() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            mEventBusRegistered = true;
        }
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        mTitleBar = findTitleBar(findViewById(android.R.id.content));
        if (mTitleBar != null) {
            mTitleBar.setOnTitleBarListener(this);
        }
    }

    private boolean hasSubscriberMethod() {
        // Walks from the concrete page up to, but not including, AppActivity. getDeclaredMethods
        // also sees private @Subscribe methods, which getMethods would miss.
        for (Class<?> clazz = getClass(); clazz != AppActivity.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first, so the first TitleBar in layout order wins. With none, null is kept and the
     * title setters below do nothing.
     */
    private static TitleBar findTitleBar(View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TitleBar titleBar = findTitleBar(group.getChildAt(i));
                if (titleBar != null) {
                    return titleBar;
                }
            }
        }
        return null;
    }

    /**
     * Pages with a WebSocket override these two; null leaves the start, stop and destroy hooks
     * inert.
     */
    protected WebSocketLifecycleHelper getPageWebSocketLifecycleHelper() {
        return null;
    }

    protected WebSocketStatusBarHelper getPageWebSocketStatusBarHelper() {
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebSocketStatusBarHelper statusBarHelper = getPageWebSocketStatusBarHelper();
        if (statusBarHelper != null) {
            statusBarHelper.onPageStart();
        }
        WebSocketLifecycleHelper lifecycleHelper = getPageWebSocketLifecycleHelper();
        if (lifecycleHelper != null) {
            lifecycleHelper.onStart();
        }
    }

    @Override
    protected void onStop() {
        // The bar stops first, so the disconnect below only hides it instead of starting retries.
        WebSocketStatusBarHelper statusBarHelper = getPageWebSocketStatusBarHelper();
        if (statusBarHelper != null) {
            statusBarHelper.onPageStop();
        }
        WebSocketLifecycleHelper lifecycleHelper = getPageWebSocketLifecycleHelper();
        if (lifecycleHelper != null) {
            lifecycleHelper.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The socket helper is torn down before the dialog and EventBus. super.onDestroy runs
        // last, and BaseActivity then drops this page's pending posts.
        WebSocketLifecycleHelper lifecycleHelper = getPageWebSocketLifecycleHelper();
        if (lifecycleHelper != null) {
            lifecycleHelper.onDestroy();
        }
        hideDialog();
        if (mEventBusRegistered) {
            EventBus.getDefault().unregister(this);
            mEventBusRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleBar != null) {
            mTitleBar.setTitle(title);
        }
    }

    public void setRightIcon(@DrawableRes int id) {
        if (mTitleBar != null) {
            mTitleBar.setRightIcon(id);
        }
    }

    public void setRightTitle(@StringRes int id) {
        if (mTitleBar != null) {
            mTitleBar.setRightTitle(id);
        }
    }

    @Override
    public void onLeftClick(TitleBar titleBar) {
        onBackPressed();
    }

    /**
     * Adds the navigation bar height to the bottom padding of the layout's root view.
     */
    public void applyNavigationBarInsetPaddingToContent() {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View root = content.getChildAt(0);
        // Read once, so each insets pass sets base plus bar instead of adding to the last result:
        // base 16 and bar 48 give 64 on every pass.
        int paddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom + bars.bottom);
            // Returned unconsumed, so child views still receive the insets.
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    public boolean isShowDialog() {
        return mWaitDialog != null && mWaitDialog.isShowing();
    }

    public void showDialog() {
        showDialog("");
    }

    public void showDialog(String message) {
        // A finishing or destroyed page cannot host the dialog window.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (mWaitDialog == null) {
            mWaitDialog = new WaitDialog.Builder(this);
        }
        // If the dialog is already open, only its message changes.
        mWaitDialog.setLoading(message);
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    public void hideDialog() {
        if (isShowDialog()) {
            mWaitDialog.dismiss();
        }
    }

    public void toClass(Class mClass) {
        startActivity(new Intent(this, mClass));
    }

    public void toClass(Class mClass, Bundle bundle) {
        Intent intent = new Intent(this, mClass);
        // Read back by getBundle() of the started page.
        intent.putExtra(Constant.DATA_BUNDLE, bundle);
        startActivity(intent);
    }

    @Override
    public void onDataResult(int code, String msg, Object data) {
        // toast() already ignores a null or empty message.
        if (isShowToast()) {
            toast(msg);
        }
        if (isShowDialog()) {
            hideDialog();
        }
    }

    @Override
    public void onError(String error) {
        if (isShowDialog()) {
            hideDialog();
        }
    }

    /**
     * Override to return true so result messages are toasted.
     */
    public boolean isShowToast() {
        return false;
    }

    public boolean hasBleOrBtPermission() {
        // True only when both scan and connect are granted.
        return hasPermissionWithTip(R.string.permission_ble,
                PermissionLists.getBluetoothScanPermission(), PermissionLists.getBluetoothConnectPermission());
    }

    public boolean hasRecordAudioPermission() {
        return hasPermissionWithTip(R.string.permission_desc_voice, PermissionLists.getRecordAudioPermission());
    }

    public boolean hasCameraPermission() {
        return hasPermissionWithTip(R.string.permission_desc_qrcode, PermissionLists.getCameraPermission());
    }

    public boolean hasFilePermission() {
        return hasPermissionWithTip(R.string.permission_desc_file, PermissionLists.getReadMediaImagesPermission());
    }

    /**
     * True only when everything is already granted. Otherwise a tip shows while the request runs
     * and false is returned; the caller acts again on the user's next tap. A refusal opens the
     * permission settings.
     */
    private boolean hasPermissionWithTip(@StringRes int desc, IPermission... permissions) {
        if (XXPermissions.isGrantedPermissions(this, permissions)) {
            return true;
        }
        Snackbar snackbar = TopSnackbarFactory.create(this, getString(R.string.permission_title), getString(desc));
        snackbar.show();
        XXPermissions request = XXPermissions.with(this);
        for (IPermission permission : permissions) {
            request.permission(permission);
        }
        request.request((grantedList, deniedList) -> {
            snackbar.dismiss();
            if (!deniedList.isEmpty()) {
                XXPermissions.startPermissionActivity(this, deniedList.toArray(new IPermission[0]));
            }
        });
        return false;
    }
}
