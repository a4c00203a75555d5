/*
 * Drives one status TextView through connecting, reconnecting, connected, failed and hidden states
 * for a socket connection. Callers report events through the show methods. Disconnects and errors
 * go through handleFailure, which schedules up to three automatic retries 1.5 s apart on the main
 * handler, each calling reconnectAction. After that it shows a red tappable failure, and a tap
 * resets the count and retries. pageActive is set by onPageStart and onPageStop, gates retries and
 * rendering, and every render is moved onto the main thread. The connected, connecting and
 * new-failure states cancel any pending retry or hide callback before rendering.
 */
package com.pelratec.earphone.ui.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelratec.earphone.R;

public final class WebSocketStatusBarHelper {

    private static final long AUTO_RECONNECT_DELAY_MS = 1500L;
    private static final long CONNECTED_STATUS_VISIBLE_MS = 1500L;
    /**
     * Failures that may each schedule an automatic retry before the bar settles on a tap-to-retry
     * failure.
     */
    private static final int AUTO_RECONNECT_MAX_ATTEMPTS = 3;

    private final Activity activity;
    private final TextView connectionStatusView;
    private final Runnable reconnectAction;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread after the delay. If the page stopped or there is no action, it only
     * clears reconnecting. Otherwise it hands off to reconnectAction, whose outcome must come back
     * through showConnected or a failure method.
     */
    private final Runnable autoReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pageActive || reconnectAction == null) {
                reconnecting = false;
                return;
            }
            reconnectAction.run();
        }
    };
    /**
     * Hides the green connected bar after its display time, unless the page stopped first.
     * onPageStop has already hidden it in that case.
     */
    private final Runnable hideConnectedStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pageActive) {
                return;
            }
            renderHidden();
        }
    };

    /**
     * Starts true, so show calls made before onPageStart still render.
     */
    private boolean pageActive = true;
    /**
     * True only while the red failure state is shown and an action exists. The tap handler ignores
     * taps otherwise.
     */
    private boolean reconnectable;
    /**
     * Set while a reconnect is pending or running, so repeated taps cannot start overlapping
     * attempts.
     */
    private boolean reconnecting;
    /**
     * Counts automatic retries since the last reset. A connect, a tap, a page stop or a no-retry
     * close resets it; showReconnecting does not.
     */
    private int autoReconnectAttemptCount;

    /** 最近一次失败的提示文案 */
    private String finalFailureMessage;

    public WebSocketStatusBarHelper(Activity activity, TextView connectionStatusView, Runnable reconnectAction) {
        this.activity = activity;
        this.connectionStatusView = connectionStatusView;
        this.reconnectAction = reconnectAction;
        bindReconnectAction();
    }

    private void bindReconnectAction() {
        if (connectionStatusView == null) {
            return;
        }
        // A manual tap restarts the retry budget. The count drops to 0, so if this attempt fails
        // it gets three fresh automatic retries.
        connectionStatusView.setOnClickListener(v -> {
            if (!pageActive || !reconnectable || reconnectAction == null || reconnecting) {
                return;
            }
            autoReconnectAttemptCount = 0;
            finalFailureMessage = null;
            reconnecting = true;
            renderStatus(
                    activity.getString(R.string.app_ai_websocket_reconnecting),
                    android.R.color.holo_orange_dark,
                    true,
                    false
            );
            reconnectAction.run();
        });
    }

    public void onPageStart() {
        pageActive = true;
        // A bar that is still visible, such as an earlier failure, is kept as it is. A hidden bar
        // restarts at connecting.
        if (connectionStatusView == null || connectionStatusView.getVisibility() == View.VISIBLE) {
            return;
        }
        showConnecting();
    }

    public void onPageStop() {
        // Clearing both callbacks stops a pending retry or hide from firing after the page leaves.
        pageActive = false;
        reconnecting = false;
        reconnectable = false;
        autoReconnectAttemptCount = 0;
        finalFailureMessage = null;
        mainHandler.removeCallbacks(autoReconnectRunnable);
        mainHandler.removeCallbacks(hideConnectedStatusRunnable);
        renderHidden();
    }

    public void showConnecting() {
        reconnecting = false;
        autoReconnectAttemptCount = 0;
        finalFailureMessage = null;
        mainHandler.removeCallbacks(autoReconnectRunnable);
        mainHandler.removeCallbacks(hideConnectedStatusRunnable);
        renderStatus(
                activity.getString(R.string.app_ai_websocket_connecting),
                android.R.color.darker_gray,
                true,
                false
        );
    }

    public void showReconnecting() {
        reconnecting = true;
        mainHandler.removeCallbacks(hideConnectedStatusRunnable);
        renderStatus(
                activity.getString(R.string.app_ai_websocket_reconnecting),
                android.R.color.holo_orange_dark,
                true,
                false
        );
    }

    public void showConnected() {
        reconnecting = false;
        reconnectable = false;
        autoReconnectAttemptCount = 0;
        finalFailureMessage = null;
        mainHandler.removeCallbacks(autoReconnectRunnable);
        mainHandler.removeCallbacks(hideConnectedStatusRunnable);
        renderStatus(
                activity.getString(R.string.app_ai_websocket_connected),
                android.R.color.holo_green_dark,
                true,
                false
        );
        // The green bar hides itself after 1.5 s unless another state cancels the callback first.
        mainHandler.postDelayed(hideConnectedStatusRunnable, CONNECTED_STATUS_VISIBLE_MS);
    }

    public void showDisconnected() {
        showDisconnected(true);
    }

    /**
     * 展示断开状态，可选择不进入 1.5s x 3 的自动重连链路。
     */
    public void showDisconnected(boolean allowAutoReconnect) {
        reconnecting = false;
        // This generic text is shown only if the retry budget is not used up when the final state
        // is reached.
        finalFailureMessage = activity.getString(R.string.app_ai_websocket_disconnected_tap_retry);
        handleFailure(allowAutoReconnect);
    }

    /**
     * 正常收尾：隐藏条，不参与断线重试文案。
     */
    public void showDisconnectedWithoutRetry() {
        reconnecting = false;
        reconnectable = false;
        autoReconnectAttemptCount = 0;
        finalFailureMessage = null;
        mainHandler.removeCallbacks(autoReconnectRunnable);
        mainHandler.removeCallbacks(hideConnectedStatusRunnable);
        renderHidden();
    }

    public void showError(String errorMessage) {
        reconnecting = false;
        // Blank or whitespace-only reasons fall back to the generic error text.
        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            finalFailureMessage = activity.getString(R.string.app_ai_websocket_error_with_reason_tap_retry, errorMessage);
        } else {
            finalFailureMessage = activity.getString(R.string.app_ai_websocket_error_tap_retry);
        }
        handleFailure(true);
    }

    /**
     * 处理断开或异常。
     *
     * 页面仍在前台且存在重连动作时，显示重连中并按 1.5s 间隔自动重连；
     * 连续重连 3 次仍失败后，收敛到明确失败文案。
     */
    private void handleFailure(boolean allowAutoReconnect) {
        // A failure while stopped only hides the bar and leaves the count untouched.
        if (!pageActive) {
            renderHidden();
            return;
        }

        // Cancelling first keeps at most one retry queued when failures arrive in quick
        // succession.
        mainHandler.removeCallbacks(autoReconnectRunnable);
        mainHandler.removeCallbacks(hideConnectedStatusRunnable);

        // Failures one to three each schedule a retry, labelled 1/3, 2/3 and 3/3. The fourth finds
        // the count at 3 and falls through to the red state.
        if (allowAutoReconnect && reconnectAction != null
                && autoReconnectAttemptCount < AUTO_RECONNECT_MAX_ATTEMPTS) {
            autoReconnectAttemptCount++;
            reconnecting = true;
            reconnectable = false;
            renderStatus(
                    activity.getString(R.string.app_ai_websocket_reconnecting)
                            + " (" + autoReconnectAttemptCount + "/" + AUTO_RECONNECT_MAX_ATTEMPTS + ")",
                    android.R.color.holo_orange_dark,
                    true,
                    false
            );
            mainHandler.postDelayed(autoReconnectRunnable, AUTO_RECONNECT_DELAY_MS);
            return;
        }

        reconnecting = false;
        // The bar becomes tappable only when there is an action to run.
        reconnectable = reconnectAction != null;
        renderStatus(resolveFinalFailureMessage(), android.R.color.holo_red_dark, true, reconnectable);
    }

    private String resolveFinalFailureMessage() {
        // Once the budget is spent, the network-unavailable text takes priority over any stored
        // reason. With allowAutoReconnect false and a count below 3, the stored message is shown
        // instead.
        if (autoReconnectAttemptCount >= AUTO_RECONNECT_MAX_ATTEMPTS) {
            return activity.getString(R.string.app_ai_websocket_network_unavailable_tap_retry);
        }
        return finalFailureMessage != null && !finalFailureMessage.trim().isEmpty()
                ? finalFailureMessage
                : activity.getString(R.string.app_ai_websocket_disconnected_tap_retry);
    }

    private void renderStatus(String text, int colorRes, boolean visible, boolean clickable) {
        if (connectionStatusView == null) {
            return;
        }
        Runnable renderTask = () -> {
            // pageActive is read when the task runs, so a render posted from another thread after
            // onPageStop hides the bar instead of showing it.
            if (!pageActive && visible) {
                renderHiddenInternal();
                return;
            }
            renderInternal(text, colorRes, visible, clickable);
        };
        // Runs inline on the main thread; from any other thread it is posted there, because views
        // must be changed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            renderTask.run();
        } else {
            activity.runOnUiThread(renderTask);
        }
    }

    private void renderHidden() {
        if (connectionStatusView == null) {
            return;
        }
        Runnable renderTask = this::renderHiddenInternal;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            renderTask.run();
        } else {
            activity.runOnUiThread(renderTask);
        }
    }

    private void renderInternal(String text, int colorRes, boolean visible, boolean clickable) {
        connectionStatusView.setText(text);
        connectionStatusView.setTextColor(ContextCompat.getColor(activity, colorRes));
        connectionStatusView.setClickable(clickable);
        connectionStatusView.setEnabled(clickable);
        // States that cannot be tapped are drawn slightly faded, and the enabled flag follows
        // clickable.
        connectionStatusView.setAlpha(clickable ? 1.0f : 0.92f);
        connectionStatusView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void renderHiddenInternal() {
        connectionStatusView.setClickable(false);
        connectionStatusView.setEnabled(false);
        connectionStatusView.setVisibility(View.GONE);
    }
}
