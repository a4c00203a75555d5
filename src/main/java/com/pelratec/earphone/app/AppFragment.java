/*
 * Gives fragments loading-dialog controls, activity launching and result handling on top of the
 * attached activity. The dialog methods hand each show, hide or visibility query to the attached
 * activity. When no activity is attached, they do nothing, and the visibility query reports false.
 * The result and error callbacks close any showing dialog, and the result callback may first toast
 * its message.
 */
package com.pelratec.earphone.app;

import android.content.Intent;
import android.os.Bundle;

import com.pelratec.earphone.action.ToastAction;
import com.pelratec.earphone.base.BaseFragment;
import com.pelratec.earphone.model.Constant;
import com.pelratec.earphone.model.OnDataResultListener;

public abstract class AppFragment<A extends AppActivity> extends BaseFragment<A> implements ToastAction, OnDataResultListener {

    public boolean isShowDialog() {
        A activity = getAttachActivity();
        // Reporting false when detached makes onDataResult and onError skip hideDialog rather than
        // reach a null activity.
        if (activity == null) {
            return false;
        }
        return activity.isShowDialog();
    }

    /**
     * 显示加载对话框
     */
    public void showDialog() {
        showDialog("");
    }

    public void showDialog(String message) {
        A activity = getAttachActivity();
        if (activity == null) {
            return;
        }
        activity.showDialog(message);


    }

    /**
     * 隐藏加载对话框
     */
    public void hideDialog() {
        A activity = getAttachActivity();
        if (activity == null) {
            return;
        }
        activity.hideDialog();
    }

    public void toClass(Class mClass) {
        Intent intent = new Intent(getAttachActivity(), mClass);
        startActivity(intent);
    }

    public void toClass(Class mClass, Bundle bundle) {
        Intent intent = new Intent(getAttachActivity(), mClass);
        // The bundle travels as one extra under the key DATA_BUNDLE, and the started activity
        // must read that same key.
        intent.putExtra(Constant.DATA_BUNDLE, bundle);
        startActivity(intent);
    }

    /**
     * 数据结果回调
     */
    @Override
    public void onDataResult(int code, String msg, Object o) {
        // The default isShowToast returns false, so results stay silent unless a subclass opts in.
        if (isShowToast()) {
            toast(msg);
        }
        if (isShowDialog()) {
            hideDialog();
        }
    }

    /**
     * 错误回调
     */
    @Override
    public void onError(String error) {
        // Closing on errors as well means a dialog shown before a request is dismissed whichever
        // callback arrives.
        if (isShowDialog()) {
            hideDialog();
        }
    }

    public boolean isShowToast() {
        // Override to return true so each onDataResult message is toasted.
        return false;
    }
}
