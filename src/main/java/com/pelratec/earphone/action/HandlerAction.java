package com.pelratec.earphone.action;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Posts to one shared main-thread Handler. Tasks are tagged with the implementer, so
 * removeCallbacks() drops only its own pending tasks.
 */
public interface HandlerAction {

    Handler HANDLER = new Handler(Looper.getMainLooper());

    default boolean post(Runnable runnable) {
        return postDelayed(runnable, 0);
    }

    default boolean postDelayed(Runnable runnable, long delayMillis) {
        // The implementer is the token, so the no-argument removeCallbacks() drops these; a
        // negative delay runs as soon as possible.
        return HANDLER.postAtTime(runnable, this, SystemClock.uptimeMillis() + Math.max(0, delayMillis));
    }

    default void removeCallbacks(Runnable runnable) {
        // Removes every pending post of this runnable, whichever implementer posted it.
        HANDLER.removeCallbacks(runnable);
    }

    default void removeCallbacks() {
        HANDLER.removeCallbacksAndMessages(this);
    }
}
