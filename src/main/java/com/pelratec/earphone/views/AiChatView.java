/*
 * Combines a text field and a hold-to-talk voice button into one input bar that talks to an AI
 * conversation session created through CommonRepository.mAIRepository. Typed text goes through
 * pendingTextMessage and is sent once the session reports connected. Voice capture starts after a
 * 500 ms hold, is read from the microphone on a single executor thread, cut into 6400-byte packets
 * and pushed with appendAudio, then closed with finishTask or stopTask when the finger lifts. UI
 * and listener work coming from session callbacks, timers and the audio thread is posted to the
 * main thread through mainHandler. initWebSocketAndAudio must run before anything reaches a
 * session, and guarded methods become no-ops once release, also called on detach, sets isReleased.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.graphics.Color;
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
import com.pelratec.earphone.model.repository.AIRepository;
import com.pelratec.earphone.model.repository.CommonRepository;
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
 * 统一输入视图（支持文本和语音输入）
 * 文本+语音 + WebSocket 功能整合版
 *
 * 功能特点：
 * 1. 集文本输入和语音输入于一体
 * 2. 集成 WebSocket 通信能力
 * 3. 支持长按语音输入，松开发送
 * 4. 完整的录音状态管理（200ms 定时器 + 60秒最大时长）
 * 5. 16bit PCM 格式音频传输
 * 6. 自动重连机制（3秒延迟）
 * 7. 完善的生命周期管理和内存泄漏防护
 */
public class AiChatView extends LinearLayout {
    private static final String TAG = "UnifiedInputView";

    // 音频配置常量（PCM 16bit 单声道）
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * processAudioData reads up to this many bytes per call, so one read can fill part of a packet
     * or more than one packet.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * 3;

    /**
     * 16000 samples per second times 2 bytes times 0.2 s gives 6400 bytes; sendAudioPacket always
     * sends exactly this size, padding a short tail with zeros.
     */
    private static final int PACKET_SIZE = 6400; // 200ms 的 16kHz 16bit 单声道数据
    private static final int PACKET_DURATION = 200; // 包间隔（毫秒）

    // 时间限制常量
    private static final int MAX_RECORD_TIME = 60000; // 最大录制时间（毫秒）
    private static final int MIN_RECORD_TIME = 1000; // 最小录制时间（毫秒）

    // 重连配置
    private static final int RECONNECT_DELAY = 3000; // 重连延迟（毫秒）

    // 长按语音检测
    private static final int LONG_PRESS_THRESHOLD = 500; // 长按阈值（毫秒）
    /**
     * Compared after dividing pixel distances by display density; at density 2.0 an upward slide
     * of more than 100 px crosses it.
     */
    private static final float MOVE_THRESHOLD = 50f; // 移动取消阈值（dp）

    // 输入模式枚举
    public enum InputMode {
        TEXT,  // 文本输入模式
        VOICE  // 语音输入模式
    }

    // 录音状态枚举
    public enum RecordState {
        IDLE,           // 空闲状态
        PRESS_TO_SPEAK, // 按住说话
        RECORDING,      // 正在录制
        TOO_SHORT,      // 录制时间太短
        RELEASE_CANCEL, // 松开取消
        FINISHED        // 录制完成
    }

    // 回调接口
    public interface UnifiedInputListener {
        // 通用回调
        void onModeChanged(InputMode mode);
        void onTextInput(String text);
        void onTextChanged(String text);

        // 语音相关回调
        void onVoiceStart();
        void onVoiceComplete(long duration, long totalBytes, String transcriptionText);
        void onVoiceCancel();
        void onVoiceError(String errorMessage);
        void onVoiceTooShort(long duration);
        void onVoiceDataSent(int packetSequence, int dataLength);

        // WebSocket 回调
        void onWebSocketConnected();
        void onWebSocketDisconnected();
        void onWebSocketError(String error);
        void onTranscriptionUpdate(String text);
        void onTranslationUpdate(String text);
        void onTranscriptionComplete();
    }

    // UI 组件
    private ImageView btnSwitchMode;
    private ShapeEditText etTextInput;
    private ShapeButton btnSend;
    private LinearLayout llInput;
    private ShapeLinearLayout llVoice;
    private ImageView ivRecord;
    private TextView tvRecord;

    // 当前状态
    private InputMode currentMode = InputMode.TEXT;
    /**
     * Written only by updateRecordUI; handleVoiceTouchDown refuses presses while it is TOO_SHORT,
     * and handleVoiceTouchUp cancels instead of finishing while it is RELEASE_CANCEL.
     */
    private RecordState recordState = RecordState.IDLE;

