/*
 * Keeps a connectionRequested flag so repeated connectNow calls send one connect request until
 * stop, destroy or reconnect clears it. Each of those three also tells the delegate to disconnect,
 * and reconnect then connects again.
 */
package com.pelratec.earphone.ui.activity;

import androidx.annotation.NonNull;

/**
 * WebSocket 生命周期收口 helper。
 */
public final class WebSocketLifecycleHelper {

    public interface Delegate {

        boolean hasActiveConnection();

        boolean connectIfNeeded();

        void disconnect();
    }

    private final @NonNull Delegate delegate;
    private boolean connectionRequested;

    public WebSocketLifecycleHelper(@NonNull Delegate delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate 不能为空");
        }
        this.delegate = delegate;
    }

    public void onStart() {
        connectNow();
    }

    public void onStop() {
        connectionRequested = false;
        delegate.disconnect();
    }

    public void onDestroy() {
        connectionRequested = false;
        delegate.disconnect();
    }

    public void reconnect() {
        connectionRequested = false;
        delegate.disconnect();
        connectNow();
    }

    /**
     * The flag takes the delegate's result, so when connectIfNeeded returns false it stays false
     * and the next connectNow tries again.
     */
    public void connectNow() {
        if (connectionRequested || delegate.hasActiveConnection()) {
            return;
        }
        connectionRequested = delegate.connectIfNeeded();
    }
}
