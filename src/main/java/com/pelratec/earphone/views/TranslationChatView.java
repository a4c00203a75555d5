/*
 * A horizontal input bar that switches between typed text and press-and-hold voice capture, and
 * sends both to a translation session created through CommonRepository. Voice needs
 * initWebSocketAndAudio first: it builds the AudioRecord and opens the session. The session's
 * callbacks post to the main thread, where they update the listener, send queued text on connect
 * and schedule a reconnect after a drop. While recording, a single-thread executor reads
 * microphone PCM into a shared 6400-byte packet buffer guarded by bufferLock and passes each full
 * packet to the session. Touch release finishes or cancels the recording. release(), also run on
 * detach, sets isReleased, which the guarded methods check under releaseLock so that later calls
 * do nothing.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeButton;
import com.hjq.shape.view.ShapeEditText;
import com.pelratec.earphone.R;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.repository.TranslationRepository;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.VibrateUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统一输入View
 * 整合文本输入和语音输入功能
 */
public class TranslationChatView extends LinearLayout {

    private static final String TAG = "UnifiedInputView";

    /**
     * TEXT is the starting mode; switchInputMode flips between the two values and the focus
     * listener uses it to leave VOICE.
     */
    public enum InputMode {
        TEXT,      // 文本输入模式
        VOICE      // 语音输入模式
    }

    /**
     * updateRecordUI stores the current value, and the touch handlers read it: TOO_SHORT makes
     * touch-down ignore presses, and RELEASE_CANCEL makes release cancel instead of finish.
     */
    public enum RecordState {
        IDLE,          // 空闲
        PRESS_TO_SPEAK, // 按下说话
        RECORDING,     // 录音中
        TOO_SHORT,     // 录音太短
        RELEASE_CANCEL, // 松开取消
        FINISHED       // 录音完成
    }

    // 音频参数
    private static final int SAMPLE_RATE = 16000;
    /**
     * Mono 16-bit PCM at 16 kHz means 2 bytes per sample, which the packet size below depends on.
     */
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Three times the platform minimum, computed once at class load; it sizes both the
     * AudioRecord's internal buffer and each read chunk in processAudioData.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * 3;
    /**
     * 16000 samples/s × 2 bytes × 0.2 s = 6400 bytes, so one packet holds exactly PACKET_DURATION
     * of audio.
     */
    private static final int PACKET_SIZE = 6400; // 200ms @ 16kHz, 16bit, mono
    private static final int PACKET_DURATION = 200; // 毫秒
    /**
     * Milliseconds a finger must stay down before startRecording runs; a release earlier than this
     * counts as a tap.
     */
    private static final int LONG_PRESS_THRESHOLD = 500; // 长按阈值
    /**
     * Compared in dp, because handleVoiceTouchMove divides the pixel deltas by screen density
     * before testing them.
     */
    private static final float MOVE_THRESHOLD = 50; // 移动阈值
    /**
     * Measured from startRecording, not from touch-down, so the finger must stay down about 500 +
     * 1000 ms for a recording to be kept.
     */
    private static final int MIN_RECORD_TIME = 1000; // 最短录音时间
    /**
     * The monitor checks every 100 ms, so an over-long recording is finished up to about 100 ms
     * after this limit.
     */
    private static final int MAX_RECORD_TIME = 60000; // 最长录音时间
    private static final int RECONNECT_DELAY = 3000;

    // UI组件
    private ImageView btnSwitchMode;
    private ShapeEditText etTextInput;
    private ShapeButton btnSend;
    /**
     * switchInputMode shows and hides this container, while updateUIForMode toggles etTextInput
     * directly.
     */
    private LinearLayout llInput;
    private ShapeLinearLayout llVoice;
    private ImageView ivRecord;
    private TextView tvRecord;

