/*
 * Streams text-to-speech audio from an HTTP endpoint and plays it while it downloads. The shared
 * instance sends a form POST through OkHttp. The response callback reads the body in chunks,
 * appends each chunk to a temporary cache file and calls fillBuffers. Once enough bytes are
 * buffered, fillBuffers starts an AudioTrack and a playback loop on its own executor, and that
 * loop reads the file from currentReadOffset and writes into the track. The write and read offsets
 * are the state shared between the network and playback threads, and the file streams are guarded
 * by the instance lock. Each accepted request first runs cleanup, which cancels the old call,
 * releases the track, deletes the file and resets every counter.
 */
package com.pelratec.earphone.http.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.other.AppConfig;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.DateUtil;
import com.pelratec.earphone.utils.SPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Holds one request and playback session at a time; its fields are reused across requests and
 * reset by cleanup.
 */
public class TextToVoiceStreamManager {
    private static final String TAG = "TTSStreamManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile TextToVoiceStreamManager instance;

    /**
     * The in-flight request, kept so that cancel and cleanup can stop it; each new request
     * replaces it.
     */
    private Call currentCall;
    private OkHttpClient okHttpClient;
    private ExecutorService networkExecutor;
    private ExecutorService playbackExecutor;
    /**
     * Listener notifications are posted through this handler, so callbacks always run on the main
     * thread.
     */
    private Handler mainHandler;

    // 音频相关
    private AudioTrack audioTrack;
    private File audioFile;
    private FileOutputStream audioFileOutputStream;
    /**
     * Reads and writes go through two separate streams on the same file; each read repositions the
     * channel explicitly, so the writer's position never affects the reader.
     */
    private FileInputStream audioFileInputStream;

    // 原子操作保证线程安全
    private AtomicLong currentReadOffset = new AtomicLong(0);
    /**
     * The write offset counts bytes appended to the file and the read offset counts bytes the
     * AudioTrack accepted; their difference is the backlog still to play, and both start at 0 for
     * every session.
     */
    private AtomicLong currentWriteOffset = new AtomicLong(0);
    private AtomicBoolean isPlaying = new AtomicBoolean(false);
    private AtomicBoolean hasStartedPlaying = new AtomicBoolean(false);
    /**
     * Set when the download finishes or fails; this lets a short stream start and lowers the
     * playback read threshold to one byte.
     */
    private AtomicBoolean streamEnded = new AtomicBoolean(false);
    private AtomicLong receivedDataCount = new AtomicLong(0);
    private AtomicBoolean isAudioTrackReady = new AtomicBoolean(false);
    private AtomicBoolean isPlaybackThreadRunning = new AtomicBoolean(false);

    // PCM 音频参数
    private static final int SAMPLE_RATE = 22050; // 22.05kHz
    /**
     * Received bytes go straight into the track without parsing, so they are played as mono 16-bit
     * samples at 22050 Hz, which is 44100 bytes per second.
     */
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 16384 bytes, about 0.37 s of audio, is the network chunk size, the playback read size and
     * the start threshold.
     */
    private static final int BUFFER_SIZE = 16384;
    private static final int MIN_BYTES_BEFORE_PLAY = BUFFER_SIZE; // 缓冲足够数据再开始播放
    /**
     * 2048 bytes, about 46 ms; while the download is still running, the playback loop waits until
     * at least this much is pending.
     */
    private static final int MIN_BYTES_TO_READ = 2048; // 流未结束时每次最少读取的字节数

    private PlaybackCallback callback;

