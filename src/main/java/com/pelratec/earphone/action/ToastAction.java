package com.pelratec.earphone.action;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Short toasts; a call from a background thread is moved to the main thread.
 */
public interface ToastAction {

    Context getContext();

    default void toast(CharSequence text) {
        Context context = getContext();
        // A null context or an empty text shows nothing.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The application context, so a toast posted for later keeps no reference to the page.
        Context app = context.getApplicationContext();
        Runnable show = () -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            // Toast needs a Looper thread, so the toast is shown on the next main-loop pass.
            HandlerAction.HANDLER.post(show);
        }
    }

    default void toast(@StringRes int id) {
        Context context = getContext();
        if (context != null) {
            toast(context.getString(id));
        }
    }
}
