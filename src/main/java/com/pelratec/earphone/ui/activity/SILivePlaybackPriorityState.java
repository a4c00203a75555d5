/*
 * Tracks three things for automatic playback: the newest sentence ID seen so far, the sentence ID
 * and cache key now playing, and the cache keys that may not auto-replay after an interruption.
 * shouldInterruptForFirstAudio combines the first two: new first audio interrupts only if it
 * belongs to the newest sentence and either nothing is playing or the playing sentence is older.
 */
package com.pelratec.earphone.ui.activity;

import java.util.HashSet;
import java.util.Set;

/**
 * 自动播放状态。
 *
 * 记录三类本地信息：
 * 1. 已出现的最新句子 ID；
 * 2. 哪些句子已经被打断，不能再次自动重播；
 * 3. 当前播放绑定的句子 ID 和 key。
 */
final class SILivePlaybackPriorityState {

    private static final int NO_SENTENCE = -1;

    private final Set<String> blockedAutoReplayKeys = new HashSet<>();
    private int latestSeenSentenceId = NO_SENTENCE;
    private int currentPlaybackSentenceId = NO_SENTENCE;
    private String currentPlaybackCacheKey;

    void markSentenceSeen(int sentenceId, String cacheKey) {
        if (sentenceId < 0 || isEmpty(cacheKey)) return;
        // latestSeenSentenceId only grows; an older or repeated ID is ignored.
        if (sentenceId <= latestSeenSentenceId) return;
        latestSeenSentenceId = sentenceId;
    }

    void markCurrentPlayback(int sentenceId, String cacheKey) {
        currentPlaybackSentenceId = sentenceId;
        currentPlaybackCacheKey = isEmpty(cacheKey) ? null : cacheKey;
        // Starting playback also advances the newest seen ID, even when there is no cache key.
        if (sentenceId > latestSeenSentenceId) {
            latestSeenSentenceId = sentenceId;
        }
    }

    boolean shouldInterruptForFirstAudio(int firstSentenceId, String firstCacheKey) {
        if (firstSentenceId < 0 || isEmpty(firstCacheKey)) return false;
        // Example: with newest seen 5 and current 3, sentence 5 gives true, sentence 4 gives false
        // because it is not the newest, and sentence 5 gives false once it is the one playing.
        if (firstSentenceId != latestSeenSentenceId) return false;
        if (currentPlaybackSentenceId < 0) return true;
        return firstSentenceId > currentPlaybackSentenceId;
    }

    void markInterruptedSentence(String cacheKey) {
        if (isEmpty(cacheKey)) return;
        blockedAutoReplayKeys.add(cacheKey);
    }

    boolean isAutoReplayBlocked(String cacheKey) {
        return !isEmpty(cacheKey) && blockedAutoReplayKeys.contains(cacheKey);
    }

    void clearCurrentPlayback() {
        currentPlaybackSentenceId = NO_SENTENCE;
        currentPlaybackCacheKey = null;
    }

    void clear() {
        blockedAutoReplayKeys.clear();
        latestSeenSentenceId = NO_SENTENCE;
        clearCurrentPlayback();
    }

    int getLatestSeenSentenceId() {
        return latestSeenSentenceId;
    }

    String getCurrentPlaybackCacheKey() {
        return currentPlaybackCacheKey;
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