    /**
     * The 30-minute read timeout keeps a slow, long streaming response alive, and each executor
     * has a single thread.
     */
    private TextToVoiceStreamManager() {
        // --- 配置 OkHttpClient ---
        this.okHttpClient = new OkHttpClient.Builder()
                // 设置连接超时时间 (连接到服务器的最大时间)
                .connectTimeout(60, TimeUnit.SECONDS)
                // 设置读取超时时间 (等待服务器响应数据的最大时间)
                .readTimeout(30, TimeUnit.MINUTES)
                // 设置写入超时时间 (向服务器发送超时时间)
                .writeTimeout(5, TimeUnit.MINUTES)

                .build();
        this.networkExecutor = Executors.newSingleThreadExecutor();
        this.playbackExecutor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static TextToVoiceStreamManager getInstance() {
        if (instance == null) {
            synchronized (TextToVoiceStreamManager.class) {
                if (instance == null) {
                    instance = new TextToVoiceStreamManager();
                }
            }
        }
        return instance;
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * 默认使用PCM格式发送文本转语音请求
     */
    public void sendTextToVoiceStream(Context context, String input, String lang, String apiUrl, String accessToken) {
        // Uses "pcm" as the requested format.
        sendTextToVoiceStream(context, input, lang, apiUrl, accessToken, "pcm");
    }

    /**
     * 发送流式文本转语音请求
     * @param context 上下文
     * @param input 输入文本
     * @param lang 语言
     * @param apiUrl API地址
     * @param accessToken 访问令牌
     * @param format 音频格式
     */
    public void sendTextToVoiceStream(Context context, String input, String lang, String apiUrl, String accessToken, String format) {
        // Empty input is reported through onError and returns before cleanup, so any session
        // already playing carries on.
        if (input == null || input.isEmpty()) {
            notifyError(new IllegalArgumentException("内容为空"));
            return;
        }

        ALog.d(TAG, "开始流式请求（Format: " + format.toUpperCase() + "): " + apiUrl);
        ALog.d(TAG, "语言: " + lang);
        // Must run before setupAudioTrack, because cleanup nulls audioTrack and clears
        // isAudioTrackReady along with the old file and offsets.
        cleanup(true);

        // 初始化 AudioTrack
        setupAudioTrack();
        // isAudioTrackReady is set only when the track reached STATE_INITIALIZED; otherwise the
        // request is abandoned before any file or call is created.
        if (!isAudioTrackReady.get()) {
            notifyError(new RuntimeException("AudioTrack 初始化失败"));
            return;
        }

        // A failure here is only logged; audioFileOutputStream then stays null and handlePCMData
        // drops every chunk.
        setupAudioFile(context);

        try {
            Map<String, Object> requestPost = new HashMap<>();
            requestPost.put("content", input);
            requestPost.put("languageHint", lang);
            // 音频格式
            requestPost.put("format", format);
            // deviceId is read from preferences and sent only in non-debug builds.
            if (!AppConfig.isDebug()) {
                requestPost.put("deviceId", SPUtil.getInstance(AppApplication.getInstance()).getString("bind_mac"));
            }

            okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
            for (Map.Entry<String, Object> entry : requestPost.entrySet()) {
                // Values are turned into strings by concatenation, so a null lang is sent as the
                // text "null".
                builder.add(entry.getKey(), entry.getValue() + "");
            }
            FormBody formBody = builder.build();

            String dateTime = DateUtil.getDateTime();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(apiUrl)
                    .post(formBody)
                    .addHeader("os", "android")
                    .addHeader("appVersionCode", AppConfig.getVersionCode() + "")
                    .addHeader("appVersionName", AppConfig.getVersionName())
                    .addHeader("datetime", dateTime)
                    .addHeader("lang", AppApplication.appLanguage)
                    .addHeader("Content-Type", "application/json")
                    // 根据实际使用的格式设置Accept头
                    .addHeader("Accept", "audio/" + format);

            // The Authorization header is added only when the token is non-null and non-empty.
            if (accessToken != null && !accessToken.isEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
            }

            Request request = requestBuilder.build();
            currentCall = okHttpClient.newCall(request);

            // OkHttp runs these callbacks on its own dispatcher threads, not on networkExecutor.
            currentCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A call cancelled by cancel or cleanup reports nothing, so replacing a
                    // session raises no error.
                    if (call.isCanceled()) return;
                    Log.e(TAG, "Network request failed", e);
                    // Marking the end lets a playback loop that is already running play what
                    // remains and then finish, instead of polling forever.
                    streamEnded.set(true);
                    notifyError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        String error = "HTTP Error " + response.code();
                        Log.e(TAG, error);
                        streamEnded.set(true);
                        notifyError(new IOException(error));
                        response.close();
                        return;
                    }

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        streamEnded.set(true);
                        notifyError(new IOException("Response body is null"));
                        response.close();
                        return;
                    }

                    try {
                        BufferedSource source = responseBody.source();
                        // readByteArray empties the buffer on every pass, so each chunk holds only
                        // the latest read of at most BUFFER_SIZE bytes.
                        Buffer buffer = new Buffer();

                        // 流式读取数据
                        while (!call.isCanceled() && source.read(buffer, BUFFER_SIZE) != -1) {
                            byte[] chunk = buffer.readByteArray();

                            // The count is zero only before the first chunk is added, so this logs
                            // once per session.
                            if (receivedDataCount.get() == 0) {
                                ALog.d(TAG, "First PCM data received: " + chunk.length + " bytes");
                            }

                            receivedDataCount.addAndGet(chunk.length);
                            // 直接处理PCM数据
                            notifyDataReceived(chunk);
                            handlePCMData(chunk);
                        }
                        // When cancelled mid-stream, the method returns without a completion
                        // notice; cleanup owns the state from here.
                        if (call.isCanceled()) return;

                        // The end flag is set before fillBuffers so that a short stream still
                        // starts: 6000 bytes in total never reaches the 16384-byte threshold, but
                        // with the stream ended and 6000 bytes available, startAudioTrack runs.
                        streamEnded.set(true);
                        ALog.d(TAG, "PCM stream completed, received " + receivedDataCount.get() + " bytes");
                        fillBuffers();
                        // This reports that the download is done, not playback; the end of
                        // playback arrives separately through onPlaybackFinished.
                        notifyStreamComplete();

                    } catch (Exception e) {
                        // Exceptions caused by a cancellation are swallowed in the same way as in
                        // onFailure.
                        if (call.isCanceled()) return;
                        Log.e(TAG, "Error reading stream", e);
                        streamEnded.set(true);
                        notifyError(e);
                    } finally {
                        // Runs on every path, including the early returns after cancellation.
                        responseBody.close();
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // Covers errors while building the request, such as a malformed URL; cleanup(false)
            // releases the track and file created above without pausing or flushing.
            Log.e(TAG, "Failed to build request", e);
            notifyError(e);
            cleanup(false);
        }
    }

    /**
     * Runs on the caller's thread; because cleanup is synchronized, it waits for any chunk write
     * or playback read that holds the lock.
     */
    public void cancel() {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
        cleanup(true);
    }

    public void stop() {
        // Moves cancel onto networkExecutor so the caller does not block on the lock or on
        // releasing the track.
        networkExecutor.execute(this::cancel);
    }

    /**
     * 设置并初始化 AudioTrack
     */
    private void setupAudioTrack() {
        try {
            // The track's buffer is set to this minimum size for 22050 Hz mono 16-bit; in stream
            // mode a write blocks until the track accepts data, which paces the playback loop to
            // real time.
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (bufferSize == AudioTrack.ERROR_BAD_VALUE || bufferSize == AudioTrack.ERROR) {
                Log.e(TAG, "Invalid AudioTrack buffer size");
                return;
            }
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AUDIO_FORMAT)
                    .setChannelMask(CHANNEL_CONFIG)
                    .setSampleRate(SAMPLE_RATE).build();

            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // If the track is not initialized, the field is nulled and the ready flag stays false,
            // so sendTextToVoiceStream aborts.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack initialization failed");
                audioTrack = null;
                return;
            } else {
                ALog.d(TAG, "AudioTrack buffer size:" + bufferSize);
                isAudioTrackReady.set(true);
            }
        } catch (Exception e) {
            ALog.e(TAG, "Failed to create AudioTrack" + e);
            isAudioTrackReady.set(false);
        }
    }

    /**
     * 创建音频文件用于临时存储
     */
    private void setupAudioFile(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            // A random name gives every session its own file; cleanup deletes it.
            String filename = "tts_stream_" + UUID.randomUUID().toString() + ".pcm";
            audioFile = new File(cacheDir, filename);

            if (!audioFile.exists()) {
                audioFile.createNewFile();
            }

            audioFileOutputStream = new FileOutputStream(audioFile);
            audioFileInputStream = new FileInputStream(audioFile);
            // Offsets restart at 0 because the new file is empty.
            currentReadOffset.set(0);
            currentWriteOffset.set(0);

            ALog.d(TAG, "Created temp audio file: " + audioFile.getName());
        } catch (IOException e) {
            ALog.e(TAG, "Failed to create audio file" + e);
        }
    }

    /**
     * 将收到的 PCM 数据写入文件
     */
    private void handlePCMData(byte[] pcmData) {
        // Takes the same lock as playback reads and cleanup, so the streams cannot be closed in
        // the middle of a write.
        synchronized (this) {
            if (audioFileOutputStream == null) return;

            try {
                audioFileOutputStream.write(pcmData);
                audioFileOutputStream.flush();
                // The write offset grows only after the bytes are in the file, so the reader never
                // aims past written data.
                currentWriteOffset.addAndGet(pcmData.length);

                // 尝试驱动播放
                fillBuffers();
            } catch (IOException e) {
                Log.e(TAG, "Failed to write audio data", e);
            }
        }
    }

    /**
     * 尝试填充缓冲区并开始播放
     */
    private void fillBuffers() {
        // Backlog = written - played; for example, after 8192 bytes arrive with nothing played,
        // 8192 is below 16384 and playback waits.
        long available = currentWriteOffset.get() - currentReadOffset.get();

        // 缓冲数据
        if (!hasStartedPlaying.get() && (available >= MIN_BYTES_BEFORE_PLAY || (streamEnded.get() && available > 0))) {
            startAudioTrack();
        }

        // Submits the playback loop again if the track has started but no loop is running; a new
        // loop only works while isPlaying is true.
        if (hasStartedPlaying.get() && !isPlaybackThreadRunning.get()) {
            startPlaybackThread();
        }
    }

    /**
     * 启动 AudioTrack
     */
    private void startAudioTrack() {
        // The compare-and-set calls play() at most once per session; the flag is cleared again
        // only by a failure below or by cleanup.
        if (hasStartedPlaying.compareAndSet(false, true)) {
            if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                return;
            }

            try {
                audioTrack.play();
                isPlaying.set(true);
                Log.d(TAG, "AudioTrack started successfully");
                notifyPlaybackStarted();
                startPlaybackThread();
            } catch (Exception e) {
                Log.e(TAG, "Failed to start AudioTrack", e);
                // Clearing the flag lets the next fillBuffers call try to start again.
                hasStartedPlaying.set(false);
                notifyError(e);
            }
        }
    }

    /**
     * 从文件读取数据并播放
     */
    private void startPlaybackThread() {
        // Only one loop is submitted at a time, and the loop clears this flag when it exits.
        if (!isPlaybackThreadRunning.compareAndSet(false, true)) {
            return;
        }

        playbackExecutor.execute(() -> {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Snapshot of the session's stream; if cleanup closes it or a new session replaces it,
            // the check under the lock ends this loop.
            FileInputStream streamIn = audioFileInputStream;

            while (isPlaying.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    long available = currentWriteOffset.get() - currentReadOffset.get();
                    // While downloading, the loop waits for 2048 bytes to avoid tiny writes; after
                    // the end, any pending byte is enough.
                    long minBytesToTry = streamEnded.get() ? 1 : MIN_BYTES_TO_READ;

                    if (available < minBytesToTry) {
                        // Playback counts as finished only when the download has ended and every
                        // written byte has been accepted by the track.
                        if (streamEnded.get() && available == 0) {
                            Log.d(TAG, "Playback finished");
                            isPlaying.set(false);
                            notifyPlaybackFinished();
                            break;
                        }
                        Thread.sleep(10);
                        continue;
                    }

                    // The count is rounded down to whole 16-bit samples; for example, 5001 pending
                    // bytes become 5000.
                    int bytesToRead = (int) Math.min(BUFFER_SIZE, available);

                    // 确保读取的数据是 2 的倍数（PCM 16bit_PCM）
                    if (bytesToRead % 2 != 0) {
                        bytesToRead--;
                    }

                    // Reaches zero only when exactly one byte is pending, and then it waits for
                    // more.
                    if (bytesToRead == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    synchronized (this) {
                        if (audioFileInputStream == null || audioFileInputStream != streamIn) {
                            break;
                        }

                        // 定位到当前读取偏移
                        audioFileInputStream.getChannel().position(currentReadOffset.get());

                        // The read offset advances only by what the track accepted, which can be
                        // less than was read, so the channel is repositioned each pass and
                        // unaccepted bytes are read again.
                        int bytesRead = audioFileInputStream.read(buffer, 0, bytesToRead);
                        if (bytesRead > 0) {
                            // write returns the count accepted or a negative error code; on an
                            // error the offset is unchanged and the same data is retried on the
                            // next pass.
                            int written = audioTrack.write(buffer, 0, bytesRead);
                            if (written > 0) {
                                // 更新读取偏移量
                                currentReadOffset.addAndGet(written);
                            } else {
                                Log.w(TAG, "AudioTrack write failed: " + written);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Playback thread interrupted");
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error in playback thread", e);
                    notifyError(e);
                    break;
                }
            }
            // Clearing the flag lets fillBuffers submit a fresh loop later.
            isPlaybackThreadRunning.set(false);
            Log.d(TAG, "Playback thread ended");
        });
    }

    /**
     * 清理所有资源
     */
    private synchronized void cleanup(boolean force) {
        Log.d(TAG, "Cleanup started (immediate: " + force + ")");

        // Cancelling makes the response loop exit and its callbacks return silently.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }

        // With isPlaying false, the playback loop exits at its next check.
        isPlaying.set(false);
        hasStartedPlaying.set(false);
        if (audioTrack != null) {
            try {
                if (force) {
                    audioTrack.pause();
                    audioTrack.flush();
                }
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing AudioTrack", e);
            }
            audioTrack = null;
        }
        try {
            if (audioFileOutputStream != null) {
                audioFileOutputStream.close();
                audioFileOutputStream = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing output stream", e);
        }

        try {
            if (audioFileInputStream != null) {
                audioFileInputStream.close();
                audioFileInputStream = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing input stream", e);
        }
        if (audioFile != null && audioFile.exists()) {
            if (audioFile.delete()) {
                Log.d(TAG, "Deleted temp audio file");
            }
            audioFile = null;
        }
        isAudioTrackReady.set(false);
        streamEnded.set(false);
        receivedDataCount.set(0);
        currentReadOffset.set(0);
        currentWriteOffset.set(0);
        // Cleared at once so the next session can submit a loop; the single-thread executor queues
        // it behind any old loop, which exits on the stream check.
        isPlaybackThreadRunning.set(false);
        Log.d(TAG, "Cleanup completed");
    }

    /**
     * Must be the last call, because afterwards stop and new playback loops submit to shut-down
     * executors, which reject them.
     */
    public void release() {
        cleanup(true);
        if (networkExecutor != null && !networkExecutor.isShutdown()) {
            networkExecutor.shutdownNow();
        }
        if (playbackExecutor != null && !playbackExecutor.isShutdown()) {
            playbackExecutor.shutdownNow();
        }
    }

    /**
     * The listener field is read when the posted task runs on the main thread.
     */
    private void notifyDataReceived(byte[] data) {
        if (callback != null) {
            mainHandler.post(() -> callback.onAudioDataReceived(data));
        }
    }

    private void notifyStreamComplete() {
        if (callback != null) {
            mainHandler.post(() -> callback.onStreamComplete());
        }
    }

    private void notifyPlaybackStarted() {
        if (callback != null) {
            mainHandler.post(() -> callback.onPlaybackStarted());
        }
    }

    private void notifyPlaybackFinished() {
        if (callback != null) {
            mainHandler.post(() -> callback.onPlaybackFinished());
        }
    }

    private void notifyError(Exception error) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(error));
        }
    }
}