    // 语音相关
    private AudioRecord audioRecord;
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    /**
     * Set from the session's status callback on whatever thread that arrives; it gates voice
     * start, packet sending and pending text dispatch.
     */
    private final AtomicBoolean isWebSocketConnected = new AtomicBoolean(false);
    /**
     * Never reset once true; guarded methods check it under releaseLock and return early, so a
     * released view cannot be reused.
     */
    private final AtomicBoolean isReleased = new AtomicBoolean(false);
    /**
     * Set just before a deliberate disconnect; the next disconnected status consumes it with
     * compareAndSet so that one disconnect does not schedule a reconnect.
     */
    private final AtomicBoolean suppressReconnect = new AtomicBoolean(false);

    private AIRepository.AISession aiSession;
    private String currentModel;
    /**
     * Holds at most one unsent message; a second send before the session connects replaces the
     * first.
     */
    private String pendingTextMessage;

    // 数据缓冲
    private byte[] audioBuffer;
    /**
     * Number of valid bytes in audioBuffer, ranging from 0 to PACKET_SIZE. It is written by the
     * audio executor thread, the packet Timer thread and the main thread; appending and sending
     * hold this view's monitor.
     */
    private int bufferPosition = 0;

    // 时间控制
    private long recordingStartTime = 0;

    // 统计信息
    private long totalBytesSent = 0;
    /**
     * Reset to 0 for each recording and incremented before each send, so the first packet reported
     * is number 1.
     */
    private final AtomicInteger packetSequence = new AtomicInteger(0);

    // 定时器
    private Timer packetTimer;

    /**
     * A single thread, so submitted read loops run one after another; it is only created when
     * AudioRecord initializes.
     */
    private ExecutorService audioExecutor;
    /**
     * Bound to the main looper; release removes all of its pending callbacks at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 长按检测
    private Timer longPressTimer;
    private float touchDownX, touchDownY;
    /**
     * Set by the long-press runnable on the main thread and cleared by stopRecording; it decides
     * whether a finger lift is a short tap or ends a recording.
     */
    private boolean isLongPressTriggered = false;

    // 生命周期锁
    private final Object releaseLock = new Object();

    /**
     * Nulled by release; each use checks it for null first.
     */
    private UnifiedInputListener listener;
    /**
     * At most one reconnect is pending, since scheduleReconnect cancels the previous timer before
     * creating a new one.
     */
    private Timer reconnectTimer;

    // 累积转写文本
    private final StringBuilder transcriptionText = new StringBuilder();

    public AiChatView(Context context) {
        super(context);
        init(context);
    }

    public AiChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AiChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 加载布局
        inflate(context, R.layout.unified_input_view, this);

        // 初始化视图
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // These ids must exist in unified_input_view, which init inflates into this view just
        // before.
        btnSwitchMode = findViewById(R.id.btn_switch_mode);
        etTextInput = findViewById(R.id.et_text_input);
        btnSend = findViewById(R.id.btn_send);
        llInput = findViewById(R.id.ll_input);
        llVoice = findViewById(R.id.ll_voice);
        ivRecord = findViewById(R.id.iv_record);
        tvRecord = findViewById(R.id.tv_record);

        // 初始状态
        updateUIForMode();

        // 设置点击监听
        btnSwitchMode.setOnClickListener(v -> switchInputMode());
        btnSend.setOnClickListener(v -> sendTextMessage());

        // 文本输入相关
        etTextInput.setOnFocusChangeListener((v, hasFocus) -> {
            // Focusing the text field while in voice mode flips back to text mode, which also
            // cancels a recording in progress.
            if (hasFocus && currentMode == InputMode.VOICE) {
                // 如果切换到文本输入，自动切换到文本模式
                switchInputMode();
            }
        });

        etTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                // Uses trimmed text, so whitespace-only input keeps the send button hidden and the
                // listener receives the trimmed string.
                btnSend.setVisibility(text.isEmpty() ? GONE : VISIBLE);
                if (listener != null) {
                    listener.onTextChanged(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 语音输入相关 - 触摸监听
        llVoice.setOnTouchListener((v, event) -> {
            // Every voice gesture goes through handleVoiceTouch; its return value decides whether
            // the touch is consumed.
            return handleVoiceTouch(event);
        });
    }

    /**
     * 根据当前模式更新UI
     */
    private void updateUIForMode() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Toggles etTextInput itself, whereas switchInputMode toggles its container llInput, so
        // the two paths hide different views.
        if (currentMode == InputMode.TEXT) {
            // 文本输入模式
            etTextInput.setVisibility(VISIBLE);
            llVoice.setVisibility(GONE);
            btnSend.setVisibility(etTextInput.getText().toString().trim().isEmpty() ? GONE : VISIBLE);
        } else {
            // 语音输入模式
            etTextInput.setVisibility(GONE);
            llVoice.setVisibility(VISIBLE);
            btnSend.setVisibility(GONE);
            updateRecordUI(RecordState.IDLE);
        }
    }

