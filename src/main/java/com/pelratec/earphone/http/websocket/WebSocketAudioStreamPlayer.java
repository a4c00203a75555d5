/*
 * Plays 16-bit mono PCM that arrives in chunks through a streaming AudioTrack, for one stream key
 * at a time. Callers push chunks with appendAudio and mark the end with completeStream. Each push
 * queues a copy under bufferLock and starts the single background loop if it is idle. That loop
 * waits for a prebuffer, starts the track and drains the queue into it. After the end mark it
 * waits for the track to play out and then tears the stream down. A new key or sample rate
 * discards the current stream and builds a fresh track, listener events are posted to the main
 * thread, and release() also shuts the executor down for good.
 */
package com.pelratec.earphone.http.websocket;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.utils.ALog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WebSocketAudioStreamPlayer {

    private static final String TAG = "WsAudioStreamPlayer";

    /**
     * Sleep used by the loop when no chunk can be taken yet.
     */
    private static final int POLL_INTERVAL_MS = 10;
    /**
     * Prebuffer length before play() starts. At 24000 Hz it is 24000*120*2/1000 = 5760 bytes,
     * unless the platform minimum buffer is larger. It is also the floor of the drain wait
     * estimate.
     */
    private static final int MIN_PREBUFFER_MS = 120;
    /**
     * Used whenever a caller passes a sample rate of zero or less.
     */
    private static final int DEFAULT_SAMPLE_RATE = 24000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Guards the queue, the track, the counters and the flags, which both caller threads and the
     * loop thread touch.
     */
    private final Object bufferLock = new Object();
    /**
     * FIFO of private copies of the normalized chunks, polled only by the loop.
     */
    private final ArrayDeque<byte[]> audioQueue = new ArrayDeque<>();
    /**
     * One thread, so at most one loop ever writes to the track.
     */
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a loop task is submitted or running, so ensurePlaybackLoop never queues a second
     * one.
     */
    private final AtomicBoolean playbackLoopRunning = new AtomicBoolean(false);

    private PlaybackCallback callback;
    private AudioTrack audioTrack;
    private String activeStreamKey = "";
    private int activeSampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * Queued bytes needed before play() is called, unless the stream has already ended.
     */
    private int minBufferBytes;
    /**
     * Bytes still waiting in audioQueue. It is decremented when a chunk is polled, not when it has
     * played.
     */
    private int bufferedBytes;
    /**
     * Frames handed to the track for the current stream (2 bytes each), later compared with the
     * playback head.
     */
    private long writtenFrames;
    private boolean playbackStarted;
    private boolean streamEnded;

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops input with an empty key or no bytes, and a 1-byte chunk, which normalizes to nothing.
     * The queue gets a copy, but the data callback receives normalizedChunk, which is the caller's
     * own array when its length was already even.
     */
    public void appendAudio(String streamKey, byte[] pcmChunk, int sampleRate) {
        if (TextUtils.isEmpty(streamKey) || pcmChunk == null || pcmChunk.length == 0) {
            return;
        }
        byte[] normalizedChunk = normalizePcmChunk(pcmChunk);
        if (normalizedChunk.length == 0) {
            return;
        }
        synchronized (bufferLock) {
            // Switching streams first clears the old queue, so this chunk belongs to the new
            // stream.
            ensureStreamLocked(streamKey, sampleRate);
            audioQueue.offer(Arrays.copyOf(normalizedChunk, normalizedChunk.length));
            bufferedBytes += normalizedChunk.length;
        }
        // Callbacks and loop start happen outside the lock, so the loop is never blocked by them.
        notifyAudioDataReceived(normalizedChunk);
        ensurePlaybackLoop();
    }

    /**
     * Ignored when the key is not the active one, such as a stream already replaced.
     * onStreamComplete is posted right away, and onPlaybackFinished comes later from
     * finishPlayback. Restarting the loop matters for short streams, which can now start playing
     * below the prebuffer.
     */
    public void completeStream(String streamKey) {
        if (TextUtils.isEmpty(streamKey)) {
            return;
        }
        synchronized (bufferLock) {
            if (!TextUtils.equals(activeStreamKey, streamKey)) {
                return;
            }
            streamEnded = true;
        }
        notifyStreamComplete();
        ensurePlaybackLoop();
    }

    /**
     * Takes the lock and resets everything without posting any callback. A running loop sees no
     * track on its next pass and returns.
     */
    public void stop() {
        synchronized (bufferLock) {
            releaseTrackLocked();
            audioQueue.clear();
            bufferedBytes = 0;
            writtenFrames = 0L;
            playbackStarted = false;
            streamEnded = false;
            activeStreamKey = "";
        }
    }

    public void release() {
        stop();
        playbackExecutor.shutdownNow();
    }

    /**
     * Rebuilds when the key or the rate differs, or when no track exists. For example, the same
     * key going from 24000 to 16000 Hz drops any unplayed queued audio. A null track from a failed
     * build also counts as changed, so the next append tries again and clears the queue first.
     */
    private void ensureStreamLocked(String streamKey, int sampleRate) {
        int safeSampleRate = sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE;
        boolean sampleRateChanged = audioTrack == null || activeSampleRate != safeSampleRate;
        if (TextUtils.equals(activeStreamKey, streamKey) && !sampleRateChanged) {
            return;
        }

        stopLocked();
        activeStreamKey = streamKey;
        activeSampleRate = safeSampleRate;
        // The minimum size computed just below is the larger of the 120 ms prebuffer and the
        // platform minimum buffer size.
        audioTrack = createAudioTrack(safeSampleRate);
        // 16-bit 单声道每帧 2 字节
        minBufferBytes = Math.max(
                (safeSampleRate * MIN_PREBUFFER_MS * 2) / 1000,
                AudioTrack.getMinBufferSize(safeSampleRate, CHANNEL_CONFIG, AUDIO_FORMAT));
    }

    /**
     * Caller must hold bufferLock; this resets the same state as stop().
     */
    private void stopLocked() {
        releaseTrackLocked();
        audioQueue.clear();
        bufferedBytes = 0;
        writtenFrames = 0L;
        playbackStarted = false;
        streamEnded = false;
        activeStreamKey = "";
    }

    /**
     * pause and flush discard pending audio at once before stop. Each failure is swallowed, so
     * release still runs and the field is always nulled.
     */
    private void releaseTrackLocked() {
        if (audioTrack == null) {
            return;
        }
        try {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
        } catch (Exception ignored) {
        }
        try {
            audioTrack.release();
        } catch (Exception ignored) {
        }
        audioTrack = null;
    }

    /**
     * A zero or negative error result from getMinBufferSize falls back to sampleRate*2 bytes, one
     * second of 16-bit mono. Any builder exception is logged and yields null.
     */
    private AudioTrack createAudioTrack(int sampleRate) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
        if (minBufferSize <= 0) {
            minBufferSize = sampleRate * 2;
        }

        try {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AUDIO_FORMAT)
                    .setChannelMask(CHANNEL_CONFIG)
                    .setSampleRate(sampleRate)
                    .build();

            return new AudioTrack.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Exception e) {
            ALog.e(TAG, "createAudioTrack error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The finally block clears the flag when the loop returns, so a later append or completion can
     * submit a new loop.
     */
    private void ensurePlaybackLoop() {
        if (!playbackLoopRunning.compareAndSet(false, true)) {
            return;
        }
        playbackExecutor.execute(() -> {
            try {
                runPlaybackLoop();
            } finally {
                playbackLoopRunning.set(false);
            }
        });
    }

    /**
     * Each pass decides under the lock whether to start, take one chunk or finish. It then writes
     * or sleeps outside the lock, so a blocking write never stalls appendAudio. It returns once
     * stop or finish has removed the track or key, or on interrupt from shutdownNow.
     */
    private void runPlaybackLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            byte[] chunk = null;
            boolean shouldFinish = false;

            synchronized (bufferLock) {
                if (audioTrack == null || TextUtils.isEmpty(activeStreamKey)) {
                    return;
                }

                // With minBufferBytes 5760 and 1920-byte chunks, play starts when the third chunk
                // is queued. Two chunks followed by completeStream start at once because
                // streamEnded is set.
                if (!playbackStarted && bufferedBytes > 0 && (bufferedBytes >= minBufferBytes || streamEnded)) {
                    try {
                        audioTrack.play();
                        playbackStarted = true;
                        notifyPlaybackStarted();
                    } catch (Exception e) {
                        ALog.e(TAG, "audioTrack.play error: " + e.getMessage());
                        notifyError(e);
                        // A track that cannot start discards the whole stream.
                        stopLocked();
                        return;
                    }
                }

                // Chunks stay queued until playback has started.
                if (!audioQueue.isEmpty() && playbackStarted) {
                    chunk = audioQueue.poll();
                    if (chunk != null) {
                        bufferedBytes -= chunk.length;
                    }
                } else if (streamEnded && bufferedBytes <= 0) {
                    shouldFinish = true;
                }
            }

            if (shouldFinish) {
                finishPlayback();
                // After teardown the key is empty and the next pass returns. If a new stream
                // replaced this one during the wait, the loop carries on with it.
                continue;
            }

            if (chunk == null) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }

            writeChunk(chunk);
        }
    }

    /**
     * The track is read under the lock but written outside it, so if stop ran after the poll the
     * chunk is dropped. A negative write result is turned into an exception, which reports the
     * error and stops the stream.
     */
    private void writeChunk(byte[] chunk) {
        AudioTrack activeTrack;
        synchronized (bufferLock) {
            activeTrack = audioTrack;
        }

        try {
            if (activeTrack == null) {
                return;
            }
            int written = activeTrack.write(chunk, 0, chunk.length);
            if (written < 0) {
                throw new IllegalStateException("AudioTrack write failed: " + written);
            }
            if (written > 0) {
                synchronized (bufferLock) {
                    // For example, 1920 bytes written add 960 frames, 40 ms at 24000 Hz.
                    writtenFrames += written / 2L;
                }
            }
        } catch (Exception e) {
            ALog.e(TAG, "writeChunk error: " + e.getMessage());
            notifyError(e);
            stop();
        }
    }

    /**
     * Snapshots state, then waits for playout without holding the lock so appends can continue.
     * onPlaybackFinished is posted only if play() had been called.
     */
    private void finishPlayback() {
        boolean shouldNotifyPlaybackFinished;
        AudioTrack activeTrack;
        long writtenFramesSnapshot;
        int sampleRateSnapshot;
        synchronized (bufferLock) {
            shouldNotifyPlaybackFinished = playbackStarted;
            activeTrack = audioTrack;
            writtenFramesSnapshot = writtenFrames;
            sampleRateSnapshot = activeSampleRate;
        }

        if (shouldNotifyPlaybackFinished && activeTrack != null) {
            awaitPlaybackDrain(activeTrack, writtenFramesSnapshot, sampleRateSnapshot);
        }

        synchronized (bufferLock) {
            // A stream that replaced this one during the wait keeps its own track and queue.
            if (audioTrack == activeTrack) {
                stopLocked();
            }
        }

        if (shouldNotifyPlaybackFinished) {
            notifyPlaybackFinished();
        }
    }

    /**
     * Waits until the playback head reaches the frames written, polling every 20 ms. The wait is
     * bounded by the estimated duration (at least 120 ms) plus 240 ms, capped at 3000 ms. For
     * example, 48000 frames at 24000 Hz estimate 2000 ms and allow 2240 ms, while 5 s of audio is
     * capped at 3000 ms. Any exception, including interrupt, ends the wait.
     */
    private void awaitPlaybackDrain(AudioTrack track, long framesWritten, int sampleRate) {
        if (track == null || framesWritten <= 0 || sampleRate <= 0) {
            return;
        }

        long approximateDurationMs = Math.max(
                MIN_PREBUFFER_MS,
                (framesWritten * 1000L) / sampleRate);
        long deadlineMs = System.currentTimeMillis() + Math.min(approximateDurationMs + 240L, 3000L);

        while (System.currentTimeMillis() < deadlineMs) {
            try {
                if (track.getPlaybackHeadPosition() >= framesWritten) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Returns the input array itself when its length is even, otherwise a copy one byte shorter; 5
     * bytes become 4.
     */
    private byte[] normalizePcmChunk(byte[] pcmChunk) {
        if (pcmChunk == null || pcmChunk.length <= 0) {
            return new byte[0];
        }
        int size = pcmChunk.length;
        // PCM_16BIT 需要 2 字节对齐，末尾多出的奇数字节直接丢弃，
        // 避免对齐问题导致杂音或播放异常。
        if ((size & 1) != 0) {
            size -= 1;
        }
        if (size <= 0) {
            return new byte[0];
        }
        if (size == pcmChunk.length) {
            return pcmChunk;
        }
        return Arrays.copyOf(pcmChunk, size);
    }

    /**
     * The notify methods skip posting when no callback is set and re-read the field on the main
     * thread, so a callback cleared before the post runs is not called.
     */
    private void notifyAudioDataReceived(byte[] data) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            PlaybackCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onAudioDataReceived(data);
            }
        });
    }

    private void notifyStreamComplete() {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            PlaybackCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onStreamComplete();
            }
        });
    }

    private void notifyPlaybackStarted() {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            PlaybackCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onPlaybackStarted();
            }
        });
    }

    private void notifyPlaybackFinished() {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            PlaybackCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onPlaybackFinished();
            }
        });
    }

    /**
     * The same exception object is handed to onError on the main thread.
     */
    private void notifyError(Exception e) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            PlaybackCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onError(e);
            }
        });
    }
}
