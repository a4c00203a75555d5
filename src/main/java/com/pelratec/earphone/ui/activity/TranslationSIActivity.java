/*
 * Runs a live two-way interpretation screen. Microphone PCM is streamed through a bilingual
 * WebSocket session, and each merged server result is upserted into a subtitle list by sentence
 * id. Finished sentences can be spoken either from cached server audio or through a text-to-speech
 * fallback. Recording start goes through translationVoiceTaskHelper, which calls back into
 * startVoiceTranslation; onPressFinish, onTaskFinished, onError and onStop unwind the pending and
 * restart-block flags. Playback runs one sentence at a time through broadcastQueue and the
 * isBroadcastPending, isTtsPlaying and isTtsStreaming flags, and each normal end path clears the
 * current item and dispatches the next. While anything plays, and for 400 ms afterwards, incoming
 * PCM frames are dropped so speaker output is not sent as speech.
 */
package com.pelratec.earphone.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.hjq.bar.TitleBar;
import com.hjq.shape.layout.ShapeRecyclerView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.http.tts.TextToVoiceStreamManager;
import com.pelratec.earphone.http.websocket.TaskAudioCache;
import com.pelratec.earphone.http.websocket.WebSocketAudioStreamPlayer;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.media.AudioRecorder;
import com.pelratec.earphone.model.entity.TranslationEntity;
import com.pelratec.earphone.model.entity.TranslationLanguageOption;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.adapter.TranslationSIAdapter;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.utils.BilingualVoiceTranslationSession;
import com.pelratec.earphone.utils.TranslationLanguageHelper;
import com.pelratec.earphone.utils.VibrateUtil;
import com.pelratec.earphone.views.RecordButtonView;
import com.pelratec.earphone.views.TranslationLanguageSelectorView;

import java.util.ArrayDeque;
import java.util.List;

import me.xfans.lib.voicewaveview.VoiceWaveView;

/**
 * Same-Interpretation（SI 同传）核心业务 Activity。
 *
 * 职责（业务编排层，不含 UI 渲染细节）：
 * 1. 管理实时录音、WebSocket 同传、TTS 朗读的完整生命周期。
 * 2. 维护句级播报队列与播放串行控制，
 *    由 `broadcastQueue` / `isBroadcastPending` / `isTtsPlaying` / `isTtsStreaming` 协同。
 * 3. 录音启动/结束/重启的竞态保护，通过 `recordStartPending` / `recordStopPending` /
 *    `awaitingTaskCompletion` / `restartBlockedUntilElapsedMs` 四组状态实现。
 * 4. 录音面板紧凑/展开双态动画切换。
 * 5. WebSocket 连接生命周期由 `WebSocketLifecycleHelper` 统一驱动；
 *    WebSocket 状态栏提示由 `WebSocketStatusBarHelper` 统一驱动。
 * 6. 录音开始/结束流程由 `TranslationVoiceTaskHelper` 统一驱动。
 *
 * 生命周期说明：
 * - `onStop()` 时停止录音、复位录音面板并停止播报。
 * - `onDestroy()` 时清空缓存与状态并释放 WebSocket 播放器。
 */