    // ==================== WebSocket 和音频相关方法 ====================

    /**
     * 初始化 WebSocket 和音频录制功能
     *
     * @param model AI 模型名称
     */
    public void initWebSocketAndAudio(String model) {
        // Kept so later reconnects create sessions for the same model; connectSession does nothing
        // while it is empty.
        this.currentModel = model;

        // 初始化音频录制器
        initAudio();

        // 连接一次会话
        connectSession();
    }

    /**
     * 初始化音频录制器
     */
    private void initAudio() {
        // 如果已经初始化，直接返回
        if (audioRecord != null) {
            return;
        }

        try {
            // Mono 16-bit PCM at 16 kHz from the microphone; an existing recorder is reused, so
            // repeated calls only replace the session.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    BUFFER_SIZE
            );

            // A recorder that fails to initialize is dropped, leaving audioBuffer and
            // audioExecutor unset; startRecording then reports an error instead of recording.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                ALog.e(TAG, "AudioRecord初始化失败");
                audioRecord = null;
                return;
            }

            // One packet of accumulation space, filled by processAudioChunk and drained by
            // sendAudioPacket.
            audioBuffer = new byte[PACKET_SIZE];

            audioExecutor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            ALog.e(TAG, "初始化音频失败: " + e.getMessage());
        }
    }

    /**
     * 连接 WebSocket
     */
    public void connectWebSocket() {
        // Same as connectSession, so it replaces any existing session, even a connected one.
        connectSession();
    }

    private void connectSession() {
        synchronized (releaseLock) { if (isReleased.get()) return; }
        if (TextUtils.isEmpty(currentModel)) return;
        // The old session is torn down first; suppressReconnect keeps its disconnect callback from
        // scheduling a reconnect.
        if (aiSession != null) {
            suppressReconnect.set(true);
            aiSession.disconnect();
            aiSession = null;
        }
        aiSession = CommonRepository.mAIRepository.createConversationSession(currentModel, new VoiceWebCallback() {
            @Override
            public void onWebsocketStatus(boolean connected) {
                // Computed on the callback thread before posting: a disconnect that follows a
                // deliberate disconnect consumes the flag and gets no reconnect; any other
                // disconnect does.
                boolean wasManualDisconnect = !connected && suppressReconnect.compareAndSet(true, false);
                isWebSocketConnected.set(connected);
                mainHandler.post(() -> {
                    synchronized (releaseLock) { if (isReleased.get()) return; }
                    if (listener != null) {
                        if (connected) listener.onWebSocketConnected(); else listener.onWebSocketDisconnected();
                    }
                    if (connected) {
                        // Text sent while offline goes out as soon as the session connects.
                        dispatchPendingTextIfNeeded();
                    } else {
                        // Losing the connection mid-recording stops capture; the session task is
                        // neither finished nor stopped here.
                        if (isRecording.get()) { stopRecording(true); }
                        if (!wasManualDisconnect) scheduleReconnect();
                    }
                });
            }
            @Override
            public void onUpdate(HOWebSocketProcessResult result) {
                mainHandler.post(() -> {
                    synchronized (releaseLock) { if (isReleased.get()) return; }
                    // Each update carries the full transcript so far, so the buffer is replaced
                    // rather than appended; finishRecording later hands this text to
                    // onVoiceComplete.
                    transcriptionText.setLength(0);
                    transcriptionText.append(result.transcriptionText == null ? "" : result.transcriptionText);
                    if (listener != null) {
                        listener.onTranscriptionUpdate(result.transcriptionText == null ? "" : result.transcriptionText);
                        // A non-empty imageUrl takes precedence over the translation text, and
                        // null fields become empty strings.
                        String tr = (!TextUtils.isEmpty(result.imageUrl)) ? result.imageUrl : (result.translationText == null ? "" : result.translationText);
                        listener.onTranslationUpdate(tr);
                    }
                });
            }
            @Override
            public void onWebsocketTaskFinish() {
                mainHandler.post(() -> {
                    synchronized (releaseLock) { if (isReleased.get()) return; }
                    if (listener != null) listener.onTranscriptionComplete();
                });
            }
            @Override
            public void onWebsocketError(String error) {
                mainHandler.post(() -> {
                    synchronized (releaseLock) { if (isReleased.get()) return; }
                    if (listener != null) listener.onWebSocketError(error);
                });
            }
        });
    }

    private void scheduleReconnect() {
        // Cancelling the previous timer keeps only the newest reconnect pending.
        if (reconnectTimer != null) { reconnectTimer.cancel(); reconnectTimer = null; }
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override public void run() {
                // Runs on the Timer thread, so it only checks state and posts the actual
                // connectSession to the main thread; if the socket came back within the 3 s delay
                // nothing happens.
                synchronized (releaseLock) { if (isReleased.get()) { cancel(); return; } }
                if (!isWebSocketConnected.get()) {
                    mainHandler.post(() -> { synchronized (releaseLock) { if (isReleased.get()) return; } connectSession(); });
                }
            }
        }, RECONNECT_DELAY);
    }

    /**
     * 切换输入模式
     */
    private void switchInputMode() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Switching to voice does not start recording, only a long press does; switching back to
        // text cancels any recording in progress, which also stops the session task.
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

            // 如果正在录制，取消录制
            if (isRecording.get()) {
                cancelRecording();
            }
        }

        if (listener != null) {
            listener.onModeChanged(currentMode);
        }
    }

    /**
     * 更新录制UI
     */
    private void updateRecordUI(RecordState newState) {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        recordState = newState;

        // Only RELEASE_CANCEL changes the background color, and only PRESS_TO_SPEAK shows
        // different text.
        switch (newState) {
            case IDLE:
            case FINISHED:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(Color.WHITE);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case PRESS_TO_SPEAK:
                tvRecord.setText(R.string.app_ai_home_translation_speaking);
                tvRecord.setTextColor(Color.WHITE);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case RECORDING:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(Color.WHITE);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
            case RELEASE_CANCEL:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(Color.WHITE);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFF666666).intoBackground();
                break;
            case TOO_SHORT:
                tvRecord.setText(R.string.app_ai_home_translation_speak_start);
                tvRecord.setTextColor(Color.WHITE);
                llVoice.getShapeDrawableBuilder().setSolidColor(0xFFD9261C).intoBackground();
                break;
        }
    }

    /**
     * 处理语音触摸事件
     */
    private boolean handleVoiceTouch(MotionEvent event) {
        synchronized (releaseLock) {
            if (isReleased.get()) return false;
        }

        // Touches are ignored in text mode, even though llVoice is hidden then anyway.
        if (currentMode != InputMode.VOICE) return false;

        // UP and CANCEL are handled alike, so a gesture taken over by a parent ends the same way
        // as a lift.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return handleVoiceTouchDown(event);

            case MotionEvent.ACTION_MOVE:
                return handleVoiceTouchMove(event);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return handleVoiceTouchUp();
        }

        return false;
    }

    /**
     * 处理触摸按下
     */
    private boolean handleVoiceTouchDown(MotionEvent event) {
        synchronized (releaseLock) {
            if (isReleased.get()) return false;
        }

        // 检查长按时间太短状态
        if (recordState == RecordState.TOO_SHORT) {
            // For the 2 s that finishRecording keeps TOO_SHORT shown, new presses are refused.
            return false;
        }

        // 检查WebSocket连接
        if (!isWebSocketConnected.get()) {
            // 尝试重连
            connectWebSocket();
            // connectWebSocket always builds a new session; the press itself is dropped and the
            // user must press again once connected.
            updateRecordUI(RecordState.IDLE);
            return false;
        }

        // 显示按住说话状态
        touchDownX = event.getX();
        touchDownY = event.getY();
        isLongPressTriggered = false;
        updateRecordUI(RecordState.PRESS_TO_SPEAK);

        // 短震动
        VibrateUtil.vSimple(getContext(), 100);

        // 开始检测长按（500ms）
        startLongPressTimer();

        // Consuming ACTION_DOWN keeps MOVE and UP of this gesture flowing to this listener.
        return true; // 消耗事件
    }

    /**
     * 启动长按检测定时器
     */
    private void startLongPressTimer() {
        // A previous timer is cancelled so only the latest press can start a recording.
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        longPressTimer = new Timer();
        longPressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread posts to the main thread, where isLongPressTriggered is read
                // and written together with the touch handlers.
                mainHandler.post(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) return;
                    }

                    // 时间到，如果没有被取消，开始录制
                    if (!isLongPressTriggered) {
                        isLongPressTriggered = true;
                        startRecording();
                    }
                });
            }
        }, LONG_PRESS_THRESHOLD);
    }

    /**
     * 处理触摸移动
     */
    private boolean handleVoiceTouchMove(MotionEvent event) {
        synchronized (releaseLock) {
            if (isReleased.get()) return false;
        }

        // Moves before recording starts are ignored, so sliding during the first 500 ms has no
        // effect.
        if (!isLongPressTriggered || !isRecording.get()) return false;

        float moveX = event.getX();
        float moveY = event.getY();

        // 计算移动距离（转换为dp）
        float deltaX = Math.abs(moveX - touchDownX);
        float deltaY = Math.abs(moveY - touchDownY);

        // 将像素转换为dp
        float density = getResources().getDisplayMetrics().density;
        // Example: density 3.0 and a 180 px upward move give 60 dp, above the 50 dp threshold, so
        // the state becomes RELEASE_CANCEL.
        deltaX = deltaX / density;
        deltaY = deltaY / density;

        // 检查是否向上滑动超过阈值（负Y值表示向上）
        if (deltaY > MOVE_THRESHOLD && moveY < touchDownY) {
            if (recordState != RecordState.RELEASE_CANCEL) {
                updateRecordUI(RecordState.RELEASE_CANCEL);
            }
        } else if (deltaX >= 0) {
            // 未向上滑出阈值，恢复录制状态
            if (recordState != RecordState.RECORDING) {
                // deltaX is an absolute value, so this branch covers every move not past the
                // upward threshold; sliding back down restores RECORDING.
                updateRecordUI(RecordState.RECORDING);
            }
        }

        return true; // 消耗事件
    }

    /**
     * 处理触摸抬起
     */
    private boolean handleVoiceTouchUp() {
        synchronized (releaseLock) {
            if (isReleased.get()) return false;
        }

        // 取消长按检测定时器
        if (longPressTimer != null) {
            // Cancelling here keeps a pending long press from starting a recording after the
            // finger is up.
            longPressTimer.cancel();
            longPressTimer = null;
        }

        // 如果还没有触发长按（时间太短）
        if (!isLongPressTriggered) {
            // Lifted within 500 ms: nothing was recorded, so the press is reported as a cancel.
            updateRecordUI(RecordState.IDLE);
            if (listener != null) {
                listener.onVoiceCancel();
            }
            return true;
        }

        // 如果没有在录制，不处理
        if (!isRecording.get()) {
            // The long press fired but recording did not start, for example because the session
            // was offline; the event is not consumed.
            return false;
        }

        // The last MOVE decides: lifting in RELEASE_CANCEL discards the recording, otherwise it is
        // finished and checked against the minimum length.
        if (recordState == RecordState.RELEASE_CANCEL) {
            cancelRecording();
        } else {
            finishRecording();
        }

        return true;
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Checked again because the connection may have dropped during the 500 ms hold; the UI
        // returns to IDLE without notifying the listener.
        if (!isWebSocketConnected.get() || aiSession == null) {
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
            // 重置状态
            resetRecordingState();

            // Counters and transcript are reset and the voice task is started on the session
            // before any audio is captured, so the first packet belongs to the new task.
            aiSession.startVoiceTask();

            // 开始录制
            audioRecord.startRecording();
            // Must be true before processAudioData is submitted, since its loop exits as soon as
            // the flag is false.
            isRecording.set(true);
            // Taken after the long press, so the 1 s minimum and 60 s maximum count from here, not
            // from the finger going down.
            recordingStartTime = System.currentTimeMillis();

            // 更新UI
            updateRecordUI(RecordState.RECORDING);

            // 通知开始
            if (listener != null) {
                listener.onVoiceStart();
            }

            // 启动定时发送（每200ms发送一次）
            startPacketTimer();

            // 启动录音监控（每100ms检查一次是否达到最大时长）
            startRecordingMonitor();

            // 启动音频处理线程
            if (audioExecutor != null) {
                // Runs the blocking read loop off the main thread; without an executor the
                // recording state is set but no audio is read.
                audioExecutor.execute(this::processAudioData);
            }

        } catch (Exception e) {
            ALog.e(TAG, "开始录音失败: " + e.getMessage());
            // Any failure, including one from startVoiceTask, rolls back capture and reports the
            // message.
            stopRecording(true);
            updateRecordUI(RecordState.IDLE);
            if (listener != null) {
                listener.onVoiceError("开始录音失败: " + e.getMessage());
            }
        }
    }

    /**
     * 启动录音监控
     */
    private void startRecordingMonitor() {
        // Polls every 100 ms on the main thread, so a recording ends at most about 100 ms after
        // reaching 60000 ms; the loop stops rescheduling once isRecording is false.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (releaseLock) {
                    if (isReleased.get()) return;
                }

                if (isRecording.get()) {
                    long duration = System.currentTimeMillis() - recordingStartTime;
                    if (duration >= MAX_RECORD_TIME) {
                        // 达到最大时长，自动完成
                        finishRecording();
                    } else {
                        // 继续监控
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }
        }, 100);
    }

    /**
     * 开始包定时器
     */
    private void startPacketTimer() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        if (packetTimer != null) {
            packetTimer.cancel();
            packetTimer = null;
        }

        packetTimer = new Timer();
        // Runs every 200 ms on the Timer thread but only sends when the buffer holds a full
        // packet; partial data waits for processAudioChunk or the final flush in finishRecording.
        packetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (releaseLock) {
                    if (isReleased.get()) {
                        cancel();
                        return;
                    }
                }
                // Locks this view, the same monitor as processAudioChunk and sendAudioPacket, so a
                // packet is never sent while it is being filled.
                synchronized (AiChatView.this) {
                    if (bufferPosition == PACKET_SIZE) sendAudioPacket();
                }
            }
        }, PACKET_DURATION, PACKET_DURATION);
    }

    /**
     * 处理音频录制数据
     */
    private void processAudioData() {
        // 使用单一 buffer 避免频繁分配
        byte[] buffer = new byte[BUFFER_SIZE];

        // Loops on the executor thread until stopRecording clears isRecording or the view is
        // released; read blocks until audio is available.
        while (isRecording.get()) {
            // 双重检查，确保View未被释放
            synchronized (releaseLock) {
                if (isReleased.get()) {
                    ALog.w(TAG, "View已释放，停止音频处理");
                    break;
                }
            }

            // Zero means no data; only ERROR_INVALID_OPERATION ends the loop, other negative codes
            // are retried on the next pass.
            int readSize = audioRecord.read(buffer, 0, buffer.length);
            if (readSize > 0) {
                // 直接拷贝到累积区
                processAudioChunk(buffer, readSize);
            } else if (readSize == AudioRecord.ERROR_INVALID_OPERATION) {
                // 操作无效，停止录音
                mainHandler.post(() -> {
                    // Stop and UI reset are posted to the main thread; the session task is left as
                    // it is.
                    stopRecording(true);
                    updateRecordUI(RecordState.IDLE);
                });
                break;
            }
        }
    }

    /**
     * 将读取到的音频数据累积到包缓冲区，装满一包即发送
     */
    private synchronized void processAudioChunk(byte[] data, int length) {
        // 检查View是否已释放
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Splits the chunk across packets. Example: bufferPosition 5000 and a 3000-byte chunk copy
        // 1400 bytes, send a full packet, then copy the other 1600, leaving bufferPosition at
        // 1600.
        int offset = 0;

        while (offset < length) {
            // 计算这次能拷贝多少数据
            int remaining = PACKET_SIZE - bufferPosition;
            int toCopy = Math.min(length - offset, remaining);

            // 拷贝到 audioBuffer
            System.arraycopy(data, offset, audioBuffer, bufferPosition, toCopy);
            bufferPosition += toCopy;
            offset += toCopy;

            // audioBuffer 装满了，发出去
            if (bufferPosition == PACKET_SIZE) {
                sendAudioPacket();
                // Reset even when sendAudioPacket returned without sending, for example while
                // disconnected, so that full packet is dropped rather than retried.
                bufferPosition = 0;
            }
        }
    }

    /**
     * 发送音频数据包
     *
     * 每包固定 PACKET_SIZE 字节，数据不足时用零填充
     */
    private synchronized void sendAudioPacket() {
        // 检查View是否已释放
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Nothing is sent after stopRecording, while offline or with an empty buffer, so
        // finishRecording must flush before stopping.
        if (!isRecording.get() || !isWebSocketConnected.get() ||
                bufferPosition == 0 || aiSession == null) {
            return;
        }

        try {
            // Incremented before sending, so a failing appendAudio still uses up a sequence
            // number.
            int currentSequence = packetSequence.incrementAndGet();

            // 如果音频缓冲区数据不足（最后一个包），需要填充到完整的200ms
            if (bufferPosition < PACKET_SIZE) {
                // 用零填充
                Arrays.fill(audioBuffer, bufferPosition, PACKET_SIZE, (byte)0);
                // Marks the buffer full after padding; 2600 valid bytes get 3800 zero bytes
                // appended, so the packet still spans 200 ms.
                bufferPosition = PACKET_SIZE;
            }

            // 通过 AISession 的 appendAudio 方法发送音频数据
            aiSession.appendAudio(Arrays.copyOf(audioBuffer, PACKET_SIZE));
            // Counts padding too, so onVoiceComplete always reports a multiple of 6400.
            totalBytesSent += PACKET_SIZE;

            // 在主线程通知回调
            mainHandler.post(() -> {
                synchronized (releaseLock) {
                    if (isReleased.get()) return;
                }

                if (listener != null) {
                    listener.onVoiceDataSent(currentSequence, PACKET_SIZE);
                }
            });

            bufferPosition = 0;

        } catch (Exception e) {
            ALog.e(TAG, "发送音频包失败: " + e.getMessage());
        }
    }

    /**
     * 取消录制
     */
    private void cancelRecording() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Does nothing unless recording, so a cancel after a stop never reaches the session.
        if (!isRecording.get()) return;

        // 停止录制
        stopRecording(true);

        // 具体的取消操作
        if (aiSession != null) {
            // Stops the session's task without a final packet; the partial buffer was already
            // cleared by stopRecording.
            aiSession.stopTask();
        }

        // UI and listener updates are posted, so they run after the current touch handler returns.
        mainHandler.post(() -> {
            synchronized (releaseLock) {
                if (isReleased.get()) return;
            }

            updateRecordUI(RecordState.IDLE);
            if (listener != null) {
                listener.onVoiceCancel();
            }
        });
    }

    /**
     * 完成录制
     */
    private void finishRecording() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        if (!isRecording.get()) return;

        // Measured from recordingStartTime, not the press: a 1.2 s hold records about 0.7 s, which
        // is under the 1 s minimum.
        long duration = System.currentTimeMillis() - recordingStartTime;

        // 检查最小录制时间（1秒）
        if (duration < MIN_RECORD_TIME) {
            // 录制时间太短
            stopRecording(false);
            // A too-short recording is abandoned on the session with stopTask, and its buffered
            // audio is dropped by stopRecording.
            if (aiSession != null) {
                aiSession.stopTask();
            }

            mainHandler.post(() -> {
                synchronized (releaseLock) {
                    if (isReleased.get()) return;
                }

                updateRecordUI(RecordState.TOO_SHORT);
                if (listener != null) {
                    listener.onVoiceTooShort(duration);
                }

                // 2秒后重置状态
                mainHandler.postDelayed(() -> {
                    synchronized (releaseLock) {
                        if (isReleased.get()) return;
                    }
                    updateRecordUI(RecordState.IDLE);
                }, 2000);
            });
            return;
        }

        // 发送最后的数据包
        sendAudioPacket();

        // The flush above must run while isRecording is still true; then finishTask closes the
        // voice task, and only afterwards does stopRecording end capture.
        if (aiSession != null) {
            aiSession.finishTask();
        }
        stopRecording(false);

        // Snapshot of the latest transcript from onUpdate; updates arriving after this point are
        // not part of onVoiceComplete.
        final String finalText = transcriptionText.toString();
        mainHandler.post(() -> {
            synchronized (releaseLock) {
                if (isReleased.get()) return;
            }

            // FINISHED is shown for 500 ms before returning to IDLE.
            updateRecordUI(RecordState.FINISHED);

            // 短暂显示完成状态后重置
            mainHandler.postDelayed(() -> {
                synchronized (releaseLock) {
                    if (isReleased.get()) return;
                }
                updateRecordUI(RecordState.IDLE);
            }, 500);

            // 通知回调
            if (listener != null) {
                // Passes the transcript captured before the setLength(0) below.
                listener.onVoiceComplete(duration, totalBytesSent, finalText);
            }
        });

        // 清空转写缓存
        transcriptionText.setLength(0);
    }

    /**
     * 停止录制
     */
    private void stopRecording(boolean cancel) {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Clearing the flag ends the executor's read loop, turns sendAudioPacket into a no-op and
        // stops the max-length monitor from rescheduling.
        isRecording.set(false);
        isLongPressTriggered = false;

        if (packetTimer != null) {
            packetTimer.cancel();
            packetTimer = null;
        }

        // The recorder is only stopped, not released, so the next recording reuses it; release
        // frees it.
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                ALog.e(TAG, "停止音频录制失败: " + e.getMessage());
            }
        }

        // Unsent partial audio is discarded here.
        bufferPosition = 0;
    }

    /**
     * 重置录制状态
     */
    private void resetRecordingState() {
        // Called at each recording start so the statistics and transcript cover only that
        // recording.
        packetSequence.set(0);
        totalBytesSent = 0;
        bufferPosition = 0;
        transcriptionText.setLength(0);
    }

    /**
     * 发送文本消息
     */
    private void sendTextMessage() {
        // 检查View是否已释放
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        String text = etTextInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // 存入 pendingTextMessage，如果已连接则直接发送
        pendingTextMessage = text;
        // Sends right away when connected; otherwise the message waits for the connected callback.
        dispatchPendingTextIfNeeded();
        // 未连接时触发重连
        if (!TextUtils.isEmpty(pendingTextMessage) && !isWebSocketConnected.get()) {
            // connectSession replaces the session, so an offline send starts a new connection at
            // once instead of waiting for the 3 s reconnect.
            connectSession();
        }
        // 清空输入框
        etTextInput.setText("");
        // The input is cleared and onTextInput fires whether or not the text has reached the
        // session yet.
        btnSend.setVisibility(GONE);

        // 通知发送成功
        if (listener != null) {
            listener.onTextInput(text);
        }
    }

    /**
     * 如果有待发文本且已连接，则发送
     */
    private void dispatchPendingTextIfNeeded() {
        if (!isWebSocketConnected.get() || aiSession == null) return;
        if (TextUtils.isEmpty(pendingTextMessage)) return;

        String msg = pendingTextMessage;
        // Cleared before sending so a message goes out once, even if a later connect event calls
        // this again.
        pendingTextMessage = null;
        aiSession.sendText(msg);
    }

    // ==================== 公共方法 ====================

    /**
     * 设置统一输入监听器
     *
     * @param listener 输入监听器
     */
    public void setUnifiedInputListener(UnifiedInputListener listener) {
        this.listener = listener;
    }

    /**
     * 获取当前输入模式
     *
     * @return 当前输入模式
     */
    public InputMode getCurrentMode() {
        return currentMode;
    }

    /**
     * 获取 WebSocket 连接状态
     *
     * @return true 表示已连接，false 表示未连接
     */
    public boolean isWebSocketConnected() {
        return isWebSocketConnected.get();
    }

    /**
     * 重新连接 WebSocket
     */
    public void reconnectWebSocket() {
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // Only reconnects while disconnected, whereas connectWebSocket always replaces the
        // session.
        if (!isWebSocketConnected.get()) {
            connectSession();
        }
    }

    /**
     * 断开 WebSocket 连接
     */
    public void disconnectWebSocket() {
        // 检查是否已释放
        synchronized (releaseLock) {
            if (isReleased.get()) return;
        }

        // 如果正在录制，先停止录制
        if (isRecording.get()) {
            // stopRecording only ends capture; the session task is not stopped before the session
            // is disconnected below.
            stopRecording(true);
        }

        // 取消重连定时器
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        // Set even when there is no session, so the next disconnected status from any session
        // skips one reconnect.
        suppressReconnect.set(true);
        if (aiSession != null) {
            aiSession.disconnect();
            aiSession = null;
        }

        // 清理状态
        pendingTextMessage = null;
        transcriptionText.setLength(0);
        // The connected flag below is cleared at once rather than waiting for the disconnect
        // callback, so startRecording and text dispatch stop immediately.
        isLongPressTriggered = false;

        // 更新 WebSocket 状态
        isWebSocketConnected.set(false);
    }

    /**
     * 释放所有资源
     * 在 View 销毁或不再使用时调用
     */
    public void release() {
        // 停止录制
        if (isRecording.get()) {
            // Stopped before isReleased is set, because stopRecording returns early once the view
            // is released.
            stopRecording(true);
        }

        // Setting the flag under releaseLock makes a second release return here; tasks that check
        // the same lock stop from now on.
        synchronized (releaseLock) {
            if (isReleased.get()) return;
            isReleased.set(true);
        }

        // 取消所有定时器
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        // 移除所有延迟任务
        mainHandler.removeCallbacksAndMessages(null);

        // 关闭会话
        if (aiSession != null) {
            // Set first so the disconnect callback does not schedule a reconnect; any work it
            // posts would also see isReleased and stop.
            suppressReconnect.set(true);
            aiSession.disconnect();
            aiSession = null;
        }

        // 释放 AudioRecord
        if (audioRecord != null) {
            try {
                // Frees the native recorder; the field is nulled so no later call reaches the
                // released instance.
                audioRecord.release();
            } catch (Exception e) {
                ALog.e(TAG, "释放AudioRecord异常: " + e.getMessage());
            }
            audioRecord = null;
        }

        // 关闭线程池
        if (audioExecutor != null && !audioExecutor.isShutdown()) {
            // shutdownNow interrupts the read thread if it is still running; the loop also exits
            // on its own isReleased check.
            audioExecutor.shutdownNow();
        }

        // 清除监听器引用
        listener = null;
    }

    /**
     * View 从窗口分离时自动释放资源
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases the view for good; reattaching it does not bring back recording or
        // the session.
        release();
    }
}
