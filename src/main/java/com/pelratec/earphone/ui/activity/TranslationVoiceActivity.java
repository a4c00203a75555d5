/*
 * Runs a push-to-talk voice translation screen. A long press streams recorder PCM into a
 * translation session. Merged results fill the source and translated text views, cache each task's
 * audio and can play it live. The translated text is sent to the BLE device after a short
 * debounce. TranslationVoiceTaskHelper holds a press until the socket is connected, and
 * WebSocketLifecycleHelper decides when to connect or disconnect. The speak button replays the
 * latest task's cached audio when there is any, and otherwise asks the repository for
 * text-to-speech. latestAudioTaskId, activeWebSocketAudioStreamKey and playbackState are shared by
 * the result, playback and clear paths.
 */
package com.pelratec.earphone.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.http.tts.TextToVoiceStreamManager;
import com.pelratec.earphone.http.websocket.TaskAudioCache;
import com.pelratec.earphone.http.websocket.WebSocketAudioStreamPlayer;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.media.AudioRecorder;
import com.pelratec.earphone.model.entity.TranslationLanguageOption;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.BilingualVoiceTranslationSession;
import com.pelratec.earphone.utils.SingleVoiceTranslationSession;
import com.pelratec.earphone.utils.TranslationLanguageHelper;
import com.pelratec.earphone.utils.VibrateUtil;
import com.pelratec.earphone.views.RecordButtonView;
import com.pelratec.earphone.views.TranslationLanguageSelectorView;
import com.pelratec.earphone.views.TyperTextView;

