/*
 * Static helpers for sentence audio: the cache key format, and whether text-to-speech should play
 * in place of cached audio.
 */
package com.pelratec.earphone.ui.activity;

/**
 * SI 播放规则。
 * 有音频缓存时不使用文本 TTS 兜底。
 */
final class SISentencePlaybackPolicy {

    private SISentencePlaybackPolicy() {
    }

    /**
     * Example: task "t1" with sentence 4 gives "t1#4"; an empty task or a negative ID gives an
     * empty string.
     */
    static String buildAudioCacheKey(String taskId, int sentenceId) {
        if (isEmpty(taskId) || sentenceId < 0) {
            return "";
        }
        return taskId + "#" + sentenceId;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True only when there is text and no voice cache.
     */
    static boolean shouldFallbackToTts(boolean hasText, boolean hasVoiceCache, boolean playbackFailed) {
        if (!hasText) return false;
        if (hasVoiceCache) return false;
        return playbackFailed || !hasVoiceCache;
    }
}
