/*
 * Tracks a recording press through two flags, pendingStart and streaming. requestStart marks a
 * press as pending and starts it at once when the delegate is connected; otherwise it asks for a
 * connection. onConnectionStatusChanged(true) later completes the pending start, while
 * finishStreaming, onTaskFinished and reset clear the state.
 */
package com.pelratec.earphone.ui.activity;

import androidx.annotation.NonNull;

/**
 * 翻译录音任务状态 helper。
 */
public final class TranslationVoiceTaskHelper {

    public interface Delegate {

        boolean hasActiveConnection();

        void connectIfNeeded();

        void onStartStreaming();
    }

    private final @NonNull Delegate delegate;
    private boolean pendingStart;
    private boolean streaming;

    public TranslationVoiceTaskHelper(@NonNull Delegate delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate 不能为空");
        }
        this.delegate = delegate;
    }

    /**
     * Repeat requests are ignored while one is pending or streaming, so one press yields at most
     * one onStartStreaming.
     */
    public void requestStart() {
        if (pendingStart || streaming) {
            return;
        }
        pendingStart = true;
        if (delegate.hasActiveConnection()) {
            startIfPossible();
            return;
        }
        delegate.connectIfNeeded();
    }

    public void onConnectionStatusChanged(boolean connected) {
        if (connected) {
            startIfPossible();
        }
    }

    /**
     * Returns true only when streaming was active; the pending flag is cleared either way, so
     * releasing before the connection arrives cancels the start.
     */
    public boolean finishStreaming() {
        pendingStart = false;
        if (!streaming) {
            return false;
        }
        streaming = false;
        return true;
    }

    public void onTaskFinished() {
        streaming = false;
    }

    public void reset() {
        pendingStart = false;
        streaming = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Re-checks the connection, then moves from pending to streaming before calling the delegate.
     */
    private void startIfPossible() {
        if (!pendingStart || streaming || !delegate.hasActiveConnection()) {
            return;
        }
        pendingStart = false;
        streaming = true;
        delegate.onStartStreaming();
    }
}
