/*
 * Runs a push-to-talk translation conversation. A long press starts the recorder, each PCM chunk
 * is forwarded to the single-voice translation session, and each merged result either appends a
 * new row or overwrites the last row of the list. Result audio is cached per task id so it can be
 * played live or replayed when a row's player icon is tapped; rows without cached audio fall back
 * to text-to-speech in the current target language. Translation text from end or stopped results
 * passes through the send gate and a short debounce before going out over BLE. Two helpers wrap
 * the session: one handles connect, reconnect and disconnect, and the other calls
 * startVoiceTranslation when it lets streaming begin.
 */
package com.pelratec.earphone.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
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
import com.pelratec.earphone.ui.adapter.TranslationConversationAdapter;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.utils.BilingualVoiceTranslationSession;
import com.pelratec.earphone.utils.SingleVoiceTranslationSession;
import com.pelratec.earphone.utils.TranslationLanguageHelper;
import com.pelratec.earphone.utils.VibrateUtil;
import com.pelratec.earphone.views.RecordButtonView;
import com.pelratec.earphone.views.TranslationLanguageSelectorView;

import java.util.HashMap;
import java.util.Map;

/**
 * 翻译对话界面：显示 ASR 和翻译结果的对话流
 */
public class TranslationConversationActivity extends AppActivity implements
        BaseAdapter.OnChildClickListener,
        RecordButtonView.OnLongPressListener,
        AudioRecorder.PCMCallback,
        PlaybackCallback,
        BilingualVoiceTranslationSession.Callback {

    /**
     * Debounce window: only the last text scheduled within this many milliseconds is actually sent
     * to the device.
     */
    private static final long SEND_TRANSLATION_DELAY_MILLIS = 300;

    private TranslationLanguageSelectorView mLanguageSelector;

    private RecyclerView mRvTranslationConversationList;

    private RecordButtonView mRecordLong;

    private TextView mTvConnectionStatus;

    private TranslationConversationAdapter translationConversationAdapter;

    private TranslationEntity translationEntity;

    private View childView;

    private boolean isPlaying;
    //文本转音频流管理器
    private TextToVoiceStreamManager streamManager;

    private boolean isAudioStream;

    /**
     * Holds audio received per task id so a finished row can be replayed without a new
     * text-to-speech request.
     */
    private final TaskAudioCache audioCache = new TaskAudioCache();
    private final TaskVoicePlaybackState playbackState = new TaskVoicePlaybackState();
    /**
     * Maps an adapter position to the task id whose result filled that row; tap replay and
     * onTaskFinished look rows up through it.
     */
    private final Map<Integer, String> itemTaskIds = new HashMap<>();
    private final TranslationBleSendGate translationBleSendGate = new TranslationBleSendGate();

    /**
     * Plays the live and cached task audio; it is created in initData and set to null in
     * onDestroy, so every use checks for null.
     */
    private WebSocketAudioStreamPlayer webSocketAudioPlayer;

    /**
     * Stream key of the audio currently fed to the player, in the form taskId + "#live", or null
     * when nothing is playing.
     */
    private String activeWebSocketAudioStreamKey;

    /**
     * Text waiting for sendTranslationRunnable; it is overwritten by each scheduling call, so only
     * the newest survives the debounce.
     */
    private String pendingTranslationText;

    /**
     * Last text the BLE send accepted, used to skip sending an identical string twice in one
     * request.
     */
    private String lastSentTranslationText;

    private String sourceLanguage;

    private String targetLanguage;

    /**
     * Speak language for tap playback. It starts as the selector's target and is replaced by any
     * non-empty target language reported in merged results.
     */
    private String currentTargetLanguage;
    private final SingleVoiceTranslationSession translationSession =
            new SingleVoiceTranslationSession(this);

    private WebSocketStatusBarHelper webSocketStatusBarHelper;

    /**
     * Connection lifecycle is delegated straight to the translation session; the base activity
     * reaches this helper through getPageWebSocketLifecycleHelper.
     */
    private final WebSocketLifecycleHelper webSocketLifecycleHelper =
            new WebSocketLifecycleHelper(new WebSocketLifecycleHelper.Delegate() {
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
     * When the helper decides a voice task may start, it calls back into startVoiceTranslation,
     * which itself still requires an active connection.
     */
    private final TranslationVoiceTaskHelper translationVoiceTaskHelper =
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

    private final Runnable sendTranslationRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchTranslationTextToDevice();
        }
    };

    /**
     * Set by startVoiceTranslation so the first merged result of a new request appends a row;
     * later results for that request overwrite the last row.
     */
    private boolean isAddItem = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_translation_conversation;
    }

    @Override
    protected void initView() {
        mLanguageSelector = findViewById(R.id.language_selector);
        mRvTranslationConversationList = findViewById(R.id.rv_translation_conversation_list);
        mRecordLong = findViewById(R.id.record_long);
        mTvConnectionStatus = findViewById(R.id.tv_connection_status);
        // The retry action is ignored while the record button is recording, so a reconnect cannot
        // cut off a stream in progress.
        webSocketStatusBarHelper = new WebSocketStatusBarHelper(this, mTvConnectionStatus, () -> {
            if (mRecordLong != null && mRecordLong.isRecording()) {
                return;
            }
            webSocketLifecycleHelper.reconnect();
        });
        webSocketStatusBarHelper.showConnecting();

        translationConversationAdapter = new TranslationConversationAdapter(this);
        translationConversationAdapter.setOnChildClickListener(R.id.iv_player, this);
        mRvTranslationConversationList.setAdapter(translationConversationAdapter);
        mRecordLong.setOnRecordListener(this, this);
        mLanguageSelector.setOnLanguageChangeListener(new TranslationLanguageSelectorView.OnLanguageChangeListener() {
            @Override
            public void onLanguageChanged(TranslationLanguageOption sourceOption, TranslationLanguageOption targetOption, boolean fromExchange) {
                sourceLanguage = sourceOption.getValue();
                targetLanguage = targetOption.getValue();
                currentTargetLanguage = targetLanguage;
                // setLanguagePair reports whether the pair changed; refreshTranslationConnection
                // accepts it but only connects when no client exists and no connection is active.
                boolean languageChanged = translationSession.setLanguagePair(sourceLanguage, targetLanguage);
                refreshTranslationConnection(languageChanged);
            }

            @Override
            public void onExchangeBlockedByAutoDetect() {
                toast(R.string.app_ai_language_auto_exchange_tip);
            }
        });
        // RecyclerView 性能优化
        mRvTranslationConversationList.setHasFixedSize(true);
        // Change animations are turned off because streaming results repeatedly replace the last
        // row through setItem.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mRvTranslationConversationList.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        mRvTranslationConversationList.setItemAnimator(itemAnimator);
        applyNavigationBarInsetPaddingToContent();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void initData() {
        // The TTS manager, the audio player with this activity as its callback, and the PCM
        // listener are all set up before the first connection attempt, so early results and
        // recorded audio have somewhere to go.
        streamManager = VoiceServiceFactory.getInstance().getTTSManager();
        webSocketAudioPlayer = new WebSocketAudioStreamPlayer();
        webSocketAudioPlayer.setCallback(this);
        AudioRecorder.getInstance().setRecordPCMListener(this);
        mLanguageSelector.initVoiceLanguages();
        webSocketLifecycleHelper.connectNow();
    }

    @Override
    public void onChildClick(RecyclerView recyclerView, View childView, int position) {
        // Tap on a row's player icon. It is ignored when the row has no translation, or while TTS
        // is playing or streaming; otherwise the icon is dimmed until onPlaybackFinished restores
        // it.
        translationEntity = translationConversationAdapter.getItem(position);
        if (!TextUtils.isEmpty(translationEntity.getResult())) {
            if (!isPlaying && !isAudioStream) {
                this.childView = childView;
                childView.setAlpha(0.5f);
                // Cached audio takes priority. Any current playback is stopped, the row's task is
                // marked as the live one, and the cache replays into the player under the "#live"
                // key.
                String taskId = itemTaskIds.get(position);
                if (!TextUtils.isEmpty(taskId) && audioCache.hasCache(taskId)) {
                    stopWebSocketAudioPlayback();
                    activeWebSocketAudioStreamKey = taskId + "#live";
                    playbackState.armLivePlayback(taskId);
                    audioCache.playback(taskId, activeWebSocketAudioStreamKey, webSocketAudioPlayer);
                    return;
                }

                // No cache for this row, so live task audio is cleared and the translation text is
                // synthesised again through the TTS stream manager.
                playbackState.clearLivePlayback();
                activeWebSocketAudioStreamKey = null;
                CommonRepository.mTranslationRepository.onTextStreamToVoice(this,
                        resolveSpeakLanguage(translationEntity.getResult()), streamManager,
                        translationEntity.getResult(), this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The debounced BLE send is cancelled first so it cannot run after the activity is torn
        // down. The recorder listener is also removed, because the recorder is a shared singleton.
        removeCallbacks(sendTranslationRunnable);
        AudioRecorder.getInstance().stop();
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

    @Override
    public void onAudioDataReceived(byte[] audioData) {
        // isAudioStream stays true from the first TTS chunk until onStreamComplete, and blocks new
        // tap playback during that time.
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

    @Override
    public void onPlaybackFinished() {
        // Clears the playing flags and live-task marking, then restores the alpha of the last
        // tapped icon.
        isPlaying = false;
        activeWebSocketAudioStreamKey = null;
        playbackState.clearLivePlayback();
        if (childView != null) {
            childView.setAlpha(1f);
        }
    }

    @Override
    public void onError(Exception e) {
    }


    @Override
    public void onPressStart() {
        // Recording needs audio permission and a valid manual language pair; resetting the send
        // state clears the previous request's BLE text before the helper is asked to start.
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
        // When the helper reports there is nothing to finish, the recorder and session are left
        // untouched.
        if (!translationVoiceTaskHelper.finishStreaming()) {
            return;
        }
        AudioRecorder.getInstance().stop();
        translationSession.finishStreaming();
    }

    @Override
    public void onTimeFinish(int time) {
    }

    @Override
    public void onPcmData(byte[] pcmData) {
        // Every recorded PCM chunk is forwarded to the session as it arrives.
        translationSession.sendAudioData(pcmData);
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
        // The task helper is told about connection changes after the status bar is updated.
        translationVoiceTaskHelper.onConnectionStatusChanged(connected);
    }

    @Override
    public void onMergedResult(HOWebSocketProcessResult result, String originLang, String targetLang) {
        // An empty target language from the server leaves the previous speak language in place.
        if (!TextUtils.isEmpty(targetLang)) {
            currentTargetLanguage = targetLang;
        }
        playbackState.onTaskDispatched(result.taskId);
        // Audio is always appended to the cache, but appendLiveTaskAudio only forwards it to the
        // player when this task is marked for live playback.
        if (result.hasAudioData()) {
            audioCache.appendAudio(result.taskId, result.audioData, result.audioSampleRate);
            appendLiveTaskAudio(result.taskId, result.audioData, result.audioSampleRate);
        }

        TranslationEntity entity = new TranslationEntity(
                result.transcriptionText,
                result.translationText
        );

        // New row: its position equals the count before adding. For example, with 3 rows the
        // entity becomes row 3 and itemTaskIds maps 3 to the task id.
        if (isAddItem) {
            int newIndex = translationConversationAdapter.getCount();
            translationConversationAdapter.addItem(entity);
            itemTaskIds.put(newIndex, result.taskId);
            isAddItem = false;
        } else {
            // Streaming update: the last row is replaced, and its task id mapping is refreshed
            // only when there is a row and the id is non-empty.
            int index = translationConversationAdapter.getCount() - 1;
            translationConversationAdapter.setItem(index, entity);
            if (index >= 0 && !TextUtils.isEmpty(result.taskId)) {
                itemTaskIds.put(index, result.taskId);
            }
        }

        // The gate returns text only for end or stopped results, so partial translations update
        // the list but are never sent to the device.
        String translationTextToSend = translationBleSendGate.resolveTranslationTextToSend(result);
        if (!TextUtils.isEmpty(translationTextToSend)) {
            scheduleSendTranslationToDevice(translationTextToSend);
        }
    }

    @Override
    public void onLanguageOutOfRange(String transcriptionText) {
        toast(R.string.app_ai_translation_out_of_range);
    }

    @Override
    public void onTaskFinished() {
        // The finished task is assumed to be the one on the last row. Its cached stream is closed,
        // and the live player stream is closed only if that task is being played live.
        int currentIndex = translationConversationAdapter.getCount() - 1;
        String currentTaskId = currentIndex >= 0 ? itemTaskIds.get(currentIndex) : null;
        if (!TextUtils.isEmpty(currentTaskId)) {
            audioCache.completeStream(currentTaskId);
            if (playbackState.isLivePlaybackTask(currentTaskId) && !TextUtils.isEmpty(activeWebSocketAudioStreamKey)
                    && webSocketAudioPlayer != null) {
                webSocketAudioPlayer.completeStream(activeWebSocketAudioStreamKey);
            }
            playbackState.onTaskFinished(currentTaskId);
        }
        translationVoiceTaskHelper.onTaskFinished();
    }

    @Override
    public void onError(String errorMessage) {
        // Errors stop playback and reset the task helper before the status bar and toast show the
        // message.
        stopWebSocketAudioPlayback();
        translationVoiceTaskHelper.reset();
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showError(errorMessage);
        }
        // 显示错误信息
        if (!TextUtils.isEmpty(errorMessage)) {
            toast(errorMessage);
        }
    }

    private void scheduleSendTranslationToDevice(String translationText) {
        // Text is trimmed before comparison. For example, " Hola " and "Hola" count as the same
        // text, so after "Hola" has been sent, " Hola " is skipped.
        String normalizedText = translationText == null ? "" : translationText.trim();
        if (TextUtils.isEmpty(normalizedText)) {
            return;
        }
        if (TextUtils.equals(normalizedText, lastSentTranslationText)) {
            return;
        }

        pendingTranslationText = normalizedText;
        // Any earlier scheduled send is cancelled and a new one is posted, so rapid results within
        // 300 ms produce a single send.
        removeCallbacks(sendTranslationRunnable);
        postDelayed(sendTranslationRunnable, SEND_TRANSLATION_DELAY_MILLIS);
    }

    private void dispatchTranslationTextToDevice() {
        if (TextUtils.isEmpty(pendingTranslationText)) {
            return;
        }
        // lastSentTranslationText is updated only when sendTranslationText returns true, so after
        // a failed send the same text can be scheduled again.
        if (BLEKit.getInstance().sendTranslationText(pendingTranslationText)) {
            lastSentTranslationText = pendingTranslationText;
        }
    }

    /**
     * Clears both texts, the gate's memory and any pending send, so a new request can send text
     * identical to the previous request's.
     */
    private void resetTranslationSendState() {
        pendingTranslationText = null;
        lastSentTranslationText = null;
        translationBleSendGate.reset();
        removeCallbacks(sendTranslationRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels the pending send, stops recording and playback, and resets
        // the task helper.
        removeCallbacks(sendTranslationRunnable);
        AudioRecorder.getInstance().stop();
        stopWebSocketAudioPlayback();
        translationVoiceTaskHelper.reset();
        super.onStop();
    }

    private void startVoiceTranslation() {
        // Without an active connection nothing starts, so no row is prepared and the recorder
        // stays off.
        if (!translationSession.hasActiveConnection()) {
            return;
        }

        stopWebSocketAudioPlayback();
        // Playback state is reset before the session starts streaming, so audio from the new
        // request is not mixed with a previous live task.
        playbackState.resetForNextRequest();
        // 添加新的对话条目
        isAddItem = true;

        mRecordLong.setTvRecord(R.string.app_ai_home_translation_speaking);
        VibrateUtil.vSimple(this, 50);
        translationSession.startStreaming();
        AudioRecorder.getInstance().start();
    }

    private String resolveSpeakLanguage(String translationText) {
        // The argument is not consulted; the language comes from currentTargetLanguage.
        return currentTargetLanguage;
    }

    private boolean ensureValidLanguagePair() {
        // Shows a toast and returns false for an invalid pair; a valid pair is pushed to the
        // session again before recording starts.
        if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguage, targetLanguage)) {
            toast(R.string.app_ai_language);
            return false;
        }
        translationSession.setLanguagePair(sourceLanguage, targetLanguage);
        return true;
    }

    private void refreshTranslationConnection(boolean languageChanged) {
        // For an invalid pair the status bar shows disconnected without a retry option, and no
        // connection is attempted.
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

    @Override
    protected WebSocketLifecycleHelper getPageWebSocketLifecycleHelper() {
        return webSocketLifecycleHelper;
    }

    @Override
    protected WebSocketStatusBarHelper getPageWebSocketStatusBarHelper() {
        return webSocketStatusBarHelper;
    }

    /**
     * Clears the live stream key and the live-task marking before stopping the player, so late
     * chunks are not forwarded to it.
     */
    private void stopWebSocketAudioPlayback() {
        activeWebSocketAudioStreamKey = null;
        playbackState.clearLivePlayback();
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.stop();
        }
    }

    private void appendLiveTaskAudio(String taskId, byte[] audioData, int sampleRate) {
        // Chunks are dropped when there is no player, no task id or no audio.
        if (webSocketAudioPlayer == null || TextUtils.isEmpty(taskId) || audioData == null || audioData.length == 0) {
            return;
        }
        if (!playbackState.isLivePlaybackTask(taskId)) {
            return;
        }
        String streamKey = taskId + "#live";
        // Switching to a different task's stream stops the old one first and marks the new task
        // live, so only one live stream plays at a time.
        if (!TextUtils.equals(activeWebSocketAudioStreamKey, streamKey)) {
            stopWebSocketAudioPlayback();
            activeWebSocketAudioStreamKey = streamKey;
            playbackState.armLivePlayback(taskId);
        }
        webSocketAudioPlayer.appendAudio(streamKey, audioData, sampleRate);
    }
}
