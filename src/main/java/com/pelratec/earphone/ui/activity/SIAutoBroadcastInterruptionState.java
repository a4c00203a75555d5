/*
 * Keeps a set of play keys whose automatic playback was interrupted, so callers can refuse to
 * replay them automatically until clear empties the set.
 */
package com.pelratec.earphone.ui.activity;

import java.util.HashSet;
import java.util.Set;

/**
 * 记录被打断的自动播放 key，禁止这些 key 再次自动重播。
 */
final class SIAutoBroadcastInterruptionState {

    private final Set<String> blockedAutoReplayKeys = new HashSet<>();

    void markInterrupted(String playKey) {
        if (isEmpty(playKey)) return;
        blockedAutoReplayKeys.add(playKey);
    }

    boolean isAutoReplayBlocked(String playKey) {
        // Null or empty keys are never stored and never reported as blocked.
        return !isEmpty(playKey) && blockedAutoReplayKeys.contains(playKey);
    }

    void clear() {
        blockedAutoReplayKeys.clear();
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
