/*
 * Lets the user type text, sends it over a translation session opened with an "auto" source and
 * the selected target, shows the streamed result and replays its audio. A language change or
 * onStart calls refreshDefaultTranslationConnection, which opens or reuses the session through
 * ensureTranslationSession. The translate button stores the text as pending, and
 * dispatchPendingTranslation sends it once the session reports connected. The task id it gets back
 * filters onUpdate results, and their audio goes both into a per-task cache and, if that task is
 * armed as live, to the websocket player. The speak button replays cached task audio, or else
 * falls back to text-to-speech; both paths share the isPlaying and isAudioStream flags.
 */
package com.pelratec.earphone.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.http.tts.TextToVoiceStreamManager;
import com.pelratec.earphone.http.websocket.TaskAudioCache;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.WebSocketAudioStreamPlayer;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.model.entity.TranslationLanguageOption;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.repository.TranslationRepository;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.utils.TranslationLanguageHelper;
import com.pelratec.earphone.views.TranslationButtonView;
import com.pelratec.earphone.views.TranslationLanguageSelectorView;
import com.pelratec.earphone.views.TyperTextView;

/**
 * Implements both the text-to-speech playback callback and the websocket callback, so the fields
 * below are written from click handlers as well as from both callback paths.
 */
public class TranslationTextActivity extends AppActivity implements PlaybackCallback, VoiceWebCallback {

    private TranslationLanguageSelectorView mLanguageSelector;
    private EditText mEtContent;
    private TextView mTvClear;
    private TextView mTvNumber;
    private TranslationButtonView mBtnTranslation;
    private TyperTextView mTvContent;
    private ImageView mIvSpeak, mIvCopy;
    private TextView mTvConnectionStatus;

    private TextToVoiceStreamManager streamManager;
    private WebSocketAudioStreamPlayer webSocketAudioPlayer;
    private WebSocketStatusBarHelper webSocketStatusBarHelper;
    private ClipboardManager clipboardManager;
    /**
     * Every session this class opens uses this source code; the selector's source choice is used
     * only in the pair validity checks.
     */
    private static final String AUTO_SOURCE_LANGUAGE = "auto";

    /**
     * Records which task was dispatched and which one is armed for live audio; reset on every new
     * request, language change and websocket error.
     */
    private final TaskVoicePlaybackState playbackState = new TaskVoicePlaybackState();
    /**
     * Holds received audio per task id, so the speak button can replay a translation without new
     * synthesis; cleared only on a new translate request and on destroy.
     */
    private final TaskAudioCache audioCache = new TaskAudioCache();

    /**
     * Gives the shared lifecycle helper a way to query, open and close this page's session.
     */
    private final WebSocketLifecycleHelper webSocketLifecycleHelper = new WebSocketLifecycleHelper(
            new WebSocketLifecycleHelper.Delegate() {

                @Override
                public boolean hasActiveConnection() {
                    return translationSession != null && translationSession.isConnected();
                }

                @Override
                public boolean connectIfNeeded() {
                    // Reconnects only when a target is set and the pair passes validation; the
                    // result is whether a session object exists, not whether it is connected yet.
                    if (!TextUtils.isEmpty(selectedTargetLanguage)
                            && TranslationLanguageHelper.isValidManualLanguagePair(selectedSourceLanguage, selectedTargetLanguage)) {
                        ensureTranslationSession(AUTO_SOURCE_LANGUAGE, selectedTargetLanguage);
                    }
                    return translationSession != null;
                }

                @Override
                public void disconnect() {
                    disconnectTranslationSession();
                }
            }
    );

    @Override
    protected int getLayoutId() {
        return R.layout.activity_translation_text;
    }