public class TranslationSIActivity extends AppActivity
        implements AudioRecorder.PCMCallback,
        RecordButtonView.OnLongPressListener,
        BilingualVoiceTranslationSession.Callback,
        PlaybackCallback {

    /**
     * Three places use this value: the cooldown deadline that onPcmData honours after playback
     * ends, the delay passed to AudioRecorder.resumeCaptureWithDelay, and the
     * isBroadcastCooldownActive window. For example, a playback that ends at elapsed time 10000 ms
     * causes frames to be dropped until 10400 ms.
     */
    private static final long BROADCAST_RECORDING_RESUME_DELAY_MS = 400L;
    /**
     * These start margins of the record button are in dp and are converted through dpToPx. The
     * compact value moves the button away from the start edge to make room for the waveform, and
     * the expanded value brings it back. On a density of 2.0 they become 280 px and 56 px.
     */
    private static final int RECORD_BUTTON_COMPACT_START_MARGIN_DP = 140;
    private static final int RECORD_BUTTON_EXPANDED_START_MARGIN_DP = 28;
    /**
     * The margin ValueAnimator and the waveform alpha fade both use this duration, so the button
     * move and the fade finish together.
     */
    private static final long RECORD_PANEL_ANIM_DURATION_MS = 220L;
    /**
     * After a stop is submitted, onPressStart refuses a new start for this long, even if the task
     * has already finished. For example, a stop at 5000 ms elapsed keeps the button inert until
     * 6200 ms.
     */
    private static final long RECORD_RESTART_COOLDOWN_MS = 1200L;

    /**
     * Holds per-sentence server audio, keyed by the string that
     * SISentencePlaybackPolicy.buildAudioCacheKey makes from taskId and sentenceId.
     * maybeCacheSentenceAudio fills it, and playBroadcastItem reads it to replay a sentence
     * without TTS. It is cleared only in onDestroy.
     */
    private final TaskAudioCache audioCache = new TaskAudioCache();
    /**
     * Maps server sentence ids to adapter positions, using the row count recorded at each session
     * start as the base. Transcription, translation and audio for one sentence therefore resolve
     * to the same row, whatever order they arrive in.
     */
    private final SISentenceBindingState sentenceBindingState = new SISentenceBindingState();
    /**
     * A FIFO of finished sentences waiting to be spoken. maybeQueueCompletedBroadcast offers
     * entries, and dispatchQueuedBroadcastIfNeeded polls them one at a time, only when isTtsBusy
     * is false.
     */
    private final ArrayDeque<QueuedBroadcastItem> broadcastQueue = new ArrayDeque<>();
    /**
     * Tracks which cache key is armed for live WebSocket playback and which playback key the
     * player uses for it. armLivePlayback, resolveLiveStreamKey and resolveCompletionStreamKey
     * route incoming chunks, and clearLivePlayback disarms them.
     */
    private final SentenceVoicePlaybackState sentencePlaybackState = new SentenceVoicePlaybackState();
    /**
     * Records seen sentences, the sentence now playing and interrupted sentences. It answers two
     * questions: whether a new sentence's audio should preempt the current playback, and whether a
     * row is barred from automatic queueing.
     */
    private final SILivePlaybackPriorityState livePlaybackPriorityState = new SILivePlaybackPriorityState();
    /**
     * The WebSocket translation session. This activity is its callback and receives
     * onMergedResult, onConnectionStateChanged, onTaskFinished and onError from it.
     */
    private final BilingualVoiceTranslationSession bilingualSession = new BilingualVoiceTranslationSession(this);
    /**
     * Connection lifecycle helper, wired to the session through a three-method delegate. It is
     * also handed to the base class through getPageWebSocketLifecycleHelper. It is used for
     * connectNow on entry and for reconnect when the status bar is tapped.
     */
    private final WebSocketLifecycleHelper webSocketLifecycleHelper = new WebSocketLifecycleHelper(new WebSocketLifecycleHelper.Delegate() {
        @Override
        public boolean hasActiveConnection() {
            return bilingualSession.hasActiveConnection();
        }

        @Override
        public boolean connectIfNeeded() {
            return bilingualSession.connectIfNeeded();
        }

        @Override
        public void disconnect() {
            bilingualSession.disconnect();
        }
    });
    /**
     * Coordinates the start and stop of a recording task. Its onStartStreaming callback is the
     * path into startVoiceTranslation, so onPressStart only requests a start; the microphone opens
     * when the helper calls back.
     */
    private final TranslationVoiceTaskHelper translationVoiceTaskHelper = new TranslationVoiceTaskHelper(new TranslationVoiceTaskHelper.Delegate() {
        @Override
        public boolean hasActiveConnection() {
            return bilingualSession.hasActiveConnection();
        }

        @Override
        public void connectIfNeeded() {
            bilingualSession.connectIfNeeded();
        }

        @Override
        public void onStartStreaming() {
            startVoiceTranslation();
        }
    });
    @Nullable private TranslationLanguageSelectorView languageSelector;
    @Nullable private ShapeRecyclerView rvTranslationSiList;
    @Nullable private LinearLayout emptyState;
    @Nullable private FrameLayout recordPanel;
    @Nullable private RecordButtonView recordLong;
    @Nullable private VoiceWaveView waveRecord;
    @Nullable private WebSocketStatusBarHelper webSocketStatusBarHelper;
    @Nullable private TextView tvConnectionStatus;
    /**
     * Plays streamed or cached sentence audio. It is created in initData with this activity as its
     * PlaybackCallback, and released and set to null in onDestroy, which is why every use checks
     * it for null.
     */
    @Nullable private WebSocketAudioStreamPlayer webSocketAudioPlayer;
    private TranslationSIAdapter translationSIAdapter;
    /**
     * The TTS manager from VoiceServiceFactory. It is used for fallback speech and is stopped
     * whenever playback is cancelled or replaced.
     */
    private TextToVoiceStreamManager streamManager;
    private String sourceLanguage;
    private String targetLanguage;
    /**
     * The target language most recently reported by the server in onMergedResult or chosen in the
     * selector. It is used as the speaking language for rows that have none of their own.
     */
    private String currentTargetLanguage;
    /**
     * The playback key currently fed to the WebSocket player. It is set when live or cached
     * playback is armed, and reset to null when playback stops or a live stream completes.
     */
    private String activeBroadcastAudioKey;
    /**
     * Set from onPlaybackStarted until onPlaybackFinished, onError or a stop. It is one of the
     * three flags that together make up isTtsBusy.
     */
    private boolean isTtsPlaying;
    /** 播报开关：关闭时不启动 TTS 播报。 */
    private boolean autoBroadcastEnabled;
    /** 录音启动请求已发出、尚未真正开始采集。 */
    private boolean recordStartPending;
    /** 录音结束已提交，尚未复位。 */
    private boolean recordStopPending;
    /** 录音面板是否处于紧凑模式（录音中），影响按钮位置和波形动画。 */
    private boolean recordPanelCompact;
    /** 录音面板紧凑/展开切换的 ValueAnimator，取消旧动画用于连续切换。 */
    @Nullable private ValueAnimator recordPanelAnimator;
    /** 播放回调是否仍在接收音频流数据。 */
    private boolean isTtsStreaming;
    /** 播报已提交但尚未真正开播。 */
    private boolean isBroadcastPending;
    /** 当前播报句子的 adapter position（-1 表示空闲）。 */
    private int currentPlayingPosition = -1;
    /** 当前正在播报的条目，用于去重和中断标记。 */
    @Nullable private QueuedBroadcastItem currentBroadcastItem;
    /** 本轮录音开始时的字幕起始位置。 */
    private int currentSessionBasePosition;
    /** 播报对录音的阻塞截止时间（Long.MAX_VALUE 表示播报待开始）。 */
    private long blockRecordingUntilElapsedMs;
    /** 标记录音结束已提交，仍在等待任务真正收口。 */
    private boolean awaitingTaskCompletion;
    /** 录音停止后禁止立即重开的截止时间。 */
    private long restartBlockedUntilElapsedMs;
    private long startTime;
    /** 波形是否应显示（录音进行中）。 */
    private boolean waveformVisible;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_translation_si;
    }

    @Override
    protected void initView() {
        // 绑定所有视图引用
        languageSelector = findViewById(R.id.language_selector);
        // The RecyclerView, language selector, record button, wave view and empty-state layout are
        // dereferenced below without null checks, so the layout must provide these ids.
        rvTranslationSiList = findViewById(R.id.rv_translation_si_list);
        emptyState = findViewById(R.id.ll_empty_state);
        recordPanel = findViewById(R.id.fl_record_panel);
        recordLong = findViewById(R.id.record_long);
        waveRecord = findViewById(R.id.wave_record);
        tvConnectionStatus = findViewById(R.id.tv_connection_status);

        // WebSocket 状态栏助手：初始显示连接中，点击可重连
        webSocketStatusBarHelper = new WebSocketStatusBarHelper(
                this, tvConnectionStatus, () -> {
                    // 录音中不允许重连
                    if (recordLong != null && recordLong.isRecording()) {
                        return;
                    }
                    webSocketLifecycleHelper.reconnect();
                }
        );
        // The bar starts in the connecting state; onConnectionStateChanged later switches it to
        // connected or disconnected.
        webSocketStatusBarHelper.showConnecting();

        // 初始化 RecyclerView
        translationSIAdapter = new TranslationSIAdapter(this);
        // A tap on a row goes to onSentenceItemClick, which replays a finished sentence on demand.
        translationSIAdapter.setOnItemClickListener((recyclerView, itemView, position) ->
                onSentenceItemClick(position));
        rvTranslationSiList.setAdapter(translationSIAdapter);
        // 关闭 item 变更动画
        if (rvTranslationSiList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvTranslationSiList.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // The adapter starts with no rows, so this shows the empty placeholder.
        updateEmptyStateVisibility();

        // 绑定录音按钮监听
        recordLong.setOnRecordListener(this, this);
        recordLong.setInteractionMode(RecordButtonView.MODE_CLICK_TOGGLE);
        // The activity sets the button's recording look itself, calling applyToggleRecordingState
        // once a start succeeds or is rolled back.
        recordLong.setClickToggleManagedByHost(true);
        recordLong.setRecordText(
                R.string.app_ai_home_translation_click_start,
                R.string.app_ai_home_translation_click_stop
        );
        initRecordWaveView();
        // This call is not animated, so the initial margin and wave state are applied even though
        // recordPanelCompact already defaults to false. The early return in setRecordPanelCompact
        // only applies to animated calls.
        setRecordPanelCompact(false, false);

        // 语言变更监听：变更后更新语言对，并按需建立 WebSocket 连接
        languageSelector.setOnLanguageChangeListener(new TranslationLanguageSelectorView.OnLanguageChangeListener() {
            @Override
            public void onLanguageChanged(@Nullable TranslationLanguageOption sourceOption,
                                          @Nullable TranslationLanguageOption targetOption,
                                          boolean fromExchange) {
                // Language changes are refused while recording or while a start or stop is still
                // settling, so a running task keeps its language pair.
                if ((recordLong != null && recordLong.isRecording()) || isRecordToggleBusy()) {
                    toast(R.string.app_ai_home_translation_broadcast_recording_locked);
                    return;
                }

                // Both stored languages are updated together. currentTargetLanguage is reset to
                // the chosen target until the server reports a normalized one.
                sourceLanguage = sourceOption.getValue();
                targetLanguage = targetOption.getValue();
                currentTargetLanguage = targetLanguage;
                // setLanguagePair reports whether the pair changed. refreshTranslationConnection
                // then either marks the bar disconnected for an invalid pair or connects when no
                // client exists yet.
                boolean languageChanged = bilingualSession.setLanguagePair(sourceLanguage, targetLanguage);
                refreshTranslationConnection(languageChanged);
            }

            @Override
            public void onExchangeBlockedByAutoDetect() {
                toast(R.string.app_ai_language_auto_exchange_tip);
            }
        });

        // The right icon mirrors autoBroadcastEnabled, which starts false, so the sound-closed
        // icon is shown first; onRightClick switches it.
        setRightIcon(R.mipmap.ic_sound_close);
        applyNavigationBarInsetPaddingToContent();
    }

    @Override
    protected void initData() {
        // TTS 管理器必须早于 UI 交互使用，句子型补播会直接依赖它做回退朗读；
        // PlaybackCallback 用于跟踪整个播放生命周期，驱动录音状态切换。
        streamManager = VoiceServiceFactory.getInstance().getTTSManager();
        webSocketAudioPlayer = new WebSocketAudioStreamPlayer();
        webSocketAudioPlayer.setCallback(this);
        // Registers this activity for PCM frames, which onPcmData forwards to the session. The
        // listener is removed again in onDestroy.
        AudioRecorder.getInstance().setRecordPCMListener(this);
        // 初始化语种列表
        languageSelector.initVoiceLanguages();
        // 页面进入时立即建连，让按钮和状态栏都尽可能早地反映真实可用状态
        webSocketLifecycleHelper.connectNow();
    }

    @Override
    public void onPcmData(byte[] pcm) {
        // Frames are dropped, not buffered, while playback is pending, playing or streaming, and
        // during the 400 ms cooldown. This keeps speaker output from reaching the translation
        // session.
        if (shouldBlockRecordingForBroadcast()) {
            return;
        }
        bilingualSession.sendAudioData(pcm);
    }

    @Override
    public void onPressStart() {
        // The press is ignored while a previous start or stop is in flight, while the previous
        // task has not finished, or within 1200 ms of the last stop.
        if (isRecordToggleBusy() || isRecordRestartBlocked()) {
            return;
        }
        // If the permission check or the language check fails, the button is put back to idle
        // here, because the activity owns the button's recording state.
        if (!hasRecordAudioPermission()) {
            recordLong.applyToggleRecordingState(false);
            return;
        }
        if (!ensureValidLanguagePair()) {
            recordLong.applyToggleRecordingState(false);
            return;
        }

        // 录音开始前先冻结语种切换，避免中途语言变化打断本轮识别
        languageSelector.setSelectorEnabled(false);
        // recordStartPending makes onPressFinish ignore presses, and blocks language changes, the
        // broadcast toggle and row replay. It stays set until startVoiceTranslation, a rollback or
        // resetRecordingUiState clears it.
        recordStartPending = true;
        recordStopPending = false;
        // Any current or queued playback is cut off before recording starts, and the cut-off
        // sentence is recorded as interrupted. After that, any broadcast recording block is
        // lifted.
        resetBroadcastQueueForNewSession();
        clearBroadcastRecordingBlock();
        resetWaveformState();
        // An earlier playback may have suppressed capture. Clearing the suppression here lets the
        // new session receive frames from the start.
        AudioRecorder.getInstance().clearCaptureSuppression();
        // This is only a request. The microphone starts later, in startVoiceTranslation, when the
        // helper invokes onStartStreaming.
        translationVoiceTaskHelper.requestStart();
    }

    @Override
    public void onPressFinish(boolean tooShortTime) {
        // A stop is ignored until the start has actually happened, and a second stop is ignored
        // while one is already pending.
        if (recordStartPending || recordStopPending) {
            return;
        }

        // When the helper returns false, nothing below runs and all state is left unchanged.
        if (!translationVoiceTaskHelper.finishStreaming()) {
            return;
        }

        languageSelector.setSelectorEnabled(true);
        // From here the button stays busy until onTaskFinished, onError or onStop clears the
        // pending flag and awaitingTaskCompletion. A restart is then held back until 1200 ms after
        // the stop.
        recordStopPending = true;
        markRecordRestartBlocked();
        AudioRecorder.getInstance().stop();
        stopWaveAnimation();
        setRecordPanelCompact(false, true);
        // The session then closes the stream, and its onTaskFinished or onError callback completes
        // the unwind.
        bilingualSession.finishStreaming();
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        // WebSocket 连接状态变化时更新状态栏
        if (webSocketStatusBarHelper != null) {
            if (isConnected) {
                webSocketStatusBarHelper.showConnected();
            } else {
                webSocketStatusBarHelper.showDisconnected();
            }
        }
        // The state is forwarded to the task helper so its start and stop flow sees the same
        // connection state as the status bar.
        translationVoiceTaskHelper.onConnectionStatusChanged(isConnected);
    }

    @Override
    public void onMergedResult(HOWebSocketProcessResult result,
                               @Nullable String normalizedSource,
                               @Nullable String normalizedTarget) {
        // A normalized target language from the server replaces the selector value, even when
        // result is null, so later rows and TTS use it.
        if (!TextUtils.isEmpty(normalizedTarget)) {
            currentTargetLanguage = normalizedTarget;
        }

        if (result == null) {
            return;
        }
        if (shouldIgnoreStaleSentenceAudio(result)) {
            return;
        }

        // The sentence is registered with the priority state before its audio is cached. The row
        // is upserted last, after any live-playback takeover has set currentBroadcastItem.
        markSentencePriorityCandidate(result);
        maybeCacheSentenceAudio(result);
        upsertSentenceItem(result, normalizedTarget);
    }

    @Override
    public void onLanguageOutOfRange(@Nullable String transcriptionText) {
        // 语言不在当前页面约束范围内，给出提示
        toast(R.string.app_ai_translation_out_of_range);
    }

    @Override
    public void onTaskFinished() {
        // A finished task clears the restart wait, resets the button, selector and panel, and then
        // dispatches any queued sentence.
        translationVoiceTaskHelper.onTaskFinished();
        completeRecordRestartAwait();
        resetRecordingUiState();
        dispatchQueuedBroadcastIfNeeded();
    }

    @Override
    public void onError(@Nullable String message) {
        // Unlike onTaskFinished, the helper is reset instead of notified and no queued sentence is
        // dispatched. The error goes to the status bar, and also to a toast when it has text.
        translationVoiceTaskHelper.reset();
        completeRecordRestartAwait();
        resetRecordingUiState();
        // 同传链路错误交给状态栏助手展示
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showError(message);
        }
        if (!TextUtils.isEmpty(message)) {
            toast(message);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // 页面不可见时取消当前任务，并停止录音与播报
        translationVoiceTaskHelper.reset();
        // Clearing both restart gates here means a return to the page allows an immediate new
        // recording.
        resetRecordRestartBlock();
        resetRecordingUiState();
        stopBroadcastPlayback();
        super.onStop();
    }

    /**
     * 页面销毁时的完整资源释放入口。
     *
     * 释放顺序：
     * 1. 录音状态机复位（清 pending 标志、停录音、复位按钮）。
     * 2. 移除 PCM 回调，防止录音回调在销毁后仍能进回调链路。
     * 3. 播报队列与 TTS 播放器停止。
     * 4. 清空音频缓存、句子绑定状态、播报优先级状态。
     * 5. 释放 WebSocket 播放器实例。
     */
    @Override
    protected void onDestroy() {
        // 页面结束前清空录音与播报状态
        resetRecordRestartBlock();
        resetRecordingUiState();
        AudioRecorder.getInstance().removeRecordPCMListener(this);
        stopBroadcastPlayback();
        audioCache.clearAll();
        sentenceBindingState.clear();
        livePlaybackPriorityState.clear();
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.release();
            webSocketAudioPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * 录音真正开始：用户按下按钮后的实际执行入口。
     *
     * 执行顺序：
     * 1. 检查 WebSocket 是否已连接，若断开则回滚录音状态。
     * 2. 记录录音开始时间戳与本轮字幕起始位置。
     * 3. 启动实时同传流。
     * 4. 切换录音按钮为录音态、启动波形动画、压缩录音面板。
     * 5. 触发振动反馈，通过 AudioRecorder 打开麦克风采集。
     */
    private void startVoiceTranslation() {
        // WebSocket 未连接时无法建立录音链路，主动回滚按钮状态
        if (!bilingualSession.hasActiveConnection()) {
            // The rollback clears both pending flags, resets the helper, unlocks the selector and
            // returns the button to idle, so the user can press again once connected.
            recordStartPending = false;
            recordStopPending = false;
            translationVoiceTaskHelper.reset();
            languageSelector.setSelectorEnabled(true);
            recordLong.applyToggleRecordingState(false);
            return;
        }

        // 记录录音开始时间、标记当前字幕从哪个位置开始，供句子绑定使用
        startTime = System.currentTimeMillis();
        // The current row count becomes the session base handed to the binding state. For example,
        // 4 rows already listed give a base of 4.
        currentSessionBasePosition = translationSIAdapter.getCount();
        sentenceBindingState.startSessionAt(currentSessionBasePosition);
        // Any leftover cooldown or pending flag from earlier playback is cleared here; otherwise
        // onPcmData would drop the first frames of this session.
        clearBroadcastRecordingBlock();
        bilingualSession.startStreaming();
        // The pending flags are cleared only after streaming starts, so onPressFinish ignores
        // presses until this point.
        recordStartPending = false;
        recordStopPending = false;
        // 录音真正开始后再切换按钮为录音态
        recordLong.applyToggleRecordingState(true);
        startWaveAnimation();
        setRecordPanelCompact(true, true);
        VibrateUtil.vSimple(this, 50);
        // The microphone is opened last, after the session has started streaming and the UI has
        // switched to recording.
        AudioRecorder.getInstance().start();
    }

    @Override
    public void onRightClick(TitleBar titleBar) {
        // The toggle is locked during recording or an unresolved start or stop, so the broadcast
        // mode stays fixed for a whole session.
        if (recordLong.isRecording() || isRecordToggleBusy()) {
            toast(R.string.app_ai_home_translation_broadcast_recording_locked);
            return;
        }

        autoBroadcastEnabled = !autoBroadcastEnabled;
        setRightIcon(autoBroadcastEnabled ? R.mipmap.ic_sound_open : R.mipmap.ic_sound_close);
        if (!autoBroadcastEnabled) {
            // 关闭自动朗读时立即停止所有语音，并清空 TTS 队列防止恢复后重复朗读
            stopBroadcastPlayback();
            toast(R.string.app_ai_home_translation_broadcast_disabled);
            return;
        }
        toast(R.string.app_ai_home_translation_broadcast_enabled);
        // 启用时立即触发一次队列调度
        dispatchQueuedBroadcastIfNeeded();
    }

    @Override
    public void onAudioDataReceived(byte[] audioData) {
        // The TTS stream is marked active as soon as any chunk arrives. isTtsBusy then keeps the
        // queue and PCM blocked until onStreamComplete.
        isTtsStreaming = true;
    }

    @Override
    public void onStreamComplete() {
        isTtsStreaming = false;
        // 若已无 TTS 播放任务，说明广播结束，延迟恢复录音采集避免录到尾音
        if (!isTtsPlaying && !isBroadcastPending) {
            // When playback is still running or pending, this branch is skipped and
            // onPlaybackFinished starts the cooldown instead.
            extendBroadcastRecordingBlock();
            AudioRecorder.getInstance().resumeCaptureWithDelay(BROADCAST_RECORDING_RESUME_DELAY_MS);
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Playback has really begun: the pending state becomes the playing state, so isTtsBusy
        // stays true throughout.
        isBroadcastPending = false;
        isTtsPlaying = true;
    }

    @Override
    public void onPlaybackFinished() {
        // On a normal end, a fresh 400 ms cooldown starts and capture resumes after that delay.
        // The row is then released and the next queued sentence is dispatched.
        isTtsPlaying = false;
        extendBroadcastRecordingBlock();
        AudioRecorder.getInstance().resumeCaptureWithDelay(BROADCAST_RECORDING_RESUME_DELAY_MS);
        // Passing true sets playedForPlayback, which maybeQueueCompletedBroadcast checks so the
        // row is not auto-queued again.
        clearCurrentBroadcastState(true);
        dispatchQueuedBroadcastIfNeeded();
    }

    @Override
    public void onError(Exception error) {
        // 朗读异常时复位状态并继续下一条（TTS 失败不中断同传主链路）
        isBroadcastPending = false;
        isTtsPlaying = false;
        isTtsStreaming = false;
        extendBroadcastRecordingBlock();
        AudioRecorder.getInstance().resumeCaptureWithDelay(BROADCAST_RECORDING_RESUME_DELAY_MS);
        clearCurrentBroadcastState(false);
        dispatchQueuedBroadcastIfNeeded();
    }

    /**
     * 字幕增量更新：根据服务端推送的句级结果，原地更新对应 adapter item。
     *
     * 处理逻辑：
     * 1. 跳过无意义的结果（sentenceId 无效，或既无显示更新也不是已绑定句子）。
     * 2. 从 `sentenceBindingState` 将 stable sentenceId 解析为稳定的 adapter position，
     *    确保翻译先到、音频后到时两者更新同一个 item。
     * 3. 通过 `maybeQueueCompletedBroadcast` 决定是否入队播报。
     * 4. 触发列表刷新 + 贴底滚动。
     */
    private void upsertSentenceItem(@Nullable HOWebSocketProcessResult result,
                                    @Nullable String normalizedTarget) {
        // Results with a negative sentence id are not shown in the list.
        if (result == null || result.sentenceId < 0) {
            return;
        }

        // A result with no text and no end flag still updates a sentence that is already bound,
        // for example an audio-only chunk. For an unbound sentence it is dropped, so no empty row
        // is created.
        if (!hasSentenceDisplayUpdate(result)
                && !sentenceBindingState.hasSentence(result.sentenceId)) {
            return;
        }

        int position = sentenceBindingState.resolvePosition(result.sentenceId);
        TranslationEntity item = ensureSentenceItem(position);
        if (item != null) {
            // The row stores the same taskId and sentenceId key that audioCache uses, which lets
            // buildBroadcastItem and findSentenceEntity link the row to its cached audio.
            String audioCacheKey = SISentencePlaybackPolicy.buildAudioCacheKey(result.taskId, result.sentenceId);
            String content = safeText(result.transcriptionText).trim();
            String translation = safeText(result.translationText).trim();

            item.setSentenceId(result.sentenceId);
            item.setAdapterPosition(position);
            item.setSentenceEnd(result.sentenceEnd);
            // The row's speaking language prefers this result's normalized target and otherwise
            // falls back to the current target.
            item.setSpeakLanguage(TextUtils.isEmpty(normalizedTarget) ? currentTargetLanguage : normalizedTarget);
            item.setTaskId(result.taskId);
            item.setAudioCacheKey(audioCacheKey);
            // Empty text in a partial result does not overwrite text already shown, so a
            // translation that arrives before or after the transcription is kept.
            if (!TextUtils.isEmpty(content)) {
                item.setContent(content);
            }
            if (!TextUtils.isEmpty(translation)) {
                item.setResult(translation);
            }

            translationSIAdapter.setItem(position, item);
            translationSIAdapter.notifyItemChanged(position);
            updateEmptyStateVisibility();
            scrollToBottom();
            // Queueing is tried on every update, but it only succeeds once the row is ended, has a
            // translation and has a cache key. The dispatch that follows starts the sentence if
            // nothing else is playing.
            maybeQueueCompletedBroadcast(item);
            dispatchQueuedBroadcastIfNeeded();
        }
    }

    /**
     * 确保 `position` 处的 adapter item 存在（懒扩容）。
     *
     * 若该 position 超出当前列表长度，逐个补空 item；
     * 确保 `sentenceBindingState` 里的 stable sentenceId 一定能映射到有效 item，
     * 而不依赖后端推送顺序。
     */
    @Nullable
    private TranslationEntity ensureSentenceItem(int position) {
        // Example: with 3 rows and position 5, the loop appends rows 3, 4 and 5, and refreshes
        // rows 2, 3 and 4 in turn as each stops being the last row.
        while (translationSIAdapter.getCount() <= position) {
            int lastIndex = translationSIAdapter.getCount() - 1;
            TranslationEntity emptyItem = new TranslationEntity();
            emptyItem.setAdapterPosition(translationSIAdapter.getCount());
            translationSIAdapter.addItem(emptyItem);
            if (lastIndex >= 0) {
                translationSIAdapter.notifyItemChanged(lastIndex);
            }
        }

        // A slot can exist yet hold null, so in that case it is filled in place instead of being
        // appended.
        TranslationEntity item = translationSIAdapter.getItem(position);
        if (item == null) {
            item = new TranslationEntity();
            item.setAdapterPosition(position);
            translationSIAdapter.setItem(position, item);
        }
        return item;
    }

    /**
     * 若当前句子已结束、带有音频缓存键且未播过，将其排入播报队列。
     *
     * 去重逻辑：
     * - 已在队列 / 已播过 / 与当前播报条目相同，均直接跳过。
     * - 同一广播 key 已在队列中，跳过。
     *
     * 入队后立即标记 `isQueuedForPlayback = true` 并刷新 UI，
     * 使字幕气泡显示"待播报"状态。
     */
    private void maybeQueueCompletedBroadcast(@NonNull TranslationEntity item) {
        QueuedBroadcastItem broadcastItem = buildBroadcastItem(item);
        // With auto broadcast off nothing is queued. Rows that finished while it was off are not
        // picked up later unless they are updated again.
        if (broadcastItem == null || item.isQueuedForPlayback() || item.isPlayedForPlayback() || !autoBroadcastEnabled) {
            return;
        }
        // Rows that the priority state reports as blocked, such as a sentence marked interrupted,
        // are skipped.
        if (isSentenceAutoReplayBlocked(item)) {
            return;
        }

        if (currentBroadcastItem != null && TextUtils.equals(broadcastItem.key, currentBroadcastItem.key)) {
            return;
        }
        for (QueuedBroadcastItem queuedItem : broadcastQueue) {
            if (TextUtils.equals(broadcastItem.key, queuedItem.key)) {
                return;
            }
        }

        // The row is flagged before being offered, so repeated upserts of the same sentence stop
        // at the isQueuedForPlayback check.
        item.setQueuedForPlayback(true);
        translationSIAdapter.notifyItemChanged(item.getAdapterPosition());
        broadcastQueue.offer(broadcastItem);
    }

    /**
     * 从播报队列取出一条句子并开始播放。
     *
     * 触发时机：
     * 1. `upsertSentenceItem` 完成后（新句子入队）。
     * 2. 播放完成 / 出错后调度下一条。
     */
    private void dispatchQueuedBroadcastIfNeeded() {
        // At most one item is polled per call. The next call comes from a playback end callback or
        // a skipped item, so sentences play one after another.
        if (!autoBroadcastEnabled || isTtsBusy() || broadcastQueue.isEmpty()) {
            return;
        }
        QueuedBroadcastItem item = broadcastQueue.poll();
        if (item != null) {
            playBroadcastItem(item);
        }
    }

    /**
     * 当前是否有任何 TTS 活跃（正在播放、正在流式输出、或正在触发播放）。
     * 用于互斥判断：播放中不能并发触发下一条。
     */
    private boolean isTtsBusy() {
        return isTtsPlaying || isTtsStreaming || isBroadcastPending;
    }

    /**
     * 判断当前是否应该阻塞新录音帧写入：
     * TTS 占用中（播放 / 流输出 / 等待播放启动）或处于 TTS 结束后冷却期（400ms）时阻塞，
     * 避免刚播完的扬声器内容被录音 VAD 误识别为有效语音。
     */
    private boolean shouldBlockRecordingForBroadcast() {
        return isBroadcastPending || isTtsBusy() || isBroadcastCooldownActive();
    }

    /**
     * 停止所有句级广播播放，并重置所有 TTS 相关状态机。
     *
     * 触发场景：
     * - 关闭自动播报开关。
     * - 页面停止（onStop）。
     * - 页面销毁（onDestroy）。
     */
    private void stopBroadcastPlayback() {
        // Unlike interruptAutoBroadcastForRecording, this does not mark the current sentence
        // interrupted and does not lift the recording block; it starts a fresh 400 ms cooldown
        // instead.
        broadcastQueue.clear();
        clearCurrentBroadcastState(false);
        isBroadcastPending = false;
        isTtsPlaying = false;
        isTtsStreaming = false;
        sentencePlaybackState.clearLivePlayback();
        // Every row is refreshed here, because any row may still carry a queued or playing flag.
        resetPendingQueueFlags();
        extendBroadcastRecordingBlock();
        AudioRecorder.getInstance().resumeCaptureWithDelay(BROADCAST_RECORDING_RESUME_DELAY_MS);
        if (streamManager != null) {
            streamManager.stop();
        }
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.stop();
        }
        activeBroadcastAudioKey = null;
    }

    /**
     * 新录音 session 开始前打断当前自动播报。
     *
     * 一旦用户再次开始录音，同传识别优先级高于机器朗读，
     * 所以要把当前句、后续队列、TTS/WebSocket 回放全部停掉。
     */
    private void interruptAutoBroadcastForRecording() {
        // The sentence being cut off is recorded before clearCurrentBroadcastState drops
        // currentBroadcastItem; in the reverse order its cache key would already be lost.
        markCurrentBroadcastInterrupted();
        broadcastQueue.clear();
        clearCurrentBroadcastState(false);
        isBroadcastPending = false;
        isTtsPlaying = false;
        isTtsStreaming = false;
        sentencePlaybackState.clearLivePlayback();
        resetPendingQueueFlags();

        if (streamManager != null) {
            streamManager.stop();
        }
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.stop();
        }

        activeBroadcastAudioKey = null;
    }

    /**
     * 新一轮录音开始前打断当前播报，并解除播报对录音的阻塞。
     */
    private void resetBroadcastQueueForNewSession() {
        interruptAutoBroadcastForRecording();
        // The interrupt leaves blockRecordingUntilElapsedMs untouched, so the block is cleared
        // separately to let the new session's first frames through.
        clearBroadcastRecordingBlock();
    }

    /**
     * 清除当前正在播报的状态：重置目标句子的 playing/queued 标志，
     * 将 `currentBroadcastItem` 和 `currentPlayingPosition` 归零。
     *
     * @param markPlayed 是否标记该句"已播过"（正常结束=true，异常取消=false）。
     */
    private void clearCurrentBroadcastState(boolean markPlayed) {
        // It holds an adapter position, so it is range-checked against the current list size
        // before use.
        if (currentPlayingPosition >= 0 && currentPlayingPosition < translationSIAdapter.getCount()) {
            TranslationEntity item = translationSIAdapter.getItem(currentPlayingPosition);
            if (item != null) {
                item.setPlaying(false);
                item.setQueuedForPlayback(false);
                if (markPlayed) {
                    item.setPlayedForPlayback(true);
                }
                translationSIAdapter.notifyItemChanged(currentPlayingPosition);
            }
        }
        // The priority state's current playback is cleared as well, so it no longer treats this
        // sentence as playing.
        currentBroadcastItem = null;
        currentPlayingPosition = -1;
        livePlaybackPriorityState.clearCurrentPlayback();
    }

    /**
     * 记录当前播报句被中断。
     */
    private void markCurrentBroadcastInterrupted() {
        if (currentBroadcastItem == null) {
            return;
        }
        livePlaybackPriorityState.markInterruptedSentence(currentBroadcastItem.cacheKey);
    }

    /**
     * A null item is never reported as blocked; for any other row the priority state decides,
     * using the row's audio cache key.
     */
    private boolean isSentenceAutoReplayBlocked(@Nullable TranslationEntity item) {
        return item != null && livePlaybackPriorityState.isAutoReplayBlocked(item.getAudioCacheKey());
    }

    /**
     * 停止播报时重置所有句子的 playing/queued 标志，
     * 并刷新全量 adapter，避免 UI 停留在播报中状态。
     */
    private void resetPendingQueueFlags() {
        // Played flags are left as they are, so sentences that already finished playing stay out
        // of auto-queueing after a stop.
        List<TranslationEntity> items = translationSIAdapter.getData();
        if (items == null) {
            return;
        }
        for (TranslationEntity item : items) {
            if (item == null) {
                continue;
            }
            item.setPlaying(false);
            item.setQueuedForPlayback(false);
        }
        translationSIAdapter.notifyDataSetChanged();
    }

    private void setSentencePlayingState(int position, boolean playing) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= translationSIAdapter.getCount()) {
            return;
        }
        TranslationEntity item = translationSIAdapter.getItem(position);
        if (item != null) {
            item.setPlaying(playing);
            translationSIAdapter.notifyItemChanged(position);
        }
    }

    /** 根据当前字幕列表长度显示/隐藏空状态提示。 */
    private void updateEmptyStateVisibility() {
        emptyState.setVisibility(translationSIAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** 字幕列表追加新句后，滚动到最新一条。 */
    private void scrollToBottom() {
        // When the list is empty there is nothing to scroll to.
        if (translationSIAdapter.getCount() <= 0) {
            return;
        }
        // The scroll is posted, and the last index is read again inside the runnable, so rows
        // added before it runs are included.
        post(() -> rvTranslationSiList.scrollToPosition(translationSIAdapter.getCount() - 1));
    }

    /**
     * 切换录音面板的紧凑/展开状态。
     *
     * 紧凑态：
     * - 按钮起始边距增大，波形逐渐显现。
     * - 用于录音过程中。
     *
     * 展开态：
     * - 按钮恢复较小的起始边距，波形隐藏。
     * - 用于空闲或录音停止后。
     *
     * @param compact 目标状态。
     * @param animate 是否以 220ms 动画过渡。
     */
    private void setRecordPanelCompact(boolean compact, boolean animate) {
        // An animated call to the current state is skipped, while a non-animated call always
        // reapplies; initView relies on this for the first layout.
        if (recordPanelCompact == compact && animate) {
            return;
        }
        recordPanelCompact = compact;
        // The runnable captures compact, so quick successive toggles each post their own runnable
        // and the last one to run decides the final look.
        recordLong.post(() -> {
            int targetStartMargin = dpToPx(compact ? RECORD_BUTTON_COMPACT_START_MARGIN_DP : RECORD_BUTTON_EXPANDED_START_MARGIN_DP);
            // Any running fade is cancelled first, so the new fade starts from the wave's current
            // alpha.
            waveRecord.animate().cancel();
            if (compact) {
                // The wave is made visible before it fades in; it is hidden only at the end of a
                // fade-out.
                waveRecord.setVisibility(View.VISIBLE);
            }
            animateRecordButtonStartMargin(targetStartMargin, animate);

            // The wave fades in only when the panel is compact and a recording has set
            // waveformVisible. Collapsing after a stop fades it to 0 and then makes it invisible.
            if (animate) {
                waveRecord.animate()
                        .alpha(compact && waveformVisible ? 1f : 0f)
                        .setDuration(RECORD_PANEL_ANIM_DURATION_MS)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!compact || !waveformVisible) {
                                    waveRecord.setVisibility(View.INVISIBLE);
                                }
                                // The listener is removed so that later animate() calls on the
                                // same view do not run this end handler again.
                                waveRecord.animate().setListener(null);
                            }
                        })
                        .start();
                return;
            }

            // Without animation, alpha and visibility are set at once from the same rule as the
            // animated branch.
            waveRecord.setAlpha(compact && waveformVisible ? 1f : 0f);
            waveRecord.setVisibility(compact && waveformVisible ? View.VISIBLE : View.INVISIBLE);
        });
    }

    /**
     * 录音结束或异常终止时的清理：
     * - 停止录音、复位 pending 标志和波形。
     * - 重置按钮真值状态（`applyToggleRecordingState(false)`）。
     * - 恢复录音面板展开态。
     */
    private void resetRecordingUiState() {
        // onTaskFinished, onError, onStop and onDestroy all call this. It does not touch
        // awaitingTaskCompletion or the restart deadline; callers handle those themselves.
        recordStartPending = false;
        recordStopPending = false;
        AudioRecorder.getInstance().stop();
        resetWaveformState();
        recordLong.applyToggleRecordingState(false);
        recordLong.forceResetRecordState();
        languageSelector.setSelectorEnabled(true);
        setRecordPanelCompact(false, true);
    }

    /**
     * 用户点击已结束的字幕气泡时手动播放该句翻译条。
     *
     * 前置条件：
     * 1. 当前未录音且录音按钮不在等待状态。
     * 2. 字幕有完整译文（`isSentenceEnd && !TextUtils.isEmpty(result)`）。
     * 3. 无正在播报的内容。
     */
    private void onSentenceItemClick(int position) {
        TranslationEntity item = translationSIAdapter.getItem(position);
        if (item == null || !item.isSentenceEnd() || TextUtils.isEmpty(item.getResult())) {
            return;
        }
        if (!autoBroadcastEnabled) {
            toast(R.string.app_ai_home_translation_broadcast_disabled);
            return;
        }
        if (recordLong.isRecording() || isRecordToggleBusy()) {
            toast(R.string.app_ai_home_translation_broadcast_select_after_finish);
            return;
        }
        // A tap during playback is ignored silently; it is not queued.
        if (isTtsBusy()) {
            return;
        }

        // Manual playback skips the queue and the queued, played and auto-replay checks, so a
        // finished sentence that has a cache key can be replayed any number of times.
        QueuedBroadcastItem broadcastItem = buildBroadcastItem(item);
        if (broadcastItem == null) {
            return;
        }
        playBroadcastItem(broadcastItem);
    }

    /**
     * 将 `TranslationEntity` 构建为 `QueuedBroadcastItem`。
     *
     * 输入条件（任一不满足则返回 null）：
     * - `item.isSentenceEnd() == false`：中间句不播报。
     * - `TextUtils.isEmpty(result)`：译文为空无意义。
     * - `TextUtils.isEmpty(audioCacheKey)`：无音频引用无法缓存播放。
     *
     * @return 构建好的广播条目，或 null（跳过入队）。
     */
    @Nullable
    private QueuedBroadcastItem buildBroadcastItem(@Nullable TranslationEntity item) {
        if (item == null || !item.isSentenceEnd()) {
            return null;
        }

        String text = safeText(item.getResult()).trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // Rows without their own language fall back to the current target.
        String broadcastLanguage = TextUtils.isEmpty(item.getSpeakLanguage())
                ? currentTargetLanguage
                : item.getSpeakLanguage();
        String audioCacheKey = item.getAudioCacheKey();
        if (TextUtils.isEmpty(audioCacheKey)) {
            return null;
        }
        // For example, cache key k, language en and text Hello give the key k|en|Hello; a change
        // in the translation text produces a new key.
        String broadcastKey = buildBroadcastKey(audioCacheKey, broadcastLanguage, text);
        return new QueuedBroadcastItem(
                item.getAdapterPosition(),
                item.getSentenceId(),
                item.getTaskId(),
                audioCacheKey,
                broadcastLanguage,
                text,
                broadcastKey
        );
    }

    /**
     * 将句级结果构建为实时播放条目。
     *
     * 与 `buildBroadcastItem` 的区别：
     * - 不要求 `sentenceEnd=true`，中间句也可以触发实时播放。
     * - 不要求译文非空，保证"首音优先"在翻译未到时也能立即抢断。
     */
    @Nullable
    private QueuedBroadcastItem buildLiveBroadcastItem(@Nullable TranslationEntity item, @Nullable String cacheKey) {
        if (item == null || TextUtils.isEmpty(cacheKey)) {
            return null;
        }

        // Empty text is allowed here, because the streamed or cached audio is played instead of
        // TTS.
        String text = safeText(item.getResult()).trim();
        String broadcastLanguage = TextUtils.isEmpty(item.getSpeakLanguage())
                ? currentTargetLanguage
                : item.getSpeakLanguage();
        return new QueuedBroadcastItem(
                item.getAdapterPosition(),
                item.getSentenceId(),
                item.getTaskId(),
                cacheKey,
                broadcastLanguage,
                text,
                buildBroadcastKey(cacheKey, broadcastLanguage, text)
        );
    }

    /**
     * Scans the rows for one matching both the sentence id and the cache key. Matching the key as
     * well prevents a row with the same sentence id but a different key, such as one from another
     * task, from matching. Returns the first match, or null when there is none.
     */
    @Nullable
    private TranslationEntity findSentenceEntity(int sentenceId, @Nullable String audioCacheKey) {
        List<TranslationEntity> items = translationSIAdapter.getData();
        if (items == null) {
            return null;
        }
        for (TranslationEntity item : items) {
            if (item == null) {
                continue;
            }
            if (item.getSentenceId() == sentenceId && TextUtils.equals(audioCacheKey, item.getAudioCacheKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 播放一条自动播报字幕条。
     *
     * 执行顺序：
     * 1. 记录 `currentBroadcastItem` / `currentPlayingPosition`。
     * 2. 将目标句子 UI 标记为 `isPlaying=true`（高亮）。
     * 3. `isBroadcastPending = true`，阻塞录音帧写入。
     * 4. 若音频已缓存（`audioCache.hasCache`）：停止 TTS，通过 WebSocket 播放器回放已收音频。
     * 5. 若音频未缓存：按策略走 TTS 朗读兜底（`onTextStreamToVoice`）。
     * 6. 若不能兜底：`isBroadcastPending = false`，跳过当前项，继续下一条。
     */
    private void playBroadcastItem(@Nullable QueuedBroadcastItem item) {
        if (item == null) {
            return;
        }

        // Whether the cache can be used is decided before any state changes. Both the cache path
        // and the fallback path first mark the row playing and suppress capture.
        boolean canPlayCache = !TextUtils.isEmpty(item.cacheKey) && audioCache.hasCache(item.cacheKey);
        currentBroadcastItem = item;
        currentPlayingPosition = item.adapterPosition;
        livePlaybackPriorityState.markCurrentPlayback(item.sentenceId, item.cacheKey);
        setSentencePlayingState(currentPlayingPosition, true);
        // From here, isBroadcastPending blocks the queue and PCM until onPlaybackStarted,
        // onPlaybackFinished, onError or an interrupt clears it.
        markBroadcastPending();
        AudioRecorder.getInstance().suppressCapture();

        if (canPlayCache && webSocketAudioPlayer != null) {
            // Both players are stopped before the cached replay so nothing overlaps.
            // audioCache.playback then streams the sentence under the playback key just armed.
            if (streamManager != null) {
                streamManager.stop();
            }
            webSocketAudioPlayer.stop();
            String playbackKey = sentencePlaybackState.armLivePlayback(item.cacheKey);
            activeBroadcastAudioKey = playbackKey;
            audioCache.playback(item.cacheKey, playbackKey, webSocketAudioPlayer);
            return;
        }

        // The arguments are whether the item has text and whether the cache holds the sentence. On
        // this path the cache flag is false unless the player was null.
        boolean shouldFallbackToTts = SISentencePlaybackPolicy.shouldFallbackToTts(
                !TextUtils.isEmpty(item.text),
                !TextUtils.isEmpty(item.cacheKey) && audioCache.hasCache(item.cacheKey),
                false
        );
        // With no fallback, the row is released unplayed and dispatch is tried at once, so each
        // skipped item passes straight on to the next.
        if (!shouldFallbackToTts) {
            isBroadcastPending = false;
            clearCurrentBroadcastState(false);
            dispatchQueuedBroadcastIfNeeded();
            return;
        }

        // On the TTS path, live routing is disarmed so chunks for this key are not appended to the
        // player. This activity is passed to the repository call, which runs the text through
        // streamManager.
        sentencePlaybackState.clearLivePlayback();
        activeBroadcastAudioKey = null;
        CommonRepository.mTranslationRepository.onTextStreamToVoice(
                this,
                item.language,
                streamManager,
                item.text,
                this
        );
    }

    /** 重置波形面板为停止态，由上游录音逻辑在停止或异常终止时调用。 */
    private void resetWaveformState() {
        waveformVisible = false;
        waveRecord.animate().cancel();
        waveRecord.stop();
        waveRecord.setAlpha(0f);
        waveRecord.setVisibility(View.INVISIBLE);
    }

    /** 构建广播条目的唯一标识 Key（`cacheKey|language|text`），用于队列去重判断。 */
    @NonNull
    private String buildBroadcastKey(@Nullable String cacheKey,
                                     @Nullable String language,
                                     @Nullable String text) {
        // Null parts become empty strings, so a null language still gives a three-part key such as
        // k||Hello.
        return safeText(cacheKey) + "|" +
                safeText(language) + "|" +
                safeText(text).trim();
    }

    /**
     * Moves the record button's start margin to the target, either instantly or over 220 ms. It
     * returns early when the margin is already there, and cancels any running margin animation so
     * two animators never write the margin at once.
     */
    private void animateRecordButtonStartMargin(int targetStartMarginPx, boolean animate) {
        ViewGroup.MarginLayoutParams currentParams = (ViewGroup.MarginLayoutParams) recordLong.getLayoutParams();
        int currentStartMargin = currentParams.getMarginStart();
        if (currentStartMargin == targetStartMarginPx) {
            return;
        }

        if (recordPanelAnimator != null) {
            recordPanelAnimator.cancel();
        }

        if (!animate) {
            currentParams.setMarginStart(targetStartMarginPx);
            recordLong.setLayoutParams(currentParams);
            return;
        }

        recordPanelAnimator = ValueAnimator.ofInt(currentStartMargin, targetStartMarginPx);
        recordPanelAnimator.setDuration(RECORD_PANEL_ANIM_DURATION_MS);
        recordPanelAnimator.addUpdateListener(animation -> {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recordLong.getLayoutParams();
            // Each frame writes the animated value back through setLayoutParams, so the parent
            // lays the button out again.
            params.setMarginStart((Integer) animation.getAnimatedValue());
            recordLong.setLayoutParams(params);
        });
        recordPanelAnimator.start();
    }

    private int dpToPx(int dp) {
        // Multiplies density by dp and rounds. For example, density 2.625 and 28 dp give 73.5,
        // which rounds to 74 px.
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /** 初始化录音波形：150ms 动画时长及头部/主体/尾部波形条高度。 */
    private void initRecordWaveView() {
        waveRecord.setDuration(150L);
        waveRecord.addHeader(0);
        waveRecord.addHeader(1);
        waveRecord.addHeader(1);
        waveRecord.addHeader(2);
        waveRecord.addHeader(7);
        waveRecord.addBody(19);
        waveRecord.addBody(7);
        waveRecord.addBody(19);
        waveRecord.addBody(40);
        waveRecord.addBody(19);
        waveRecord.addBody(12);
        waveRecord.addBody(4);
        waveRecord.addBody(30);
        waveRecord.addBody(19);
        waveRecord.addBody(7);
        waveRecord.addBody(4);
        waveRecord.addFooter(2);
        waveRecord.addFooter(1);
        waveRecord.addFooter(1);
        waveRecord.addFooter(0);
    }

    /**
     * waveformVisible has to be true before setRecordPanelCompact(true, true) runs its posted
     * fade, because the fade only goes to full alpha when the flag is set.
     */
    private void startWaveAnimation() {
        // 录音开始时显示并启动波形动画
        waveformVisible = true;
        waveRecord.setVisibility(View.VISIBLE);
        waveRecord.start();
    }

    /**
     * Only clears the flag and stops the bars; the fade-out and hiding are left to the collapse in
     * setRecordPanelCompact.
     */
    private void stopWaveAnimation() {
        // 录音停止时停止波形动画
        waveformVisible = false;
        waveRecord.stop();
    }

    /** 空安全取值：null 返回 ""，避免各处频繁 null 检查。 */
    @NonNull
    private String safeText(@Nullable String text) {
        return text == null ? "" : text;
    }

    /**
     * True when the result carries non-blank transcription or translation text, or ends the
     * sentence. Audio alone does not count.
     */
    private boolean hasSentenceDisplayUpdate(@Nullable HOWebSocketProcessResult result) {
        return result != null
                && (!TextUtils.isEmpty(safeText(result.transcriptionText).trim())
                || !TextUtils.isEmpty(safeText(result.translationText).trim())
                || result.sentenceEnd);
    }

    /**
     * Uses the same taskId and sentenceId key as the cache and the rows, so the priority state
     * learns about every sentence before its audio is processed.
     */
    private void markSentencePriorityCandidate(@Nullable HOWebSocketProcessResult result) {
        if (result == null || result.sentenceId < 0 || TextUtils.isEmpty(result.taskId)) {
            return;
        }
        String audioCacheKey = SISentencePlaybackPolicy.buildAudioCacheKey(result.taskId, result.sentenceId);
        livePlaybackPriorityState.markSentenceSeen(result.sentenceId, audioCacheKey);
    }

    /**
     * 附加句级音频数据到 `TaskAudioCache`，并在句子结束时通知播放器。
     *
     * 逻辑说明：
     * 1. 音频先写入 `TaskAudioCache`；若该句正处于实时播放，同时追加给 WebSocket 播放器。
     * 2. 句子结束标志（`sentenceEnd/isEnd/isStopped`）到达后，完成缓存流与实时播放流。
     */
    private void maybeCacheSentenceAudio(@Nullable HOWebSocketProcessResult result) {
        if (result == null || result.sentenceId < 0 || TextUtils.isEmpty(result.taskId)) {
            return;
        }

        String audioCacheKey = SISentencePlaybackPolicy.buildAudioCacheKey(result.taskId, result.sentenceId);
        // The audio is cached first, then a possible takeover arms live playback, and only then is
        // the same chunk appended live. This order lets the first chunk of a preempting sentence
        // reach the player.
        if (result.hasAudioData()) {
            audioCache.appendAudio(audioCacheKey, result.audioData, result.audioSampleRate);
            maybeTakeOverLivePlayback(result, audioCacheKey);
            appendLiveSentenceAudio(audioCacheKey, result.audioData, result.audioSampleRate);
        }
        // Any of the three end flags closes both streams, and they are checked even when the
        // result carries no audio.
        if (result.sentenceEnd || result.isEnd || result.isStopped) {
            audioCache.completeStream(audioCacheKey);
            completeLiveSentenceAudio(audioCacheKey);
        }
    }

    private void maybeTakeOverLivePlayback(@Nullable HOWebSocketProcessResult result,
                                           @NonNull String audioCacheKey) {
        // A takeover is considered only with auto broadcast on, and happens only when the priority
        // state says this sentence's audio should interrupt.
        if (result == null || !autoBroadcastEnabled || result.sentenceId < 0 || TextUtils.isEmpty(audioCacheKey)) {
            return;
        }
        if (!livePlaybackPriorityState.shouldInterruptForFirstAudio(result.sentenceId, audioCacheKey)) {
            return;
        }

        interruptAutoBroadcastForNewSentence(result, audioCacheKey);
    }

    private void interruptAutoBroadcastForNewSentence(@NonNull HOWebSocketProcessResult result,
                                                      @NonNull String audioCacheKey) {
        // The current sentence is marked interrupted before its state is cleared. Both players
        // stop, all playback flags reset, and live playback is armed for the new sentence. Unlike
        // the recording interrupt, the queue is kept and the cooldown is not touched.
        markCurrentBroadcastInterrupted();

        if (streamManager != null) {
            streamManager.stop();
        }
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.stop();
        }

        clearCurrentBroadcastState(false);
        isBroadcastPending = false;
        isTtsPlaying = false;
        isTtsStreaming = false;
        sentencePlaybackState.clearLivePlayback();

        startLivePlaybackForSentence(result, audioCacheKey);
    }

    private void startLivePlaybackForSentence(@NonNull HOWebSocketProcessResult result,
                                              @NonNull String audioCacheKey) {
        // An existing row is used first. When the audio arrives before any text, a row is created
        // at the bound position with the ids, key and language but no text.
        TranslationEntity item = findSentenceEntity(result.sentenceId, audioCacheKey);
        if (item == null) {
            int position = sentenceBindingState.resolvePosition(result.sentenceId);
            item = ensureSentenceItem(position);
            if (item != null) {
                item.setSentenceId(result.sentenceId);
                item.setAdapterPosition(position);
                item.setTaskId(result.taskId);
                item.setAudioCacheKey(audioCacheKey);
                item.setSpeakLanguage(currentTargetLanguage);
                translationSIAdapter.setItem(position, item);
                translationSIAdapter.notifyItemChanged(position);
            }
        }

        // Without a row or a player nothing is armed, so the playback flags stay as the caller
        // cleared them.
        if (item == null || webSocketAudioPlayer == null) {
            return;
        }

        QueuedBroadcastItem broadcastItem = buildLiveBroadcastItem(item, audioCacheKey);
        if (broadcastItem == null) {
            return;
        }

        currentBroadcastItem = broadcastItem;
        currentPlayingPosition = broadcastItem.adapterPosition;
        livePlaybackPriorityState.markCurrentPlayback(broadcastItem.sentenceId, broadcastItem.cacheKey);
        setSentencePlayingState(currentPlayingPosition, true);
        // This is the same bookkeeping as playBroadcastItem, but the player is not called here.
        // Chunks reach it through appendLiveSentenceAudio once the key is armed.
        markBroadcastPending();
        AudioRecorder.getInstance().suppressCapture();
        activeBroadcastAudioKey = sentencePlaybackState.armLivePlayback(broadcastItem.cacheKey);
    }

    private void appendLiveSentenceAudio(@NonNull String audioCacheKey,
                                         @Nullable byte[] audioData,
                                         int sampleRate) {
        // Chunks are forwarded only for the sentence currently armed; audio for other sentences is
        // kept in the cache only.
        if (webSocketAudioPlayer == null
                || TextUtils.isEmpty(audioCacheKey)
                || audioData == null
                || audioData.length == 0
                || !sentencePlaybackState.isLivePlaybackSentence(audioCacheKey)) {
            return;
        }
        // The player is fed under the playback key held by the playback state, not under the cache
        // key.
        String playbackKey = sentencePlaybackState.resolveLiveStreamKey(audioCacheKey);
        if (TextUtils.isEmpty(playbackKey)) {
            return;
        }

        activeBroadcastAudioKey = playbackKey;
        webSocketAudioPlayer.appendAudio(playbackKey, audioData, sampleRate);
    }

    private void completeLiveSentenceAudio(@NonNull String audioCacheKey) {
        if (webSocketAudioPlayer == null
                || TextUtils.isEmpty(audioCacheKey)) {
            return;
        }
        // An empty key means there is no live stream to close, so only the cache stream was
        // completed.
        String playbackKey = sentencePlaybackState.resolveCompletionStreamKey(audioCacheKey);
        if (TextUtils.isEmpty(playbackKey)) {
            return;
        }

        // 通知播放器该句音频流结束，播放收尾由 onPlaybackFinished 处理
        webSocketAudioPlayer.completeStream(playbackKey);
        // Because the sentence is disarmed right after completion, later chunks for it are no
        // longer appended live.
        sentencePlaybackState.clearLivePlayback();
        activeBroadcastAudioKey = null;
    }

    /** 标记朗读任务已提交但尚未真正开播，录音继续保持禁用。 */
    private void markBroadcastPending() {
        isBroadcastPending = true;
        // Long.MAX_VALUE marks the pending state. isBroadcastCooldownActive skips this value, and
        // blocking while pending comes from isBroadcastPending instead.
        blockRecordingUntilElapsedMs = Long.MAX_VALUE;
    }

    /** 解除播报对录音的阻塞（清除 pending 与冷却期）。 */
    private void clearBroadcastRecordingBlock() {
        isBroadcastPending = false;
        // A value of 0 turns the cooldown check off entirely.
        blockRecordingUntilElapsedMs = 0L;
    }

    /** 每次 TTS 结束、取消或异常后都延长一次冷却，给媒体输出留出缓冲时间。 */
    private void extendBroadcastRecordingBlock() {
        // For example, at elapsed 10000 ms frames are dropped until 10400 ms. Each call replaces
        // the deadline; calls do not add up.
        blockRecordingUntilElapsedMs = SystemClock.elapsedRealtime() + BROADCAST_RECORDING_RESUME_DELAY_MS;
    }

    /** 判断当前是否仍处于 TTS 收尾冷却期，避免录首个字被扬声器尾音污染。 */
    private boolean isBroadcastCooldownActive() {
        // Uses elapsedRealtime, so wall-clock changes neither shorten nor extend the window.
        return blockRecordingUntilElapsedMs > 0
                && blockRecordingUntilElapsedMs != Long.MAX_VALUE
                && SystemClock.elapsedRealtime() < blockRecordingUntilElapsedMs;
    }

    /** 录音停止提交后禁止立即重开，避免恢复到上一轮等待收口的半封闭状态。 */
    private void markRecordRestartBlocked() {
        // Sets two separate gates: the awaiting flag lasts until the task ends, and the deadline
        // lasts 1200 ms. Both must have passed before isRecordRestartBlocked returns false.
        awaitingTaskCompletion = true;
        restartBlockedUntilElapsedMs = SystemClock.elapsedRealtime() + RECORD_RESTART_COOLDOWN_MS;
    }

    /** 任务真正完成或被取消后，立即解除等待收口标记。 */
    private void completeRecordRestartAwait() {
        // The deadline is left in place, so a task that finishes within 1200 ms of the stop still
        // delays the next start.
        awaitingTaskCompletion = false;
    }

    /** 页面生命周期切换时清空录音重开阻塞，避免脏状态残留到下次进入。 */
    private void resetRecordRestartBlock() {
        awaitingTaskCompletion = false;
        restartBlockedUntilElapsedMs = 0L;
    }

    /** 判断当前是否需要继续阻塞录音重开。 */
    private boolean isRecordRestartBlocked() {
        return awaitingTaskCompletion || SystemClock.elapsedRealtime() < restartBlockedUntilElapsedMs;
    }

    /** 录音按钮链路已进入启动中或等待收口时，禁止再次触发开始/停止。 */
    private boolean isRecordToggleBusy() {
        // onPressStart, the language listener, the title-bar toggle and row taps use this to
        // refuse actions while a start or stop is unresolved.
        return recordStartPending || recordStopPending || awaitingTaskCompletion;
    }

    /**
     * 同传页需要真正的双语语言组合，auto 只能停留在 UI 选择层。
     */
    private boolean ensureValidLanguagePair() {
        if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguage, targetLanguage)) {
            toast(R.string.app_ai_language);
            return false;
        }
        // The pair is pushed to the session again before each start, so the start uses the current
        // selector values.
        bilingualSession.setLanguagePair(sourceLanguage, targetLanguage);
        return true;
    }

    /**
     * 语言组合变化后：组合无效时提示断开；有效且尚未建立连接时立即建连。
     */
    private void refreshTranslationConnection(boolean languageChanged) {
        if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguage, targetLanguage)) {
            if (webSocketStatusBarHelper != null) {
                webSocketStatusBarHelper.showDisconnectedWithoutRetry();
            }
            return;
        }
        // An existing client is left as it is. A new connection is made only when there is neither
        // a client nor an active connection.
        if (!bilingualSession.hasCreatedClient() && !bilingualSession.hasActiveConnection()) {
            webSocketLifecycleHelper.connectNow();
        }
    }

    /**
     * Gives the base activity this page's connection helper; the status bar helper is exposed the
     * same way below.
     */
    @Override
    @Nullable
    protected WebSocketLifecycleHelper getPageWebSocketLifecycleHelper() {
        return webSocketLifecycleHelper;
    }

    @Nullable
    @Override
    protected WebSocketStatusBarHelper getPageWebSocketStatusBarHelper() {
        return webSocketStatusBarHelper;
    }

    private boolean shouldIgnoreStaleSentenceAudio(@NonNull HOWebSocketProcessResult result) {
        return false;
    }

    @Override
    public void onTimeFinish(int time) {
    }

    /**
     * 待播报句子条目（内部数据结构）。
     *
     * 字段说明：
     * @param adapterPosition 对应 adapter 中的下标，播放期间用于 UI 标记状态。
     * @param sentenceId      服务端句级 ID。
     * @param taskId          当前 session 的任务 ID，与 audioCacheKey 共同定位缓存。
     * @param cacheKey        `TaskAudioCache` 的 key，用于命中并播放已收音频。
     * @param language        播报目标语言代码，TTS 朗读时需要指定语言。
     * @param text            待朗读译文文本，TTS 使用此字段合成语音。
     * @param key             去重用唯一标识：`cacheKey|language|text`，防止同一句重复入队。
     */
    private static final class QueuedBroadcastItem {
        private final int adapterPosition;
        private final int sentenceId;
        private final String taskId;
        private final String cacheKey;

        private final String language;

        private final String text;

        private final String key;

        private QueuedBroadcastItem(int adapterPosition,
                                    int sentenceId,
                                    String taskId,
                                    String cacheKey,
                                    String language,
                                    String text,
                                    String key) {
            this.adapterPosition = adapterPosition;
            this.sentenceId = sentenceId;
            this.taskId = taskId;
            this.cacheKey = cacheKey;
            this.language = language;
            this.text = text;
            this.key = key;
        }
    }
}
