/*
 * Wraps one translation websocket client and at most one audio task at a time, and reports
 * results, connection changes, task completion and errors to a Callback shared with the bilingual
 * session type. Callers set the language pair, then call connectIfNeeded; once the socket reports
 * it is connected through InternalVoiceCallback, startStreaming opens a task, sendAudioData sends
 * chunks under that task id and finishStreaming asks for the task to end. The connected, streaming
 * and currentTaskId fields are changed both by these methods and by the websocket callback, and
 * callback events for any other task id are dropped.
 */
package com.pelratec.earphone.utils;

import android.text.TextUtils;

import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;

/**
 * 封装单路翻译连接和任务管理。
 */
public final class SingleVoiceTranslationSession {

    private final BilingualVoiceTranslationSession.Callback callback;
    private VoiceWebSocketClient translationClient;
    private String sourceLanguage = "";
    private String targetLanguage = "";
    private String currentTaskId = "";
    /**
     * Becomes true only through onWebsocketStatus; creating the client does not set it, and
     * disconnect clears it.
     */
    private boolean connected;
    private boolean streaming;

    public SingleVoiceTranslationSession(BilingualVoiceTranslationSession.Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback 不能为空");
        }
        this.callback = callback;
    }

    public boolean hasActiveConnection() {
        return connected;
    }

    /**
     * True as soon as a client object exists, even while its connection is still pending.
     */
    public boolean hasCreatedClient() {
        return translationClient != null || connected;
    }

    public boolean setLanguagePair(String sourceLanguage, String targetLanguage) {
        // A null argument counts as a change even when the stored value is already "", because
        // TextUtils.equals treats null and "" as different.
        boolean changed = !TextUtils.equals(this.sourceLanguage, sourceLanguage)
                || !TextUtils.equals(this.targetLanguage, targetLanguage);
        this.sourceLanguage = sourceLanguage == null ? "" : sourceLanguage;
        this.targetLanguage = targetLanguage == null ? "" : targetLanguage;
        // A task started under the old pair would carry the old target language, so its state is
        // dropped.
        if (changed) {
            resetTaskState();
        }
        return changed;
    }

    /**
     * Returns false for an empty, "auto" or same-base pair. On the call that creates the client it
     * returns whether a client was built, not whether it is connected; later calls return the
     * connected flag.
     */
    public boolean connectIfNeeded() {
        if (!TranslationLanguageHelper.isValidManualLanguagePair(sourceLanguage, targetLanguage)) {
            return false;
        }
        if (translationClient == null) {
            translationClient = VoiceServiceFactory.getInstance()
                    .createAndConnectTranslationVoiceMultiTask(new InternalVoiceCallback());
            return translationClient != null;
        }
        return connected;
    }

    /**
     * Dropping the client first is what makes connectIfNeeded build a new one.
     */
    public void reconnect() {
        disconnect();
        connectIfNeeded();
    }

    public void disconnect() {
        if (translationClient != null) {
            translationClient.disconnect();
            translationClient = null;
        }
        connected = false;
        resetTaskState();
    }

    /**
     * Only the target language is sent; the source is left as "auto" for the server to detect, and
     * sourceLanguage is only passed on with results. An empty task id means the task did not
     * start, so state is cleared and onError is raised.
     */
    public void startStreaming() {
        if (!hasActiveConnection() || translationClient == null) {
            return;
        }
        resetTaskState();
        streaming = true;
        currentTaskId = translationClient.startAudioTask(
                new VoiceWebSocketClient.SessionConfig()
                        .setModel("translation")
                        .setFromLang("auto")
                        .setToLang(targetLanguage)
                        .setOutputAudioEnabled(true)
        );
        if (TextUtils.isEmpty(currentTaskId)) {
            resetTaskState();
            callback.onError("翻译任务启动失败");
        }
    }

    public void sendAudioData(byte[] audioData) {
        // Chunks sent before a task starts, after finishStreaming, or of zero length are dropped
        // without error.
        if (!streaming || audioData == null || audioData.length == 0) {
            return;
        }
        if (translationClient == null || TextUtils.isEmpty(currentTaskId)) {
            return;
        }
        translationClient.sendAudioData(currentTaskId, audioData);
    }

    public void finishStreaming() {
        if (!streaming || translationClient == null) {
            return;
        }
        // Clearing streaming first drops any later chunks, while currentTaskId is kept so the
        // task's remaining results and its finish event still match in the callback.
        streaming = false;
        if (!TextUtils.isEmpty(currentTaskId)) {
            translationClient.finishTask(currentTaskId);
        }
    }

    public void reset() {
        resetTaskState();
    }

    private void resetTaskState() {
        streaming = false;
        currentTaskId = "";
    }

    private final class InternalVoiceCallback implements VoiceWebCallback {

        @Override
        public void onUpdate(HOWebSocketProcessResult processResult) {
            if (processResult == null) {
                return;
            }
            // Drops results from earlier or other tasks.
            if (!TextUtils.equals(processResult.taskId, currentTaskId)) {
                return;
            }
            callback.onMergedResult(processResult, sourceLanguage, targetLanguage);
        }

        @Override
        public void onWebsocketStatus(boolean isConnected) {
            connected = isConnected;
            // A lost connection ends streaming but keeps currentTaskId.
            if (!isConnected) {
                streaming = false;
            }
            callback.onConnectionStateChanged(isConnected);
        }

        @Override
        public void onWebsocketTaskFinish(String taskId) {
            // After this clears currentTaskId, further results for the finished task no longer
            // match and are dropped.
            if (!TextUtils.equals(taskId, currentTaskId)) {
                return;
            }
            streaming = false;
            currentTaskId = "";
            callback.onTaskFinished();
        }

        @Override
        public void onWebsocketTaskFinish() {
            // 只处理带 taskId 的回调
        }

        @Override
        public void onWebsocketError(String errorMsg) {
            callback.onError(errorMsg);
        }
    }
}