    // 状态
    private InputMode currentMode = InputMode.TEXT;
    /**
     * Written only by updateRecordUI and read by the touch handlers on the main thread.
     */
    private RecordState recordState = RecordState.IDLE;
    /**
     * Atomic because the reader thread, the packet timer thread and the main thread all read it;
     * clearing it is what ends the reader loop.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    /**
     * Set from the session's status callback thread before the UI is notified, so other threads
     * see the new link state at once.
     */
    private final AtomicBoolean isWebSocketConnected = new AtomicBoolean(false);
    /**
     * Once set it is never cleared; readers check it while holding releaseLock, and release() sets
     * it under the same lock.
     */
    private final AtomicBoolean isReleased = new AtomicBoolean(false); // 标记资源是否已释放

    /**
     * Armed just before an old session is disconnected on purpose, and consumed by compareAndSet
     * in onWebsocketStatus, so that disconnect schedules no reconnect.
     */
    private final AtomicBoolean suppressReconnect = new AtomicBoolean(false);

    // 音频相关
    private AudioRecord audioRecord;
    /**
     * Holds one packet being assembled; bufferPosition is the count of valid bytes, from 0 to
     * PACKET_SIZE, and both are changed under bufferLock while recording.
     */
    private byte[] audioBuffer;
    private int bufferPosition = 0;
    private long recordingStartTime = 0;
    /**
     * Counts padded whole packets, so it is always a multiple of 6400.
     */
    private long totalBytesSent = 0;
    /**
     * Reset to 0 for each recording; incrementAndGet makes the first packet number 1.
     */
    private final AtomicInteger packetSequence = new AtomicInteger(0);

    // 定时器
    private Timer packetTimer;
    private Timer longPressTimer;
    private Timer reconnectTimer;

    // 异步处理
    private ExecutorService audioExecutor;
    /**
     * Every session callback and timer result goes through this handler to the main thread before
     * views or the listener are touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 同步锁
    private final Object releaseLock = new Object();
    /**
     * Serializes audioBuffer and bufferPosition between the reader thread, the packet timer and
     * finishRecording's final flush.
     */
    private final Object bufferLock = new Object();

    // 文本内容
    private final StringBuilder transcriptionText = new StringBuilder();

    // 触摸状态
    private float touchDownX, touchDownY;
    /**
     * Set on the main thread when the long-press timer fires; it tells touch-up whether the
     * gesture was a tap or a recording.
     */
    private boolean isLongPressTriggered = false;

    // 回调接口
    private UnifiedInputListener listener;

    /**
     * At most one message waits for a connection; a second send before connecting overwrites the
     * first.
     */
    private String pendingTextMessage;

    private TranslationRepository.TranslationSession translationSession;

    private String fromLanguage = "auto";
    /**
     * An empty target language makes connectSession return without creating a session.
     */
    private String toLanguage = "";

    /**
     * Every callback here is made on the main thread, either straight from a UI event or through
     * mainHandler; onVoiceComplete's transcription is the text from the last onUpdate before
     * finishing.
     */
    public interface UnifiedInputListener {
        // 模式切换
        void onModeChanged(InputMode newMode);
        void onTextChanged(String text);
        void onTextInput(String text); // 文本输入提交

        // 语音输入
        void onVoiceStart();
        void onVoiceComplete(long duration, long totalBytes, String transcription);
        void onVoiceCancel();
        void onVoiceError(String error);
        void onVoiceDataSent(int sequence, int bytes);
        void onVoiceTooShort(long duration);

        // WebSocket
        void onWebSocketConnected();
        void onWebSocketDisconnected();
        void onWebSocketError(String error);

        // 文本更新（语音转文本）
        void onTranscriptionUpdate(String text);
        void onTranslationUpdate(String text);
        void onTranscriptionComplete();
    }

    /**
     * Each constructor routes to init, so the layout is inflated the same way whether the view is
     * built in code or from XML.
     */
    public TranslationChatView(Context context) {
        super(context);
        init(context);
    }

