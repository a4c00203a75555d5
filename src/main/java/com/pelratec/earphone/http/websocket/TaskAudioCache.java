/*
 * Buffers the TTS audio chunks of each task, keyed by taskId, so that a task's audio can be
 * replayed into a WebSocketAudioStreamPlayer. appendAudio creates a stream for a task on its first
 * non-empty chunk and adds chunks in arrival order. completeStream marks that stream finished.
 * playback feeds every stored chunk to the player under a replay stream id, and ends the player
 * stream only if the task was marked complete. Entries stay until clearTask or clearAll removes
 * them.
 */
package com.pelratec.earphone.http.websocket;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务级音频缓存，按同一个 taskId 缓存并回放本轮 TTS
 */
public final class TaskAudioCache {

    /**
     * Each entry holds one task's chunks and its completion flag; hasCache is true as soon as the
     * first non-empty chunk arrives.
     */
    private final Map<String, CachedStream> cacheMap = new ConcurrentHashMap<>();

    public void appendAudio(String taskId, byte[] audioData, int sampleRate) {
        if (TextUtils.isEmpty(taskId) || audioData == null || audioData.length == 0) {
            return;
        }
        CachedStream cachedStream = cacheMap.get(taskId);
        if (cachedStream == null) {
            // The sample rate passed with a task's first chunk is kept for the whole task, and the
            // sampleRate of later calls is ignored.
            cachedStream = new CachedStream(taskId, sampleRate);
            cacheMap.put(taskId, cachedStream);
        }
        cachedStream.appendChunk(audioData);
    }

    public void completeStream(String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        // If no chunk has arrived for the task yet, there is no entry, so the completion flag is
        // not recorded.
        CachedStream cachedStream = cacheMap.get(taskId);
        if (cachedStream != null) {
            cachedStream.markComplete();
        }
    }

    public void clearTask(String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        cacheMap.remove(taskId);
    }

    public void clearAll() {
        cacheMap.clear();
    }

    public boolean hasCache(String taskId) {
        return cacheMap.containsKey(taskId);
    }

    public void playback(String taskId, WebSocketAudioStreamPlayer player) {
        // The replay uses an id separate from the live stream, e.g. taskId "abc" plays back as
        // "abc#cached".
        playback(taskId, taskId + "#cached", player);
    }

    public void playback(String taskId, String sourceStreamId, WebSocketAudioStreamPlayer player) {
        if (TextUtils.isEmpty(taskId) || player == null) {
            return;
        }
        CachedStream cachedStream = cacheMap.get(taskId);
        if (cachedStream == null) {
            return;
        }
        cachedStream.playback(sourceStreamId, player);
    }

    private static final class CachedStream {
        private final String taskId;
        private final int sampleRate;
        private final List<byte[]> chunks = new ArrayList<>();
        /**
         * Set once by markComplete and never reset; it decides whether playback closes the player
         * stream.
         */
        private boolean complete;

        private CachedStream(String taskId, int sampleRate) {
            this.taskId = taskId;
            this.sampleRate = sampleRate;
        }

        private synchronized void appendChunk(byte[] audioData) {
            if (audioData != null && audioData.length > 0) {
                chunks.add(audioData);
            }
        }

        private synchronized void markComplete() {
            this.complete = true;
        }

        /**
         * Synchronized with appendChunk, so a replay sends a consistent snapshot; for an
         * incomplete task the player stream is left open.
         */
        private synchronized void playback(String sourceStreamId, WebSocketAudioStreamPlayer player) {
            for (byte[] chunk : chunks) {
                player.appendAudio(sourceStreamId, chunk, sampleRate);
            }
            if (complete) {
                player.completeStream(sourceStreamId);
            }
        }
    }
}