public class TranslationVoiceActivity extends AppActivity
        implements RecordButtonView.OnLongPressListener, AudioRecorder.PCMCallback,
        PlaybackCallback, BilingualVoiceTranslationSession.Callback {

    private TyperTextView mTvContent;
    private TyperTextView mTvContentTranslation;
    private ImageView mIvSpeak;
    private ImageView mIvCopy;
    private TextView mTvClear;
    private TextView mTvNumber;
    private RecordButtonView mRecordLong;
    private TranslationLanguageSelectorView mLanguageSelector;

    private TextView mTvConnectionStatus;

    private TextToVoiceStreamManager streamManager;

    // 标志：是否正在接收/播放音频流
    private boolean isAudioStream = false;
    // 标志：播放器是否正在播放
    private boolean isPlaying = false;

    /**
     * Created in initData and released and set to null in onDestroy, which is why every use checks
     * it for null.
     */
    private WebSocketAudioStreamPlayer webSocketAudioPlayer;
    /**
     * Key of the stream currently fed to the player, built as taskId + "#live" (task "t1" gives
     * "t1#live"); null when nothing is playing.
     */
    private String activeWebSocketAudioStreamKey;
    private ClipboardManager clipboardManager;
    private WebSocketStatusBarHelper webSocketStatusBarHelper;
    private String sourceLanguage;
    private String targetLanguage;
    /**
     * Starts as the selector's target and is overwritten by any non-empty target language in a
     * merged result; used as the text-to-speech language.
     */
    private String currentTargetLanguage;
    /**
     * Task id of the most recent merged result; cleared on clear and when a new recording starts,
     * so replay never reaches an older task.
     */
    private String latestAudioTaskId;
    private final TaskAudioCache audioCache = new TaskAudioCache();
    private final TaskVoicePlaybackState playbackState = new TaskVoicePlaybackState();
    private final TranslationBleSendGate translationBleSendGate = new TranslationBleSendGate();
    /**
     * Text waiting for the debounced BLE send; lastSentTranslationText holds the last one the
     * device accepted, used to skip repeats.
     */
    private String pendingTranslationText;
    private String lastSentTranslationText;
    private final @NonNull
    SingleVoiceTranslationSession translationSession =
            new SingleVoiceTranslationSession(this);
    /**
     * Routes connect and disconnect to the translation session; the boolean from connectIfNeeded
     * becomes the helper's connectionRequested flag.
     */
    private final @NonNull
    WebSocketLifecycleHelper webSocketLifecycleHelper = new WebSocketLifecycleHelper(
            new WebSocketLifecycleHelper.Delegate() {
                @Override
                public boolean hasActiveConnection() {
                    return translationSession.hasActiveConnection();
                }

                @Override
                public boolean connectIfNeeded() {
                    return translationSession.connectIfNeeded();
                }

                @Override
                public void disconnect() {
                    translationSession.disconnect();
                }
            });
    /**
     * onStartStreaming fires only once the helper sees a pending press and an active connection,
     * so startVoiceTranslation is not reached without a socket.
     */
    private final @NonNull
    TranslationVoiceTaskHelper translationVoiceTaskHelper =
            new TranslationVoiceTaskHelper(new TranslationVoiceTaskHelper.Delegate() {
                @Override
                public boolean hasActiveConnection() {
                    return translationSession.hasActiveConnection();
                }

                @Override
                public void connectIfNeeded() {
                    translationSession.connectIfNeeded();
                }

                @Override
                public void onStartStreaming() {
                    startVoiceTranslation();
                }
            });
    /**
     * Debounce window: each new translation within 300 ms replaces the pending text and restarts
     * the timer, so only the last one in a burst reaches the device.
     */
    private static final long SEND_TRANSLATION_DELAY_MILLIS = 300L;
    private final Runnable sendTranslationRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchTranslationTextToDevice();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_translation_voice;
    }

    @Override
    protected void initView() {
        mLanguageSelector = findViewById(R.id.language_selector);
        mTvContent = findViewById(R.id.tv_content);
        mTvClear = findViewById(R.id.tv_clear);
        mTvNumber = findViewById(R.id.tv_number);
        mRecordLong = findViewById(R.id.record_long);
        mTvContentTranslation = findViewById(R.id.tv_content_translation);
        mIvSpeak = findViewById(R.id.iv_speak);
        mIvCopy = findViewById(R.id.iv_copy);
        mTvConnectionStatus = findViewById(R.id.tv_connection_status);
        // The retry action is ignored while recording, because reconnect disconnects first and
        // would cut the stream in progress.
        webSocketStatusBarHelper = new WebSocketStatusBarHelper(
                this,
                mTvConnectionStatus,
                () -> {
                    if (mRecordLong != null && mRecordLong.isRecording()) {
                        return;
                    }
                    webSocketLifecycleHelper.reconnect();
                }
        );
        // Shows "connecting" up front, since initData calls connectNow right after the views are
        // set up.
        webSocketStatusBarHelper.showConnecting();

        setOnClickListener(mTvClear, mIvSpeak, mIvCopy);
        mRecordLong.setOnRecordListener(this, this);
        mLanguageSelector.setOnLanguageChangeListener(new TranslationLanguageSelectorView.OnLanguageChangeListener() {
            @Override
            public void onLanguageChanged(TranslationLanguageOption sourceOption, TranslationLanguageOption targetOption, boolean isReverse) {
                TranslationVoiceActivity.this.sourceLanguage = sourceOption.getValue();
                TranslationVoiceActivity.this.targetLanguage = targetOption.getValue();
                currentTargetLanguage = TranslationVoiceActivity.this.targetLanguage;
                // setLanguagePair reports whether the pair changed; refreshTranslationConnection
                // connects only when no client exists yet.
                boolean pairChanged = translationSession.setLanguagePair(sourceLanguage, targetLanguage);
                refreshTranslationConnection(pairChanged);
            }

            @Override
            public void onExchangeBlockedByAutoDetect() {
                toast(R.string.app_ai_language_auto_exchange_tip);
            }
        });
        mTvContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Posted so the count reads the text after the change is applied; it counts the
                // trimmed length, so "  hi " shows "2/1000".
                post(new Runnable() {
                    @Override
                    public void run() {
                        mTvNumber.setText(mTvContent.getText().toString().trim().length() + "/1000");
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // 给内容区域添加底部 Padding 以适应导航栏
        applyNavigationBarInsetPaddingToContent();
    }

    /**
     * 当ui被点击时回调
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mTvClear) {
            // Clearing also resets the BLE send state so the same translation can be sent again
            // later, and it drops all cached task audio.
            resetTranslationSendState();
            audioCache.clearAll();
            playbackState.resetForNextRequest();
            latestAudioTaskId = null;
            mTvContent.setText("");
            mTvContentTranslation.setText("");
        }


        if (v == mIvSpeak) {
            String content = mTvContentTranslation.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                toast(R.string.app_ai_speak_empty);
                return;
            }
            // Taps are ignored while a stream is arriving or playing; the icon is dimmed here and
            // onPlaybackFinished restores it.
            if (isAudioStream || isPlaying) {
                return;
            }
            mIvSpeak.setAlpha(0.5f);

            // Replays cached audio for the latest task. Any current playback is stopped and the
            // task is armed as live, so onTaskFinished can still complete the stream if the task
            // is running.
            if (!TextUtils.isEmpty(latestAudioTaskId) && audioCache.hasCache(latestAudioTaskId)) {
                stopWebSocketAudioPlayback();
                activeWebSocketAudioStreamKey = latestAudioTaskId + "#live";
                playbackState.armLivePlayback(latestAudioTaskId);
                audioCache.playback(latestAudioTaskId, activeWebSocketAudioStreamKey, webSocketAudioPlayer);
            } else {
                // With no cached audio, live playback is dropped and the repository handles
                // text-to-speech through streamManager, reporting back through this
                // PlaybackCallback.
                playbackState.clearLivePlayback();
                activeWebSocketAudioStreamKey = null;
                CommonRepository.mTranslationRepository.onTextStreamToVoice(this
                        , resolveSpeakLanguage(content), streamManager, content, this);
            }
        }

        if (v == mIvCopy) {
            String content = mTvContentTranslation.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                toast(R.string.app_ai_copy_empty);
                return;
            }
            ClipData clipData = ClipData.newPlainText("label", content);
            clipboardManager.setPrimaryClip(clipData);
            toast(getString(R.string.app_ai_home_copy));
        }
    }

    @Override
    protected void initData() {
        // The player and its callback are set up before connectNow, so audio from the first
        // results already has a player.
        streamManager = VoiceServiceFactory.getInstance().getTTSManager();
        webSocketAudioPlayer = new WebSocketAudioStreamPlayer();
        webSocketAudioPlayer.setCallback(this);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        AudioRecorder.getInstance().setRecordPCMListener(this);
        mLanguageSelector.initVoiceLanguages();
        webSocketLifecycleHelper.connectNow();
    }

    @Override
    public void onPressStart() {
        // Checks run in order: permission, then a valid manual language pair. Only then is the
        // send state reset and a start requested, which may wait for the connection.
        if (!hasRecordAudioPermission()) {
            return;
        }
        if (!ensureValidLanguagePair()) {
            return;
        }

        resetTranslationSendState();
        translationVoiceTaskHelper.requestStart();
    }

    @Override
    public void onPressFinish(boolean tooShortTime) {
        ALog.d("--11-- 停止");
        // Returns false when the press never reached streaming, for example if the socket was
        // still connecting; the recorder was not started then, so nothing is stopped.
        if (!translationVoiceTaskHelper.finishStreaming()) {
            return;
        }
        AudioRecorder.getInstance().stop();
        translationSession.finishStreaming();
    }

    @Override
    public void onTimeFinish(int time) {
        ALog.d("--录音时间--" + time);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onPcmData(byte[] pcmData) {
        // 发送 PCM 数据到 WebSocket
        translationSession.sendAudioData(pcmData);
    }

    /**
     * Set on TTS audio and cleared on stream completion; together with isPlaying it blocks repeat
     * taps on the speak button.
     */
    @Override
    public void onAudioDataReceived(byte[] pcmData) {
        isAudioStream = true;
    }

    @Override
    public void onStreamComplete() {
        isAudioStream = false;
    }

    @Override
    public void onPlaybackStarted() {
        isPlaying = true;
    }

    /**
     * Ends every playback path: it drops the live stream key and the live state and re-enables the
     * speak icon.
     */
    @Override
    public void onPlaybackFinished() {
        isPlaying = false;
        activeWebSocketAudioStreamKey = null;
        playbackState.clearLivePlayback();
        mIvSpeak.setAlpha(1.0f);
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        if (webSocketStatusBarHelper != null) {
            if (connected) {
                webSocketStatusBarHelper.showConnected();
            } else {
                webSocketStatusBarHelper.showDisconnected();
            }
        }
        // A new connection lets a press that was waiting for the socket start streaming.
        translationVoiceTaskHelper.onConnectionStatusChanged(connected);
    }

    /**
     * 当webSocket合并包回调时执行
     */
    @Override
    public void onMergedResult(HOWebSocketProcessResult result, String sourceLanguage, String targetLanguage) {
        if (!TextUtils.isEmpty(targetLanguage)) {
            currentTargetLanguage = targetLanguage;
        }
        latestAudioTaskId = result.taskId;
        playbackState.onTaskDispatched(result.taskId);
        if (result.hasAudioData()) {
            audioCache.appendAudio(result.taskId, result.audioData, result.audioSampleRate);
            appendLiveTaskAudio(result.taskId, result.audioData, result.audioSampleRate);
        }
        mTvContent.setText(result.transcriptionText);
        mTvContentTranslation.setText(result.translationText);
        String translationTextToSend = translationBleSendGate.resolveTranslationTextToSend(result);
        if (!TextUtils.isEmpty(translationTextToSend)) {
            ALog.d("译文长度:" + translationTextToSend.length());
            scheduleSendTranslationToDevice(translationTextToSend);
        }
    }

    @Override
    public void onLanguageOutOfRange(String text) {
        toast(R.string.app_ai_translation_out_of_range);
    }

    /**
     * Completes the cached stream of the latest task. If that task is playing live, it also
     * completes the player stream so playback can end. Finally the recording helper leaves its
     * streaming state.
     */
    @Override
    public void onTaskFinished() {
        if (!TextUtils.isEmpty(latestAudioTaskId)) {
            audioCache.completeStream(latestAudioTaskId);
            if (playbackState.isLivePlaybackTask(latestAudioTaskId) && !TextUtils.isEmpty(activeWebSocketAudioStreamKey) && webSocketAudioPlayer != null) {
                webSocketAudioPlayer.completeStream(activeWebSocketAudioStreamKey);
            }
            playbackState.onTaskFinished(latestAudioTaskId);
        }
        translationVoiceTaskHelper.onTaskFinished();
    }

    @Override
    public void onError(String message) {
        stopWebSocketAudioPlayback();
        // Resetting the helper clears both pending and streaming, so the next press can start
        // again after an error.
        translationVoiceTaskHelper.reset();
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
        // A pending BLE send is cancelled so it cannot run after the page is hidden; recording,
        // playback and the task state stop as well.
        removeCallbacks(sendTranslationRunnable);
        AudioRecorder.getInstance().stop();
        stopWebSocketAudioPlayback();
        translationVoiceTaskHelper.reset();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ALog.d("--11-- 销毁");
        removeCallbacks(sendTranslationRunnable);
        AudioRecorder.getInstance().stop();
        // The PCM listener is removed and the player released and set to null, so later callbacks
        // skip it through their null checks.
        AudioRecorder.getInstance().removeRecordPCMListener(this);
        if (streamManager != null) {
            streamManager.stop();
        }
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.release();
            webSocketAudioPlayer = null;
        }
        super.onDestroy();
    }


    /**
     * Trims the text and drops it when it is empty or equal to the last text the device accepted.
     * For example, "Hello " after a sent "Hello" is skipped.
     */
    private void scheduleSendTranslationToDevice(@Nullable String translation) {
        String normalizedTranslation = translation == null ? "" : translation.trim();
        if (TextUtils.isEmpty(normalizedTranslation) || TextUtils.equals(normalizedTranslation, lastSentTranslationText)) {
            return;
        }
        pendingTranslationText = normalizedTranslation;
        removeCallbacks(sendTranslationRunnable);
        postDelayed(sendTranslationRunnable, SEND_TRANSLATION_DELAY_MILLIS);
    }

    /**
     * lastSentTranslationText moves only when BLEKit reports success, so a failed text is not
     * treated as sent and can be scheduled again.
     */
    private void dispatchTranslationTextToDevice() {
        ALog.d("翻译内容：" + pendingTranslationText);
        if (!TextUtils.isEmpty(pendingTranslationText)) {
            boolean dispatched = BLEKit.getInstance().sendTranslationText(pendingTranslationText);
            if (dispatched) {
                lastSentTranslationText = pendingTranslationText;
            }
        }
    }

    private void resetTranslationSendState() {
        pendingTranslationText = null;
        lastSentTranslationText = null;
        translationBleSendGate.reset();
        removeCallbacks(sendTranslationRunnable);
    }

    /**
     * Does nothing without a connection. It drops earlier audio and task state so replay refers
     * only to the new recording. The session starts streaming before the recorder starts, so PCM
     * from onPcmData arrives after streaming begins.
     */
    private void startVoiceTranslation() {
        if (!translationSession.hasActiveConnection()) {
            return;
        }
        stopWebSocketAudioPlayback();
        audioCache.clearAll();
        playbackState.resetForNextRequest();
        latestAudioTaskId = null;
        mRecordLong.setTvRecord(R.string.app_ai_home_translation_speaking);
        ALog.d("开始录音");
        translationSession.startStreaming();
        VibrateUtil.vSimple(this, 50);
        AudioRecorder.getInstance().start();
    }

    private String resolveSpeakLanguage(String content) {
        return currentTargetLanguage;
    }

    /**
     * Re-applies the current pair to the session on every press, so a recording always uses the
     * selector's latest choice.
     */
    private boolean ensureValidLanguagePair() {
        if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguage, targetLanguage)) {
            toast(R.string.app_ai_language);
            return false;
        }
        translationSession.setLanguagePair(sourceLanguage, targetLanguage);
        return true;
    }

    private void refreshTranslationConnection(boolean pairChanged) {
        // An invalid pair shows a disconnected state without a retry action, and no connection is
        // attempted.
        if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguage, targetLanguage)) {
            if (webSocketStatusBarHelper != null) {
                webSocketStatusBarHelper.showDisconnectedWithoutRetry();
            }
            return;
        }
        if (!translationSession.hasCreatedClient() && !translationSession.hasActiveConnection()) {
            webSocketLifecycleHelper.connectNow();
        }
    }

    @NonNull
    @Override
    protected WebSocketLifecycleHelper getPageWebSocketLifecycleHelper() {
        return webSocketLifecycleHelper;
    }

    @Nullable
    @Override
    protected WebSocketStatusBarHelper getPageWebSocketStatusBarHelper() {
        return webSocketStatusBarHelper;
    }

    private void stopWebSocketAudioPlayback() {
        activeWebSocketAudioStreamKey = null;
        playbackState.clearLivePlayback();
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.stop();
        }
    }

    /**
     * Appends only for tasks the playback state marks as live. When the task's key differs from
     * the active one, the old stream is stopped and the new task armed first, so two tasks never
     * play at once.
     */
    private void appendLiveTaskAudio(@Nullable String taskId, byte[] audioData, int sampleRate) {
        if (webSocketAudioPlayer == null || TextUtils.isEmpty(taskId) || audioData == null || audioData.length == 0) {
            return;
        }
        if (!playbackState.isLivePlaybackTask(taskId)) {
            return;
        }
        String streamKey = taskId + "#live";
        if (!TextUtils.equals(activeWebSocketAudioStreamKey, streamKey)) {
            stopWebSocketAudioPlayback();
            activeWebSocketAudioStreamKey = streamKey;
            playbackState.armLivePlayback(taskId);
        }
        webSocketAudioPlayer.appendAudio(streamKey, audioData, sampleRate);
    }
}