    @Override
    protected void initView() {
        mLanguageSelector = findViewById(R.id.language_selector);
        mEtContent = findViewById(R.id.et_content);
        mTvClear = findViewById(R.id.tv_clear);
        mTvNumber = findViewById(R.id.tv_number);
        mBtnTranslation = findViewById(R.id.btn_translation);
        mTvContent = findViewById(R.id.tv_content);
        mIvSpeak = findViewById(R.id.iv_speak);
        mIvCopy = findViewById(R.id.iv_copy);
        mTvConnectionStatus = findViewById(R.id.tv_connection_status);
        // A status-bar retry asks for a reconnect only while the translate button is not loading,
        // so a running task is not disturbed.
        webSocketStatusBarHelper = new WebSocketStatusBarHelper(this, mTvConnectionStatus, () -> {
            if (mBtnTranslation == null || !mBtnTranslation.isLoading()) {
                webSocketLifecycleHelper.reconnect();
            }
        });
        // Shows connecting until onWebsocketStatus or a disconnect reports otherwise.
        webSocketStatusBarHelper.showConnecting();

        setOnClickListener(mTvClear, mBtnTranslation, mIvSpeak, mIvCopy);

        mLanguageSelector.setOnLanguageChangeListener(new TranslationLanguageSelectorView.OnLanguageChangeListener() {
            @Override
            public void onLanguageChanged(TranslationLanguageOption sourceLanguage, TranslationLanguageOption targetLanguage, boolean isExchange) {
                // Both pairs are updated together: the code pair gates the translate button and
                // the selected pair drives the connection. Speak language, task id, pending text
                // and playback state are cleared before reconnecting to the new target.
                sourceLanguageCode = sourceLanguage.getValue();
                targetLanguageCode = targetLanguage.getValue();
                selectedSourceLanguage = sourceLanguageCode;
                selectedTargetLanguage = targetLanguageCode;
                currentSpeakLanguage = null;
                currentTaskId = null;
                pendingTranslationText = null;
                playbackState.resetForNextRequest();
                refreshDefaultTranslationConnection();
            }

            @Override
            public void onExchangeBlockedByAutoDetect() {
                toast(R.string.app_ai_language_auto_exchange_tip);
            }
        });

        mEtContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the parent from intercepting touches while the finger is on the edit text
                // so its own content can scroll; ACTION_UP gives control back, and returning false
                // leaves normal EditText handling intact.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Displays the character count against 1000, e.g. "hello" shows "5/1000"; this is
                // display only and enforces no limit.
                mTvNumber.setText(mEtContent.getText().toString().length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        applyNavigationBarInsetPaddingToContent();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The view is compared by identity, so at most one of these branches matches even though
        // this one does not return.
        if (view == mTvClear) {
            mEtContent.setText("");
            mTvContent.setText("");
        }

        if (view == mBtnTranslation) {
            if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguageCode, targetLanguageCode)) {
                toast(R.string.app_ai_language);
                return;
            }
            String trim = mEtContent.getText().toString().trim();
            if (TextUtils.isEmpty(trim)) {
                toast(R.string.app_ai_translation_empty);
                return;
            }
            // Clears the old result, task id, playback state, cached audio and running audio
            // before queuing the new text, so nothing from an earlier task is replayed.
            mTvContent.stop();
            mTvContent.setText("");
            currentTranslationText = "";
            currentTaskId = null;
            playbackState.resetForNextRequest();
            audioCache.clearAll();
            stopWebSocketAudioPlayback();
            // Reuses the session when the target is unchanged; otherwise the old one is
            // disconnected and a new one is created.
            ensureTranslationSession(AUTO_SOURCE_LANGUAGE, targetLanguageCode);
            currentSpeakLanguage = targetLanguageCode;
            pendingTranslationText = trim;
            mBtnTranslation.startLoading();
            // Sends at once if connected; if not, the pending text goes out later from
            // onWebsocketStatus(true) or onStart.
            dispatchPendingTranslation();
        }

