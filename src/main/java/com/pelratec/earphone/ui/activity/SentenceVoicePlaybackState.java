/*
 * Remembers which sentence cache key is playing live and derives its stream key from it; lookups
 * with any other key get an empty string.
 */
package com.pelratec.earphone.ui.activity;

/**
 * 句子级语音播放状态。
 */
final class SentenceVoicePlaybackState {

    private String livePlaybackCacheKey = "";
    private String livePlaybackStreamKey = "";

    String armLivePlayback(String cacheKey) {
        if (isEmpty(cacheKey)) {
            clearLivePlayback();
            return "";
        }
        livePlaybackCacheKey = cacheKey;
        // Example: cache key "t1#4" gives stream key "t1#4#live"; an empty key clears both fields
        // instead.
        livePlaybackStreamKey = cacheKey + "#live";
        return livePlaybackStreamKey;
    }

    void clearLivePlayback() {
        livePlaybackCacheKey = "";
        livePlaybackStreamKey = "";
    }

    boolean isLivePlaybackSentence(String cacheKey) {
        return !isEmpty(cacheKey) && textEquals(livePlaybackCacheKey, cacheKey);
    }

    String resolveLiveStreamKey(String cacheKey) {
        return isLivePlaybackSentence(cacheKey) ? livePlaybackStreamKey : "";
    }

    /**
     * Completion lookups follow the same rule as live lookups, so a stream key is returned only
     * for the armed sentence.
     */
    String resolveCompletionStreamKey(String cacheKey) {
        return resolveLiveStreamKey(cacheKey);
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private boolean textEquals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
