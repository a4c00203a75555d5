/*
 * Captures 16 kHz mono 16-bit PCM from the voice-communication source on a background thread and
 * runs each chunk through PcmAudioPreprocessor. Each chunk then goes to the PCM callback and, when
 * a WAV listener was set before the loop began, into a raw .pcm file. start() builds and starts
 * the AudioRecord, enables echo cancellation and noise suppression on its session, and launches a
 * record thread plus a once-per-second timer thread. stop() halts both, joins them briefly and
 * releases the recorder and effects, then turns the .pcm file into a .wav file on another thread
 * and reports it on the main thread. While recording, capture can be muted and resumed after a
 * delay; during that time the loop stops the recorder and polls.
 */
package com.pelratec.earphone.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.DateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {

    // 推荐的录音参数（适合人声）
    private static final int SAMPLE_RATE = 16000; // 16kHz 足够人声
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    /**
     * CHANNEL_COUNT and BITS_PER_SAMPLE must stay in step with CHANNEL_CONFIG and AUDIO_FORMAT,
     * because the WAV header is computed from these constants and not read from the recorder.
     */
    private static final int CHANNEL_COUNT = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sleep between checks while capture is suppressed or the recorder cannot be restarted; it
     * also bounds how soon a delayed resume takes effect.
     */
    private static final long SUPPRESSION_POLL_INTERVAL_MILLIS = 20;
    /**
     * Upper bound on how long stop() waits for each worker thread; after it, stop() carries on
     * even if the thread is still running.
     */
    private static final long THREAD_JOIN_TIMEOUT_MILLIS = 300;

    /**
     * Volatile because the record loop's error handler and stop() compare it with their own
     * recorder reference to tell whether a newer session has replaced it.
     */
    private volatile AudioRecord audioRecord;
    private int bufferSize;

    /**
     * Main-thread handler through which listener callbacks are posted, so WAV listener methods
     * never run on the record or timer threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private volatile boolean isRecording = false;
    private volatile Thread timerThread;
    private volatile boolean isTiming = false;
    /**
     * Together with captureResumeElapsedRealtimeMs this forms the mute state: the flag is a hard
     * mute, and the timestamp is 0 when nothing is pending, Long.MAX_VALUE while muted, and
     * otherwise the elapsedRealtime at which a delayed resume takes effect.
     */
    private volatile boolean captureSuppressed = false;
    private volatile long captureResumeElapsedRealtimeMs = 0L;
    private volatile Thread recordThread;

    /**
     * Wall-clock start of the session, read by the timer and used for the date passed to
     * onWavSaved.
     */
    private long startTimeMillis;
    /**
     * Whole seconds recorded so far, written by the timer thread and read by the callbacks posted
     * from stop(); it is refreshed once a second, so it can trail the real length by up to a
     * second.
     */
    int elapsedSeconds = 0;

    /**
     * Set only by setRecordWAVListener; the .pcm sibling holds the raw stream written during
     * recording and is converted into wavFile after stop().
     */
    private File pcmFile;
    private File wavFile;

    private static AudioRecorder instance;

    private PCMCallback pcmCallback;
    private OnWavSavedListener wavSavedListener;
    private AcousticEchoCanceler acousticEchoCanceler;
    private NoiseSuppressor noiseSuppressor;

    /**
     * Lazily creates a shared instance; the public constructor still allows separate recorders.
     */
    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }


    public AudioRecorder() {
        // Three times the platform minimum gives the recorder headroom between reads; the value is
        // fixed for the life of the object.
        bufferSize = 3 * AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT);
    }

    /**
     * Only one PCM callback is held, so setting a new one replaces the previous one.
     */
    public void setRecordPCMListener(PCMCallback pcmCallback) {
        this.pcmCallback = pcmCallback;
    }

    /**
     * Clears only when the given callback is the current one, so a stale owner cannot remove a
     * newer registration.
     */
    public void removeRecordPCMListener(PCMCallback pcmCallback) {
        if (this.pcmCallback == pcmCallback) {
            this.pcmCallback = null;
        }
    }

    /**
     * The listener is stored even when context or fileName is null, in which case the file paths
     * keep their previous values. Example: "talk.wav" gives talk.wav and talk.pcm in the app's
     * external files directory.
     */
    public void setRecordWAVListener(Context context, String fileName, OnWavSavedListener listener) {
        this.wavSavedListener = listener;
        if (context == null || fileName == null) return;

        File dir = context.getExternalFilesDir(null);
        wavFile = new File(dir, fileName);
        pcmFile = new File(dir, fileName.replace(".wav", ".pcm"));
    }

    public void removeRecordWAVListener(OnWavSavedListener listener) {
        if (this.wavSavedListener == listener) {
            this.wavSavedListener = null;
        }
    }

    /**
     * Hard mute: the record loop notices it within one poll and stops the AudioRecord, then
     * neither writes nor forwards data until a resume or clear; Long.MAX_VALUE marks that no timed
     * resume is pending.
     */
    public synchronized void suppressCapture() {
        captureSuppressed = true;
        captureResumeElapsedRealtimeMs = Long.MAX_VALUE;
    }

    /**
     * 取消静音并在指定延迟后恢复采集；delayMs 不大于 0 时立即恢复。
     */
    public synchronized void resumeCaptureWithDelay(long delayMs) {
        // With a positive delay the flag is cleared and only the timestamp keeps capture off; for
        // example, delayMs 500 at elapsedRealtime 10000 resumes once the clock reaches 10500.
        captureSuppressed = false;
        if (delayMs <= 0) {
            captureResumeElapsedRealtimeMs = 0L;
            return;
        }
        captureResumeElapsedRealtimeMs = SystemClock.elapsedRealtime() + delayMs;
    }

    /**
     * Drops both the mute and any pending delayed resume, so capture continues on the next loop
     * pass.
     */
    public synchronized void clearCaptureSuppression() {
        captureSuppressed = false;
        captureResumeElapsedRealtimeMs = 0L;
    }

    /** 开始录音 */
    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // A second start() while a session is running is ignored; the instance lock orders it
        // against stop().
        if (isRecording) return;
        AudioRecord recordToStart = null;
        try {
            // Kept in a local variable and published to audioRecord only after both checks pass,
            // so a failed start leaves no half-initialised recorder in the field.
            recordToStart = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 回声抑制，建议用于语音识别
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize);

            //判断是否初始化成功:state==1 就是成功，0 就是失败。
            if (recordToStart.getState() != AudioRecord.STATE_INITIALIZED) {
                ALog.e("AudioRecord初始化失败");
                recordToStart.release();
                OnWavSavedListener listener = wavSavedListener;
                if (listener != null) {
                    listener.onError("AudioRecord初始化失败");
                }
                return;
            }
            // startRecording can leave the recorder in a non-recording state, which the check
            // below reports as the device being occupied.
            recordToStart.startRecording(); //开始录音前判断状态是否被占用

            if (recordToStart.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recordToStart.stop();
                recordToStart.release();
                ALog.e("AudioRecord被占用");
                OnWavSavedListener listener = wavSavedListener;
                if (listener != null) {
                    listener.onError("AudioRecord被占用");
                }
                return;
            }

            // Flags are set before the thread starts because recordLoop exits at once when
            // isRecording is false, and startTimeMillis must be set before the timer first reads
            // it.
            audioRecord = recordToStart;
            enableAudioEffects(recordToStart.getAudioSessionId());
            isRecording = true;
            isTiming = true;
            startTimeMillis = System.currentTimeMillis();

            // The thread gets its own reference, so it keeps reading the recorder it was started
            // for even after stop() nulls the field.
            AudioRecord recordForThread = recordToStart;
            recordThread = new Thread(() -> recordLoop(recordForThread), "AudioRecordThread");
            recordThread.start();
            startTimer();

        } catch (Exception e) {
            // Any exception here, including one from the constructor, releases the partly built
            // recorder and passes the message to the WAV listener.
            ALog.e("AudioRecord Exception 被占用");
            releaseAudioRecord(recordToStart);
            audioRecord = null;
            OnWavSavedListener listener = wavSavedListener;
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    private void startTimer() {
        timerThread = new Thread(() -> {
            // Checks isTiming once a second; stop() interrupts the sleep, so the loop rechecks the
            // flag and exits without waiting out the full second.
            while (isTiming) {
                long elapsed = System.currentTimeMillis() - startTimeMillis;
                // Math.toIntExact throws only if the second count exceeds int range.
                elapsedSeconds = Math.toIntExact(elapsed / 1000);
                // For example, 3,725,000 ms elapsed gives "01:02:05".
                final String time = formatTime(elapsed);

                if (null != wavSavedListener) {
                    mHandler.post(() -> {
                        OnWavSavedListener listener = wavSavedListener;
                        if (null != listener) { // 二次检查防止post延迟期间置空
                            listener.onTimeUpdate(time);
                        }
                    });
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {

                }
            }
        }, "RecordTimerThread");
        timerThread.start();
    }

    public synchronized void stop() {
        // Records whether anything was running before the flags are cleared, so stop() on an idle
        // recorder skips the WAV conversion.
        boolean hadSession = isRecording || audioRecord != null || recordThread != null;
        isRecording = false;
        isTiming = false;

        Thread localTimerThread = timerThread;
        timerThread = null;
        if (localTimerThread != null) {
            localTimerThread.interrupt();
        }

        // Stopping the AudioRecord lets a pending read return, so the record thread sees
        // isRecording false, leaves its loop and closes the PCM stream.
        final AudioRecord localAudioRecord = audioRecord;
        if (localAudioRecord != null) {
            try {
                if (localAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    localAudioRecord.stop();
                }
            } catch (IllegalStateException e) {
                ALog.e("停止录音异常: " + e.getMessage());
            }
        }

        // Joining the record thread first lets the buffered PCM stream flush and close before
        // pcmToWav reads the file, provided the thread ends within the timeout.
        waitThreadFinish(recordThread, "AudioRecordThread");
        recordThread = null;
        waitThreadFinish(localTimerThread, "RecordTimerThread");

        // Release comes after the join, so the record thread is normally no longer reading from
        // the recorder being released.
        if (localAudioRecord != null) {
            releaseAudioRecord(localAudioRecord);
            // Clears the field only if no newer session has replaced it meanwhile.
            if (audioRecord == localAudioRecord) {
                audioRecord = null;
            }
            releaseAudioEffects();
            // onTimeFinish is posted only when a recorder existed, and it carries the last
            // whole-second count from the timer.
            if (pcmCallback != null) {
                mHandler.post(() -> {
                    PCMCallback callback = pcmCallback;
                    if (null != callback) { // 二次检查
                        callback.onTimeFinish(elapsedSeconds);
                    }
                });
            }
        }

        if (!hadSession) {
            return;
        }

        // Conversion is only started while a WAV listener is set, since the record loop opens the
        // PCM file only for a listener.
        if (wavSavedListener == null) {
            return; // 提前检查监听
        }

        // 子线程执行转换，并在完成后切回主线程
        new Thread(() -> {
            // Runs on its own thread because copying a long recording can take a while; the
            // listener is checked again afterwards, because it may have been removed in the
            // meantime.
            pcmToWav(); //只负责生成文件
            if (wavSavedListener == null || !isWavComplete()) {
                return;
            }

            // Computed here, so the posted lambda captures a fixed date string for the session
            // start.
            String date = DateUtil.timeStrYMD(startTimeMillis);

            mHandler.post(() -> {
                OnWavSavedListener listener = wavSavedListener;
                if (null != listener) { // 二次检查
                    listener.onWavSaved(wavFile, date, elapsedSeconds);
                }
            });
        }).start();
    }

    /**
     * A WAV file of 44 bytes or fewer holds only the header, meaning no audio data was copied.
     */
    private boolean isWavComplete() {
        return wavFile.exists() && wavFile.length() > 44;
    }

    private void recordLoop(final AudioRecord currentAudioRecord) {
        // Each read takes at most 2048 bytes, which is 1024 16-bit mono samples or 64 ms at 16
        // kHz.
        byte[] buffer = new byte[2048];

        // Both streams are null when no WAV listener existed as the loop began, so only the
        // callback receives data; try-with-resources skips null resources when closing.
        try (FileOutputStream fos = wavSavedListener != null ? new FileOutputStream(pcmFile) : null;
             BufferedOutputStream bos = fos != null ? new BufferedOutputStream(fos) : null) {

            while (isRecording && currentAudioRecord != null) {
                // While suppressed, the recorder is stopped so nothing is captured, and the loop
                // polls every 20 ms until it is resumed or stopped.
                if (isCaptureSuppressed()) {
                    pauseAudioRecord(currentAudioRecord);
                    sleepForCaptureSuppression();
                    continue;
                }
                // After a resume the recorder is restarted here; if that fails, the loop waits and
                // retries instead of reading.
                if (!ensureAudioRecordStarted(currentAudioRecord)) {
                    sleepForCaptureSuppression();
                    continue;
                }

                final int read;
                try {
                    read = currentAudioRecord.read(buffer, 0, buffer.length);
                } catch (IllegalStateException e) {
                    ALog.e("读取录音数据异常: " + e.getMessage());
                    // A read on a recorder in an illegal state ends the loop, which closes the
                    // file normally without taking the error path below.
                    break;
                }

                if (read > 0) {
                    // Copies the bytes read, so later reads into the reused buffer cannot change
                    // data already handed to the preprocessor, file or callback.
                    byte[] pcmData = new byte[read];
                    System.arraycopy(buffer, 0, pcmData, 0, read);
                    // The preprocessed bytes, not the raw ones, go to both the file and the
                    // callback, so the WAV holds what PCM listeners received.
                    pcmData = PcmAudioPreprocessor.process(pcmData);

                    if (null != bos) {
                        bos.write(pcmData, 0, pcmData.length); //写入 PCM 文件
                    }
                    PCMCallback callback = pcmCallback;
                    if (null != callback) {
                        callback.onPcmData(pcmData); //转发当前pcm data
                    }
                } else if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
                    // Error codes are logged and the loop keeps reading; reads of zero bytes are
                    // skipped silently.
                    ALog.e("读取录音数据出错: " + read);
                }
            }

        } catch (IOException e) {
            // Only file I/O failures reach here. The stop and the error report are posted to the
            // main thread, and stop() runs only if this recorder is still the current one, so an
            // old session's failure cannot end a newer session.
            ALog.e("recordLoop 发生异常: " + e.getMessage());
            final String message = e.getMessage();
            mHandler.post(() -> {
                if (audioRecord == currentAudioRecord) {
                    stop();
                }
                OnWavSavedListener listener = wavSavedListener;
                if (listener != null) {
                    listener.onError(message);
                }
            });
        }
    }

    private void waitThreadFinish(Thread targetThread, String threadName) {
        // A thread joining itself would only wait out the timeout, so that case returns at once.
        if (targetThread == null || targetThread == Thread.currentThread()) {
            return;
        }
        try {
            targetThread.join(THREAD_JOIN_TIMEOUT_MILLIS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            ALog.e("等待线程结束被中断: " + threadName);
        }
    }

    private void releaseAudioRecord(AudioRecord recordToRelease) {
        if (recordToRelease == null) {
            return;
        }
        try {
            recordToRelease.release();
        } catch (Exception e) {
            ALog.e("释放录音资源异常: " + e.getMessage());
        }
    }

    /**
     * Runs without the lock on every loop pass; a delayed resume that has come due is consumed by
     * resetting the timestamp to 0, so later passes take the fast path.
     */
    private boolean isCaptureSuppressed() {
        if (captureSuppressed) {
            return true;
        }

        long resumeAt = captureResumeElapsedRealtimeMs;
        // 0 means no pending delay and Long.MAX_VALUE is the mute marker; with the hard mute flag
        // already false, both mean capture may run.
        if (resumeAt <= 0L || resumeAt == Long.MAX_VALUE) {
            return false;
        }

        if (SystemClock.elapsedRealtime() >= resumeAt) {
            captureResumeElapsedRealtimeMs = 0L;
            return false;
        }
        return true;
    }

    /**
     * Runs under the instance lock shared with start() and stop(); returns true only when the
     * recorder is actually recording afterwards.
     */
    private synchronized boolean ensureAudioRecordStarted(final AudioRecord currentAudioRecord) {
        if (!isRecording || currentAudioRecord == null) {
            return false;
        }

        int state = currentAudioRecord.getState();
        if (state != AudioRecord.STATE_INITIALIZED) {
            return false;
        }

        if (currentAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            return true;
        }

        try {
            currentAudioRecord.startRecording();
            return currentAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (IllegalStateException e) {
            ALog.e("恢复录音异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stops rather than releases, so ensureAudioRecordStarted can restart the same recorder later.
     */
    private synchronized void pauseAudioRecord(final AudioRecord currentAudioRecord) {
        if (currentAudioRecord == null) {
            return;
        }
        try {
            if (currentAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                currentAudioRecord.stop();
            }
        } catch (IllegalStateException e) {
            ALog.e("暂停录音异常: " + e.getMessage());
        }
    }

    /**
     * On interrupt the flag is restored and the caller's loop continues at once; only isRecording
     * decides when that loop ends.
     */
    private void sleepForCaptureSuppression() {
        try {
            Thread.sleep(SUPPRESSION_POLL_INTERVAL_MILLIS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Effects from an earlier session are released first; each effect is optional and is skipped
     * when the device lacks it or create returns null.
     */
    private void enableAudioEffects(int audioSessionId) {
        releaseAudioEffects();
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.setEnabled(true);
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
        } catch (Exception e) {
            ALog.e("启用录音音效失败: " + e.getMessage());
            // A failure partway through releases whatever was created, so recording continues with
            // no effects.
            releaseAudioEffects();
        }
    }

    private void releaseAudioEffects() {
        if (acousticEchoCanceler != null) {
            try {
                acousticEchoCanceler.release();
            } catch (Exception e) {
                ALog.e("释放回声消除器失败: " + e.getMessage());
            }
            acousticEchoCanceler = null;
        }
        if (noiseSuppressor != null) {
            try {
                noiseSuppressor.release();
            } catch (Exception e) {
                ALog.e("释放降噪器失败: " + e.getMessage());
            }
            noiseSuppressor = null;
        }
    }

    /**
     * Copies the whole .pcm file after a 44-byte header; errors are only logged, which can leave a
     * partial wavFile that isWavComplete may reject.
     */
    private void pcmToWav() {

        // 简单实现一个 WAV 头 + PCM 拷贝
        long longSampleRate = SAMPLE_RATE;
        long totalAudioLen = pcmFile.length();
        // The RIFF chunk size is the file length minus 8, that is, 36 header bytes plus the data;
        // one second of audio, 32,000 bytes, gives 32,036.
        long totalDataLen = totalAudioLen + 36;
        // 16000 × 1 × 16 / 8 = 32,000 bytes per second.
        long byteRate = SAMPLE_RATE * CHANNEL_COUNT * BITS_PER_SAMPLE / 8;

        try (FileInputStream fis = new FileInputStream(pcmFile); FileOutputStream fos = new FileOutputStream(wavFile)) {

            writeWavHeader(fos, totalAudioLen, totalDataLen, longSampleRate, CHANNEL_COUNT, byteRate);

            byte[] buffer = new byte[1024];
            int len;
            //noinspection NestedAssignment
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

        } catch (Exception e) {
            ALog.e("pcmToWav--->" + e.getMessage());
        }
    }

    /**
     * Fields follow the standard little-endian PCM WAV header layout; lengths are cast to int, so
     * they are only correct for data below 2^31 bytes.
     */
    private void writeWavHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];
        // RIFF header
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        writeInt(header, 4, (int) totalDataLen);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // fmt chunk
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        writeInt(header, 16, 16); // Subchunk1Size for PCM
        writeShort(header, 20, (short) 1); // AudioFormat PCM = 1
        writeShort(header, 22, (short) channels);
        writeInt(header, 24, (int) longSampleRate);
        writeInt(header, 28, (int) byteRate);
        // Block align is the bytes per sample frame: 1 × 16 / 8 = 2.
        writeShort(header, 32, (short) (channels * BITS_PER_SAMPLE / 8)); // block align
        writeShort(header, 34, (short) BITS_PER_SAMPLE);
        // data chunk
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        writeInt(header, 40, (int) totalAudioLen);

        out.write(header, 0, 44);
    }

    /**
     * Writes the value little-endian, lowest byte first, as the WAV format requires.
     */
    private void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xff);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
    }


    //采用 try-with-resources 确保资源释放（需 JDK 7+），增加边界检查
    public byte[] readWavSafely() throws IOException {
        // Reads the whole WAV into memory; it throws when no file exists yet, and a missing read
        // permission is reported as a SecurityException, not an IOException.
        if (!wavFile.exists()) throw new IOException("WAV 文件不存在");
        if (!wavFile.canRead()) throw new SecurityException("没有读取 WAV 文件的权限");

        try (BufferedInputStream bufferedStream = new BufferedInputStream(new FileInputStream(wavFile)); ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int length;
            //noinspection NestedAssignment
            while ((length = bufferedStream.read(buffer)) != -1) {
                byteArrayStream.write(buffer, 0, length);
            }
            return byteArrayStream.toByteArray();
        }
    }

    // 提供外部获取最终 wav 路径
    public String getWavPath() {
        // wavFile stays null until setRecordWAVListener has received both a context and a file
        // name.
        return wavFile.getAbsolutePath();
    }

    /**
     * Uses the same format as the static overload but works from milliseconds and drops fractions
     * of a second, so 59,999 ms gives "00:00:59"; hours do not wrap, so 100 hours prints
     * "100:00:00".
     */
    private String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Seconds-based variant for callers holding elapsedSeconds; for example, 3725 gives
     * "01:02:05".
     */
    public static String formatTime(int totalSeconds) {
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Every call this class makes to these methods is posted to the main thread through the
     * handler.
     */
    public interface OnWavSavedListener {
        void onWavSaved(File wavFile, String date, int second);

        void onTimeUpdate(String time);

        void onError(String error);
    }

    /**
     * onPcmData is called on the record thread with each preprocessed chunk, while onTimeFinish is
     * posted to the main thread from stop().
     */
    public interface PCMCallback {
        void onPcmData(byte[] arr);

        void onTimeFinish(int second);
    }
}