        if (view == mIvSpeak) {
            String trim = mTvContent.getText().toString().trim();
            if (TextUtils.isEmpty(trim)) {
                toast(R.string.app_ai_speak_empty);
                return;
            }
            // Ignores taps while text-to-speech is still streaming or playing.
            if (isAudioStream || isPlaying){
                return;
            }
            // The dimmed icon is restored by onPlaybackFinished, onError or task completion.
            mIvSpeak.setAlpha(0.5f);
            playCurrentTranslationAudioOrFallback(trim);
        }

        if (view == mIvCopy) {
            CharSequence charSequence = mTvContent.getText().toString();
            if (TextUtils.isEmpty(charSequence)) {
                toast(R.string.app_ai_copy_empty);
                return;
            }
            // Create plain-text clip data from the content text
            ClipData clip = ClipData.newPlainText("label", charSequence);

            // Set the clip to the clipboard
            clipboardManager.setPrimaryClip(clip);
            toast(getString(R.string.app_ai_home_copy));
        }
    }

    @Override
    protected void initData() {
        // The player gets this activity as its callback, so its events set the same playback flags
        // as text-to-speech.
        streamManager =
                VoiceServiceFactory.getInstance().getTTSManager();
        webSocketAudioPlayer = new WebSocketAudioStreamPlayer();
        webSocketAudioPlayer.setCallback(this);
        mLanguageSelector.initTextLanguages();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    private TranslationRepository.TranslationSession translationSession;

    private String selectedSourceLanguage;
    private String selectedTargetLanguage;

    private String pendingTranslationText;
    private String currentSpeakLanguage;
    private String currentTaskId;
    private String sourceLanguageCode;
    private String targetLanguageCode;
    private String currentTranslationText;
    private boolean isAudioStream;
    private boolean isPlaying;
    /**
     * The pair the current session was created with, compared by ensureTranslationSession to
     * decide on reuse.
     */
    private String sessionFromLanguage;
    private String sessionToLanguage;
    /**
     * Stream key "<taskId>#live" currently fed to the websocket player, or null when none is
     * active.
     */
    private String activeWebSocketAudioStreamKey;

    @Override
    protected void onStart() {
        super.onStart();
        // Restores the connection first, so text queued while stopped can be sent if the session
        // is already connected.
        refreshDefaultTranslationConnection();
        dispatchPendingTranslation();
    }

    @Override
    protected void onStop() {
        mBtnTranslation.stopLoading();
        // Clearing the task id lets onUpdate accept results from any task after the page returns;
        // pending text is kept for the next onStart.
        currentTaskId = null;
        stopWebSocketAudioPlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (translationSession != null) {
            translationSession = null;
        }
        mTvContent.setText("");
        mTvContent.complete();
        audioCache.clearAll();
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.release();
            webSocketAudioPlayer = null;
        }
        if (streamManager != null) {
            streamManager.stop();
        }
        super.onDestroy();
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
     * Returns early when a session exists for the same pair. For example, with an auto→en session,
     * asking for auto→fr disconnects it and creates a new one, while asking for auto→en again
     * changes nothing. A new session may not be connected yet.
     */
    private void ensureTranslationSession(String fromLanguage, String toLanguage) {
        if (translationSession != null
                && TextUtils.equals(sessionFromLanguage, fromLanguage)
                && TextUtils.equals(sessionToLanguage, toLanguage)) {
            return;
        }
        if (translationSession != null) {
            translationSession.disconnect();
        }
        sessionFromLanguage = fromLanguage;
        sessionToLanguage = toLanguage;
        translationSession = CommonRepository.mTranslationRepository.createTranslationSession(
                fromLanguage,
                toLanguage,
                this
        );
    }

    /**
     * Clearing the recorded pair makes the next ensureTranslationSession call always build a fresh
     * session.
     */
    private void disconnectTranslationSession() {
        if (translationSession != null) {
            translationSession.disconnect();
            translationSession = null;
        }
        sessionFromLanguage = null;
        sessionToLanguage = null;
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showDisconnected(false);
        }
    }

    /**
     * With an invalid pair it shows disconnected without retry and keeps any existing session.
     * With a valid pair it sets the speak language to the target and asks the lifecycle helper to
     * connect when the session is missing or not connected.
     */
    private void refreshDefaultTranslationConnection() {
        mBtnTranslation.stopLoading();
        if (!TranslationLanguageHelper.isValidManualLanguagePair(selectedSourceLanguage, selectedTargetLanguage)) {
            if (webSocketStatusBarHelper != null) {
                webSocketStatusBarHelper.showDisconnectedWithoutRetry();
            }
            return;
        }
        currentSpeakLanguage = selectedTargetLanguage;
        ensureTranslationSession(AUTO_SOURCE_LANGUAGE, selectedTargetLanguage);
        if (translationSession == null || !translationSession.isConnected()) {
            webSocketLifecycleHelper.connectNow();
        }
    }

    /**
     * Sends only when connected and text is pending. The returned task id becomes the onUpdate
     * filter and is recorded in the playback state, and clearing the pending text ensures it is
     * sent only once.
     */
    private void dispatchPendingTranslation() {
        if (translationSession == null || !translationSession.isConnected() || TextUtils.isEmpty(pendingTranslationText)) {
            return;
        }
        currentTranslationText = "";
        currentTaskId = translationSession.sendText(pendingTranslationText);
        playbackState.onTaskDispatched(currentTaskId);
        pendingTranslationText = null;
    }

    /**
     * When the resolved task has cached audio, it is replayed through the websocket player under
     * "<id>#live" and armed as live; appendLiveTaskAudio checks that armed state before feeding
     * later chunks. Otherwise the repository speaks the text in currentSpeakLanguage.
     */
    private void playCurrentTranslationAudioOrFallback(String text) {
        String playbackId = playbackState.resolvePlaybackTaskId();
        if (!TextUtils.isEmpty(playbackId)
                && audioCache.hasCache(playbackId)
                && webSocketAudioPlayer != null) {
            stopWebSocketAudioPlayback();
            activeWebSocketAudioStreamKey = playbackId + "#live";
            playbackState.armLivePlayback(playbackId);
            audioCache.playback(playbackId, activeWebSocketAudioStreamKey, webSocketAudioPlayer);
            return;
        }
        playbackState.clearLivePlayback();
        activeWebSocketAudioStreamKey = null;
        CommonRepository.mTranslationRepository.onTextStreamToVoice(
                this,
                currentSpeakLanguage,
                streamManager,
                text,
                this
        );
    }

    private void stopWebSocketAudioPlayback() {
        activeWebSocketAudioStreamKey = null;
        // Key and live state are cleared together, so no incoming chunk is routed to the stopped
        // player.
        playbackState.clearLivePlayback();
        if (webSocketAudioPlayer != null) {
            webSocketAudioPlayer.stop();
        }
    }

    /**
     * Drops missing or empty audio and tasks that are not armed as live.
     */
    private void appendLiveTaskAudio(String taskId, byte[] audioData, int sampleRate) {
        if (webSocketAudioPlayer == null
                || TextUtils.isEmpty(taskId)
                || audioData == null
                || audioData.length == 0
                || !playbackState.isLivePlaybackTask(taskId)) {
            return;
        }
        String streamKey = taskId + "#live";
        // A different task takes over the player, e.g. audio for "t1" while "t0#live" is active
        // stops t0 and switches the key to "t1#live".
        if (!TextUtils.equals(activeWebSocketAudioStreamKey, streamKey)) {
            stopWebSocketAudioPlayback();
            activeWebSocketAudioStreamKey = streamKey;
            playbackState.armLivePlayback(taskId);
        }
        webSocketAudioPlayer.appendAudio(streamKey, audioData, sampleRate);
    }


    @Override
    public void onAudioDataReceived(byte[] data) {
        // True from the first speech chunk until onStreamComplete or onError; while it is true,
        // the speak button does nothing.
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
        isPlaying = false;
        // Restores the speak icon and clears the live state.
        playbackState.clearLivePlayback();
        mIvSpeak.setAlpha(1f);

    }

    @Override
    public void onError(Exception e) {
        isAudioStream = false;
        isPlaying = false;
        mIvSpeak.setAlpha(1f);

    }

    @Override
    public void onDataResult(int what, String message, Object data) {
        super.onDataResult(what, message, data);
    }

    @Override
    public void onWebsocketStatus(boolean status) {
        if (webSocketStatusBarHelper != null) {
            if (status) {
                webSocketStatusBarHelper.showConnected();
            } else {
                webSocketStatusBarHelper.showDisconnected();
            }
        }
        // A successful connection flushes any text queued before connecting.
        if (status) {
            dispatchPendingTranslation();
        }
    }

    @Override
    public void onUpdate(HOWebSocketProcessResult result) {
        // While a task id is recorded, results for other tasks are ignored; with no id recorded,
        // any task's results are accepted.
        if (!TextUtils.isEmpty(currentTaskId) && !TextUtils.equals(currentTaskId, result.taskId)) {
            return;
        }
        if (result.hasAudioData() && !TextUtils.isEmpty(result.taskId)) {
            // Audio always goes to the cache, and reaches the player only when appendLiveTaskAudio
            // finds that task armed.
            audioCache.appendAudio(result.taskId, result.audioData, result.audioSampleRate);
            appendLiveTaskAudio(result.taskId, result.audioData, result.audioSampleRate);
        }
        // Replaces the whole text with the result's text, treating null as empty.
        currentTranslationText = result.translationText == null ? "" : result.translationText;
        mTvContent.setText(currentTranslationText);

    }

    @Override
    public void onWebsocketTaskFinish() {
        mBtnTranslation.stopLoading();
        currentTaskId = null;
        CharSequence beforeRunningText = mTvContent.getText();
        String beforeRunningString = beforeRunningText == null ? "" : beforeRunningText.toString();
        // If the view already shows the final text, it finishes the typer, resets the speak state
        // and sends the text to the device over BLE. Otherwise the text is animated in, and the
        // icon is reset once running is reported.
        if (TextUtils.equals(beforeRunningString, currentTranslationText)) {
            mTvContent.complete();
            isPlaying = false;
            mIvSpeak.setAlpha(1f);
            BLEKit.getInstance().sendTranslationText(currentTranslationText);
            return;
        }
        mTvContent.setTextWithAnimation(currentTranslationText, new TyperTextView.OnTextRunningListener() {
            @Override
            public void isTextRunning(boolean isRunning) {
                if (isRunning) {
                    if (TranslationTextActivity.this.isPlaying) {
                        TranslationTextActivity.this.isPlaying = false;
                    }
                    mIvSpeak.setAlpha(1f);
                }
            }
        });
    }

    @Override
    public void onWebsocketTaskFinish(String taskId) {
        // An empty id skips the cache and the player but still updates the playback state and runs
        // the shared finish steps.
        if (!TextUtils.isEmpty(taskId)) {
            audioCache.completeStream(taskId);
            if (playbackState.isLivePlaybackTask(taskId) && webSocketAudioPlayer != null) {
                webSocketAudioPlayer.completeStream(taskId + "#live");
            }
        }
        playbackState.onTaskFinished(taskId);
        onWebsocketTaskFinish();
    }

    @Override
    public void onWebsocketError(String description) {
        // Drops queued text, task id, result text and playback state, then stops loading and shows
        // the message in the status bar and as a toast; cached audio is kept.
        pendingTranslationText = null;
        currentTaskId = null;
        currentTranslationText = "";
        playbackState.resetForNextRequest();
        mBtnTranslation.stopLoading();
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showError(description);
        }
        toast(description);
    }
}