    public TranslationChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TranslationChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with attachToRoot true adds the layout's views as children of this LinearLayout,
     * which initViews then finds by id, so inflation must come first.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.unified_input_view, this, true);
        initViews();
    }

    private void initViews() {
        // 获取视图
        btnSwitchMode = findViewById(R.id.btn_switch_mode);
        etTextInput = findViewById(R.id.et_text_input);
        btnSend = findViewById(R.id.btn_send);
        llInput = findViewById(R.id.ll_input);
        llVoice = findViewById(R.id.ll_voice);
        ivRecord = findViewById(R.id.iv_record);
        tvRecord = findViewById(R.id.tv_record);

        // 设置初始UI状态
        updateUIForMode();

        // 切换输入模式
        btnSwitchMode.setOnClickListener(v -> switchInputMode());

        //---------- 文本输入相关 ----------
        // 发送消息
        btnSend.setOnClickListener(v -> sendTextMessage());

        // 文本输入框焦点监听
        etTextInput.setOnFocusChangeListener((v, hasFocus) -> {
            // switchInputMode toggles, and this check makes sure the call only ever goes from
            // VOICE to TEXT.
            if (hasFocus && currentMode == InputMode.VOICE) {
                // 当文本输入框获得焦点时，自动切换到文本模式
                switchInputMode();
            }
        });

        // 文本输入监听
        etTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so whitespace-only input hides the send button and reaches the listener
                // as an empty string.
                String text = s.toString().trim();
                btnSend.setVisibility(text.isEmpty() ? GONE : VISIBLE);

                if (listener != null) {
                    listener.onTextChanged(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        //---------- 语音输入相关 ----------
        // 语音输入长按监听器
        llVoice.setOnTouchListener((v, event) -> handleVoiceTouch(event));
    }

    /**
     * Called once from initViews to set the starting visibility; later mode changes go through
     * switchInputMode.
     */
    private void updateUIForMode() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        if (currentMode == InputMode.TEXT) {
            // 文本模式
            etTextInput.setVisibility(VISIBLE);
            llVoice.setVisibility(GONE);
            btnSend.setVisibility(etTextInput.getText().toString().trim().isEmpty() ? GONE : VISIBLE);
        } else {
            // 语音模式
            etTextInput.setVisibility(GONE);
            llVoice.setVisibility(VISIBLE);
            btnSend.setVisibility(GONE);

            // 初始化语音界面
            updateRecordUI(RecordState.IDLE);
        }
    }

    // 初始化WebSocket和音频
    public void initWebSocketAndAudio(String toLanguage) {
        initWebSocketAndAudio("auto", toLanguage);
    }

    // 初始化WebSocket和音频
    public void initWebSocketAndAudio(String fromLanguage, String toLanguage) {
        // A null or empty source becomes "auto", and a null target becomes "", which keeps
        // connectSession from connecting.
        this.fromLanguage = TextUtils.isEmpty(fromLanguage) ? "auto" : fromLanguage;
        this.toLanguage = toLanguage == null ? "" : toLanguage;
        // The audio setup runs first and is skipped if an AudioRecord already exists, so calling
        // this again only reconnects with the new languages.
        initAudio();
        connectSession();
    }

    /**
     * If the recorder fails to initialize, audioRecord stays null and no executor is created, so
     * startRecording later reports an error; a later call retries.
     */
    private void initAudio() {
        if (audioRecord != null) {
            return;
        }

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    BUFFER_SIZE
            );

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                ALog.e(TAG, "AudioRecord初始化失败");
                audioRecord = null;
                return;
            }

            audioBuffer = new byte[PACKET_SIZE];
            audioExecutor = Executors.newSingleThreadExecutor();

        } catch (Exception e) {
            ALog.e(TAG, "初始化音频失败: " + e.getMessage());
        }
    }

    /**
     * Public entry that just calls connectSession; touch-down also calls it when the link is down.
     */
    public void connectWebSocket() {
        connectSession();
    }

    /**
     * Replaces any existing session with a fresh one for the current languages; nothing happens
     * after release or while toLanguage is empty.
     */
    private void connectSession() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        if (TextUtils.isEmpty(toLanguage)) {
            return;
        }
        // suppressReconnect is set before disconnect, so the old session's disconnected status
        // does not schedule a reconnect that would replace the new session.
        if (translationSession != null) {
            suppressReconnect.set(true);
            translationSession.disconnect();
            translationSession = null;
        }

        // The callbacks may arrive on another thread, so each one posts to mainHandler and
        // rechecks isReleased before doing anything.
        translationSession = CommonRepository.mTranslationRepository.createTranslationSession(fromLanguage, toLanguage, new VoiceWebCallback() {
            @Override
            public void onWebsocketError(String errorMsg) {
                mainHandler.post(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) {
                            return;
                        }
                    }
                    if (listener != null) {
                        listener.onWebSocketError(errorMsg);
                    }
                });
            }

            @Override
            public void onWebsocketStatus(boolean isConnected) {
                // 主动断开的旧会话不触发重连
                final boolean shouldSkipReconnect = !isConnected && suppressReconnect.compareAndSet(true, false);
                isWebSocketConnected.set(isConnected);
                mainHandler.post(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) {
                            return;
                        }
                    }
                    if (listener != null) {
                        if (isConnected) {
                            listener.onWebSocketConnected();
                        } else {
                            listener.onWebSocketDisconnected();
                        }
                    }
                    if (isConnected) {
                        // A text queued while offline by sendTextMessage is sent as soon as the
                        // link comes up.
                        dispatchPendingTextIfNeeded();
                    } else {
                        // A drop mid-recording stops the capture and the packet timer;
                        // stopRecording does not call the listener or the session.
                        if (isRecording.get()) {
                            stopRecording(true);
                        }
                        if (!shouldSkipReconnect) {
                            // Any drop that was not caused on purpose starts the 3-second
                            // reconnect timer.
                            scheduleReconnect();
                        }
                    }
                });
            }

            @Override
            public void onWebsocketTaskFinish() {
                mainHandler.post(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) {
                            return;
                        }
                    }
                    if (listener != null) {
                        listener.onTranscriptionComplete();
                    }
                });
            }

            @Override
            public void onUpdate(HOWebSocketProcessResult result) {
                mainHandler.post(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) {
                            return;
                        }
                    }
                    // Null texts become empty strings, so listeners never receive null.
                    String transcription = result.transcriptionText == null ? "" : result.transcriptionText;
                    String translation = result.translationText == null ? "" : result.translationText;
                    // The buffer is cleared and refilled, so it always holds just the newest
                    // transcription, not a running total.
                    transcriptionText.setLength(0);
                    transcriptionText.append(transcription);
                    if (listener != null) {
                        listener.onTranscriptionUpdate(transcription);
                        listener.onTranslationUpdate(translation);
                    }
                });
            }
        });
    }

    /**
     * A pending reconnect is cancelled first, so a run of disconnects leads to one attempt 3 s
     * after the latest; the task checks the link again when it fires and hands connectSession to
     * the main thread.
     */
    private void scheduleReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        // Called when the view was released while the timer waited, so no
                        // reconnect is started.
                        cancel();
                        return;
                    }
                }
                // If the link came back on its own during the delay, no new session is created.
                if (!isWebSocketConnected.get()) {
                    mainHandler.post(() -> {
                        synchronized (releaseLock) {
                            if (isReleased.get()) {
                                return;
                            }
                        }
                        connectSession();
                    });
                }
            }
        }, RECONNECT_DELAY);
    }

    /** 切换输入模式 */
    private void switchInputMode() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        if (currentMode == InputMode.TEXT) {
            // 切换到语音模式
            currentMode = InputMode.VOICE;
            btnSwitchMode.setImageResource(R.mipmap.ic_ai_keyboard);
            llInput.setVisibility(GONE);
            llVoice.setVisibility(VISIBLE);
            updateRecordUI(RecordState.IDLE);
        } else {
            // 切换到文本模式
            currentMode = InputMode.TEXT;
            btnSwitchMode.setImageResource(R.mipmap.ic_ai_speak);
            llInput.setVisibility(VISIBLE);
            llVoice.setVisibility(GONE);

            // 停止录音
            if (isRecording.get()) {
                // Leaving voice mode mid-recording goes through cancelRecording, which also stops
                // the session's task.
                cancelRecording();
            }
        }

        if (listener != null) {
            listener.onModeChanged(currentMode);
        }
    }

    /** 更新录音UI状态 */
    private void updateRecordUI(RecordState state) {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }

        recordState = state;

        switch (state) {
            case IDLE:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(0xFFFFFFFF);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case FINISHED:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(0xFFFFFFFF);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case PRESS_TO_SPEAK:
                tvRecord.setText(R.string.app_ai_home_translation_speaking);
                tvRecord.setTextColor(0xFFFFFFFF);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case RECORDING:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(0xFFFFFFFF);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case TOO_SHORT:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(0xFFFFFFFF);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case RELEASE_CANCEL:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(0xFFFFFFFF);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFF666666).intoBackground();
                break;
        }
    }

    /** 处理语音触摸事件 */
    private boolean handleVoiceTouch(MotionEvent event) {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return false;
            }
        }
        if (currentMode != InputMode.VOICE) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return handleVoiceTouchDown(event);

            case MotionEvent.ACTION_MOVE:
                return handleVoiceTouchMove(event);

            case MotionEvent.ACTION_UP:
            // A gesture taken over by a parent (ACTION_CANCEL) is handled like a release, so it
            // still finishes or cancels based on recordState.
            case MotionEvent.ACTION_CANCEL:
                return handleVoiceTouchUp();
        }

        return false;
    }

    private boolean handleVoiceTouchDown(MotionEvent event) {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return false;
            }
        }
        // During the 2-second TOO_SHORT display a new press is refused.
        if (recordState == RecordState.TOO_SHORT) {
            return false;
        }

        // When offline, the press starts a connect and is rejected, so the user must press again
        // once the link is up.
        if (!isWebSocketConnected.get()) {
            connectWebSocket();
            updateRecordUI(RecordState.IDLE);
            return false;
        }

        touchDownX = event.getX();
        touchDownY = event.getY();
        isLongPressTriggered = false;

        // 启动录音UI
        updateRecordUI(RecordState.PRESS_TO_SPEAK);

        // 震动反馈
        VibrateUtil.vSimple(getContext(), 100);

        // 启动长按定时器
        startLongPressTimer();

        return true;
    }

    /**
     * The timer runs on its own thread and posts to the main thread; the isLongPressTriggered
     * check keeps startRecording from running twice for one press.
     */
    private void startLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        longPressTimer = new Timer();
        longPressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) {
                            return;
                        }
                    }
                    if (!isLongPressTriggered) {
                        isLongPressTriggered = true;
                        startRecording();
                    }
                });
            }
        }, LONG_PRESS_THRESHOLD);
    }

    private boolean handleVoiceTouchMove(MotionEvent event) {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return false;
            }
        }

        // Moves are ignored until the long-press timer has started a recording.
        if (!isLongPressTriggered || !isRecording.get()) {
            return false;
        }

        float currentX = event.getX();
        float currentY = event.getY();

        float deltaX = Math.abs(currentX - touchDownX);
        float deltaY = Math.abs(currentY - touchDownY);

        // Pixel deltas become dp; at density 3.0, a 150 px upward drag is 50 dp and keeps
        // RECORDING, while 153 px is 51 dp and switches to RELEASE_CANCEL.
        float density = getResources().getDisplayMetrics().density;
        deltaX = deltaX / density;
        deltaY = deltaY / density;

        // Only an upward drag past the threshold arms cancelling; sideways or downward drags never
        // do.
        if (deltaY > MOVE_THRESHOLD && currentY < touchDownY) {
            if (recordState != RecordState.RELEASE_CANCEL) {
                updateRecordUI(RecordState.RELEASE_CANCEL);
            }
        } else if (deltaX >= 0) {
            if (recordState != RecordState.RECORDING) {
                updateRecordUI(RecordState.RECORDING);
            }
        }

        return true;
    }

    private boolean handleVoiceTouchUp() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return false;
            }
        }

        // 移除长按定时器
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        // A release before 500 ms is a tap: nothing was recorded, the button resets and the
        // listener hears onVoiceCancel.
        if (!isLongPressTriggered) {
            // 短按，重置UI
            updateRecordUI(RecordState.IDLE);
            if (listener != null) {
                listener.onVoiceCancel();
            }
            return true;
        }

        // The long press fired but recording did not start, for example because the link had
        // dropped.
        if (!isRecording.get()) {
            return false;
        }

        // Releasing while the button shows the cancel state throws the take away; otherwise it is
        // finished and sent.
        if (recordState == RecordState.RELEASE_CANCEL) {
            // 取消录音
            cancelRecording();
        } else {
            // 完成录音
            finishRecording();
        }

        return true;
    }

    /**
     * Runs on the main thread from the long-press timer. It checks the link and recorder again,
     * because the connection can drop between touch-down and the timer firing.
     */
    private void startRecording() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        if (!isWebSocketConnected.get() || translationSession == null) {
            updateRecordUI(RecordState.IDLE);
            return;
        }

        if (audioRecord == null) {
            if (listener != null) {
                listener.onVoiceError("录音器未初始化");
            }
            return;
        }

        try {
            // Counters, buffer and transcript are reset before the reader task is submitted, so no
            // other thread touches them yet.
            resetRecordingState();
            // The session's voice task starts before the microphone, and isRecording is set only
            // after AudioRecord.startRecording returns, because the reader loop runs only while
            // that flag is true.
            translationSession.startVoiceTask();

            audioRecord.startRecording();
            isRecording.set(true);
            recordingStartTime = System.currentTimeMillis();

            updateRecordUI(RecordState.RECORDING);
            if (listener != null) {
                listener.onVoiceStart();
            }

            startPacketTimer();
            startRecordingMonitor();

            if (audioExecutor != null) {
                audioExecutor.execute(this::processAudioData);
            }

        } catch (Exception e) {
            ALog.e(TAG, "开始录音失败: " + e.getMessage());
            stopRecording(true);
            updateRecordUI(RecordState.IDLE);

            if (listener != null) {
                listener.onVoiceError("开始录音失败: " + e.getMessage());
            }
        }
    }

    /**
     * Reposts itself every 100 ms on the main thread while isRecording is true, and calls
     * finishRecording once 60000 ms have passed.
     */
    private void startRecordingMonitor() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        return;
                    }
                }

                if (isRecording.get()) {
                    long duration = System.currentTimeMillis() - recordingStartTime;

                    // 检查是否超过最大录音时间
                    if (duration >= MAX_RECORD_TIME) {
                        finishRecording();
                        return;
                    }

                    // 继续监控
                    mainHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    private void startPacketTimer() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }

        if (packetTimer != null) {
            packetTimer.cancel();
            packetTimer = null;
        }

        packetTimer = new Timer();
        // The fixed 200 ms tick sends only a full packet. A partial packet waits for more audio or
        // for the final flush in finishRecording. It runs on the timer thread alongside the reader
        // thread, so the buffer is accessed under bufferLock.
        packetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After release the timer task cancels itself, so no packet is sent from this
                // thread.
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        cancel();
                        return;
                    }
                }
                synchronized (bufferLock) {
                    if (bufferPosition == PACKET_SIZE) {
                        sendAudioPacket();
                    }
                }
            }
        }, PACKET_DURATION, PACKET_DURATION);
    }

    /**
     * Runs on audioExecutor and blocks on AudioRecord.read for each chunk of up to BUFFER_SIZE
     * bytes; zero and other negative results are skipped, and the loop ends when isRecording is
     * cleared or the recorder reports an invalid operation.
     */
    private void processAudioData() {
        byte[] tempBuffer = new byte[BUFFER_SIZE];

        while (isRecording.get()) {
            synchronized (releaseLock) {
                if (isReleased.get()) {
                    ALog.w(TAG, "View已释放，停止音频处理");
                    return;
                }
            }

            int bytesRead = audioRecord.read(tempBuffer, 0, tempBuffer.length);

            if (bytesRead > 0) {
                processAudioChunk(tempBuffer, bytesRead);
            } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                // Stopping and resetting the UI go to the main thread, because this loop runs on
                // the executor.
                mainHandler.post(() -> {
                    stopRecording(true);
                    updateRecordUI(RecordState.IDLE);
                });
                break;
            }
        }
    }

    /**
     * Splits a chunk into packets: with bufferPosition 4000 and 5000 bytes read, 2400 bytes fill
     * and send a packet, then the remaining 2600 wait in the buffer for the next chunk.
     */
    private void processAudioChunk(byte[] data, int length) {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }

        int offset = 0;

        synchronized (bufferLock) {
            while (offset < length) {
                int bytesToCopy = Math.min(length - offset, PACKET_SIZE - bufferPosition);

                System.arraycopy(data, offset, audioBuffer, bufferPosition, bytesToCopy);
                bufferPosition += bytesToCopy;
                offset += bytesToCopy;

                if (bufferPosition == PACKET_SIZE) {
                    sendAudioPacket();
                    // The position resets even if sendAudioPacket returned early, for example
                    // while disconnected, so that packet is dropped and copying never runs past
                    // the array.
                    bufferPosition = 0;
                }
            }
        }
    }

    /**
     * Every caller holds bufferLock; the packet is skipped, with bufferPosition untouched, when
     * not recording, when disconnected, when the buffer is empty or when there is no session.
     */
    private void sendAudioPacket() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        if (!isRecording.get() || !isWebSocketConnected.get() || bufferPosition == 0 || translationSession == null) {
            return;
        }

        try {
            final int sequence = packetSequence.incrementAndGet();

            // 不足一包时补零
            if (bufferPosition < PACKET_SIZE) {
                // A partial packet is zero-padded to full size: 1000 buffered bytes get 5400
                // zeros, and 6400 bytes are sent and counted.
                Arrays.fill(audioBuffer, bufferPosition, PACKET_SIZE, (byte) 0);
                bufferPosition = PACKET_SIZE;
            }
            // A copy goes to the session, so refilling audioBuffer cannot change audio already
            // handed over.
            translationSession.appendAudio(Arrays.copyOf(audioBuffer, PACKET_SIZE));

            totalBytesSent += PACKET_SIZE;

            mainHandler.post(() -> {
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        return;
                    }
                }
                if (listener != null) {
                    listener.onVoiceDataSent(sequence, PACKET_SIZE);
                }
            });

            bufferPosition = 0;

        } catch (Exception e) {
            ALog.e(TAG, "发送音频包失败: " + e.getMessage());
        }
    }

    /**
     * Stops local capture first, then tells the session to stop its task; the UI reset and
     * onVoiceCancel are posted to the main thread.
     */
    private void cancelRecording() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        if (!isRecording.get()) {
            return;
        }

        stopRecording(true);
        if (translationSession != null) {
            translationSession.stopTask();
        }

        mainHandler.post(() -> {
            synchronized (releaseLock) {
                if (isReleased.get()) {
                    return;
                }
            }

            updateRecordUI(RecordState.IDLE);
            if (listener != null) {
                listener.onVoiceCancel();
            }
        });
    }

    /**
     * Reached from touch release and from the 60-second monitor; it does nothing unless a
     * recording is running.
     */
    private void finishRecording() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }

        if (!isRecording.get()) {
            return;
        }

        long duration = System.currentTimeMillis() - recordingStartTime;

        // Recordings under 1 s are dropped. stopRecording(false) runs, and the started voice task
        // is stopped with stopTask.
        if (duration < MIN_RECORD_TIME) {
            stopRecording(false);
            if (translationSession != null) {
                translationSession.stopTask();
            }

            mainHandler.post(() -> {
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        return;
                    }
                }

                // TOO_SHORT stays on for 2000 ms, and during that time handleVoiceTouchDown
                // refuses new presses.
                updateRecordUI(RecordState.TOO_SHORT);

                if (listener != null) {
                    listener.onVoiceTooShort(duration);
                }

                // 延迟恢复
                mainHandler.postDelayed(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) {
                            return;
                        }
                    }
                    updateRecordUI(RecordState.IDLE);
                }, 2000);
            });
            return;
        }

        // 发送剩余数据
        synchronized (bufferLock) {
            sendAudioPacket();
        }

        if (translationSession != null) {
            // The task is finished only after the last audio packet has been handed to the
            // session.
            translationSession.finishTask();
        }

        stopRecording(false);

        // Snapshot taken now; updates that arrive after finishing still reach
        // onTranscriptionUpdate but are not part of onVoiceComplete.
        final String finalText = transcriptionText.toString();
        mainHandler.post(() -> {
            synchronized (releaseLock) {
                if (isReleased.get()) {
                    return;
                }
            }

            // FINISHED shows for 500 ms, then the button returns to IDLE.
            updateRecordUI(RecordState.FINISHED);

            // 延迟恢复
            mainHandler.postDelayed(() -> {
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        return;
                    }
                }
                updateRecordUI(RecordState.IDLE);
            }, 500);

            if (listener != null) {
                // Passes the transcript captured before the setLength(0) below.
                listener.onVoiceComplete(duration, totalBytesSent, finalText);
            }
        });
        transcriptionText.setLength(0);
    }

    /**
     * Clears isRecording first, which ends the reader loop and makes sendAudioPacket refuse, then
     * stops the packet timer and the recorder and drops any buffered partial packet; the session
     * and UI are left to the caller.
     */
    private void stopRecording(boolean cancel) {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }

        isRecording.set(false);
        // Cleared so the next press starts a new long-press cycle.
        isLongPressTriggered = false;

        if (packetTimer != null) {
            packetTimer.cancel();
            packetTimer = null;
        }

        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                ALog.e(TAG, "停止音频录制失败: " + e.getMessage());
            }
        }

        synchronized (bufferLock) {
            bufferPosition = 0;
        }
    }

    private void resetRecordingState() {
        packetSequence.set(0);
        totalBytesSent = 0;
        bufferPosition = 0;
        transcriptionText.setLength(0);
    }

    /** 发送文本消息 */
    private void sendTextMessage() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }

        String text = etTextInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            pendingTextMessage = text;
            dispatchPendingTextIfNeeded();
            if (!TextUtils.isEmpty(pendingTextMessage) && !isWebSocketConnected.get()) {
                connectSession();
            }
            etTextInput.setText("");
            btnSend.setVisibility(GONE);
            if (listener != null) {
                listener.onTextInput(text);
            }
        }
    }

    /**
     * The pending text is cleared before sendText, so each queued message is sent at most once by
     * this method.
     */
    private void dispatchPendingTextIfNeeded() {
        if (!isWebSocketConnected.get() || translationSession == null || TextUtils.isEmpty(pendingTextMessage)) {
            return;
        }
        String payload = pendingTextMessage;
        pendingTextMessage = null;
        translationSession.sendText(payload);
    }

    // 公共方法
    public void setUnifiedInputListener(UnifiedInputListener listener) {
        this.listener = listener;
    }

    public InputMode getCurrentMode() {
        return currentMode;
    }

    public boolean isWebSocketConnected() {
        return isWebSocketConnected.get();
    }

    /**
     * Always rebuilds the session, even when the current one is connected.
     */
    public void reconnectWebSocket() {
        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
        }
        connectSession();
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // The recording is stopped before release() sets isReleased, because stopRecording returns
        // early once the view is released.
        if (isRecording.get()) {
            // Passes only while the view is still unreleased; later calls return at the isReleased
            // check below, so teardown runs once.
            stopRecording(true);
        }

        synchronized (releaseLock) {
            if (isReleased.get()) {
                return;
            }
            isReleased.set(true);
        }

        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        // Clears every pending main-thread post, including the recording monitor, delayed UI
        // resets and queued listener callbacks.
        mainHandler.removeCallbacksAndMessages(null);

        if (translationSession != null) {
            // Armed so the final disconnect does not schedule a reconnect.
            suppressReconnect.set(true);
            translationSession.disconnect();
            translationSession = null;
        }

        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception e) {
                ALog.e(TAG, "释放AudioRecord异常: " + e.getMessage());
            }
            audioRecord = null;
        }

        if (audioExecutor != null && !audioExecutor.isShutdown()) {
            // shutdownNow interrupts the reader thread if it is still running.
            audioExecutor.shutdownNow();
        }

        listener = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}
