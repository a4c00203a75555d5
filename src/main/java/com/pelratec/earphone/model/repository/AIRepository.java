/*
 * Opens AI conversations with the backend over a multi-modal websocket and requests text-to-image
 * results over HTTP. Every streaming entry point funnels into connect, which checks the model and
 * builds the query string. That string carries the model, the MAC stored under bind_mac (release
 * builds only) and the stored token. connect then configures the client and connects it. Websocket
 * events reach the caller through a listener built by MultiModalWebSocketDispatcher with the
 * main-thread handler. AISession then drives a connected client for text, voice, stop and
 * disconnect calls.
 */
package com.pelratec.earphone.model.repository;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.data.MultiModalMessageProcessor;
import com.pelratec.earphone.model.Constant;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.request.ContentRequest;
import com.pelratec.earphone.model.response.AIResponse;
import com.pelratec.earphone.other.AppConfig;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.ApiUrlBuilder;
import com.pelratec.earphone.utils.SPUtil;

import java.util.HashMap;
import java.util.Map;

public class AIRepository extends CommonRepository {

    public static final String MODEL_QWEN_PLUS = "qwen-plus";
    public static final String MODEL_DEEPSEEK = "deepseek-v3.1";
    public static final String MODEL_QWEN_IMAGE = "qwen-image";
    /**
     * Handler on the main looper. The early model error in connect is posted through it, so that
     * error reaches the callback on the main thread. It is also handed to the dispatcher's
     * listener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onAITextToImage(String text, OnDataResultListener listener) {
        ContentRequest req;
        // Release builds tag the request with the MAC stored under bind_mac. Debug builds send the
        // text alone.
        if (!AppConfig.isDebug()) {
            req = new ContentRequest(text, SPUtil.getInstance(AppApplication.getInstance()).getString("bind_mac"));
        } else {
            req = new ContentRequest(text);
        }
        BaseObserver<AIResponse> observer = new BaseObserver<AIResponse>() {
            @Override
            public void onSuccess(AIResponse aiResponse) {
                // A success with null data is reported to the listener as an error with the
                // server message.
                if (listener == null) {
                    return;
                }
                if (aiResponse.getData() == null) {
                    listener.onError(aiResponse.getErrMsg());
                    return;
                }
                // Only the image URL from the data object is handed on, together with the server's
                // code and message.
                listener.onDataResult(aiResponse.getErrNo(), aiResponse.getErrMsg(), aiResponse.getData().getUrl());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("onTextToImage Error: " + e.toString());
                if (listener == null) {
                    return;
                }
                listener.onError(e.toString());
            }
        };
        apiService.onAITextToImage(req).compose(NetworkApi.applySchedulers(observer));
    }

    /**
     * Connects a fresh client for the given model and wraps it in a session. The session is
     * returned even when connect rejects a null or empty model. In that case the client was
     * neither configured nor connected, and only the callback hears of it.
     */
    public AISession createConversationSession(String model, VoiceWebCallback voiceWebCallback) {
        VoiceWebSocketClient webSocketClient = new VoiceWebSocketClient();
        connect(webSocketClient, new AIStreamRequest(model), voiceWebCallback);
        return new AISession(webSocketClient, model);
    }

    /**
     * onAIChat, onDeepSeek and onAIImage reuse a caller-owned client and differ only in the fixed
     * model name passed to connect.
     */
    public void onAIChat(VoiceWebSocketClient voiceWebSocketClient, VoiceWebCallback voiceWebCallback) {
        connect(voiceWebSocketClient, new AIStreamRequest(MODEL_QWEN_PLUS), voiceWebCallback);
    }

    public void onDeepSeek(VoiceWebSocketClient voiceWebSocketClient, VoiceWebCallback voiceWebCallback) {
        connect(voiceWebSocketClient, new AIStreamRequest(MODEL_DEEPSEEK), voiceWebCallback);
    }

    public void onAIImage(VoiceWebSocketClient voiceWebSocketClient, VoiceWebCallback voiceWebCallback) {
        connect(voiceWebSocketClient, new AIStreamRequest(MODEL_QWEN_IMAGE), voiceWebCallback);

    }

    private void connect(VoiceWebSocketClient voiceWebSocketClient, AIStreamRequest req, VoiceWebCallback voiceWebCallback) {
        // A null request or empty model stops here, before any URL is built, and the client is
        // left untouched. The error is posted only when a callback exists.
        if (req == null || TextUtils.isEmpty(req.model)) {
            if (voiceWebCallback != null) {
                mainHandler.post(() -> voiceWebCallback.onWebsocketError("AI model 不能为空"));
            }
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("model", req.model);
        // deviceId is left out in debug builds, as in the text-to-image request. The token is sent
        // in both build types.
        if (!AppConfig.isDebug()) {
            paramsMap.put("deviceId", SPUtil.getInstance(AppApplication.getInstance()).getString("bind_mac"));
        }
        paramsMap.put("token", SPUtil.getInstance(AppApplication.getInstance()).getString("token"));

        String url = ApiUrlBuilder.buildUrlWithParams(Constant.MULTI_MODAL, paramsMap);
        // The model config and the URL with its listener are set before connect, so the connection
        // starts with them. The listener handles frames in AI output mode and reports through the
        // callback under the given label.
        voiceWebSocketClient.setSessionConfig(new VoiceWebSocketClient.SessionConfig().setModel(req.model));
        voiceWebSocketClient.setWebSocketUrl(url, MultiModalWebSocketDispatcher.createListener(
                voiceWebSocketClient,
                MultiModalMessageProcessor.OutputMode.AI,
                mainHandler,
                voiceWebCallback,
                "AI websocket"
        ));
        voiceWebSocketClient.connect();
    }

    public static class AIStreamRequest {
        private final String model;

        public AIStreamRequest(String model) {
            this.model = model;
        }
    }

    /**
     * Handle over a client that remembers its model. Every method delegates straight to the
     * client.
     */
    public static class AISession {
        private final VoiceWebSocketClient webSocketClient;
        private final String model;

        public AISession(VoiceWebSocketClient webSocketClient, String model) {
            // A null client fails here with IllegalArgumentException rather than at the first
            // send.
            this.webSocketClient = voiceWebSocketClientOrThrow(webSocketClient);
            this.model = model;
        }

        public String sendText(String text) {
            return webSocketClient.sendTextData(text);
        }

        /**
         * Each voice task builds a new config with the session model and audio output switched on.
         * It is separate from the config set in connect.
         */
        public String startVoiceTask() {
            return webSocketClient.startAudioTask(new VoiceWebSocketClient.SessionConfig()
                    .setModel(model)
                    .setOutputAudioEnabled(true));
        }

        public void appendAudio(byte[] pcm16MonoData) {
            webSocketClient.sendAudioData(pcm16MonoData);
        }

        public void finishTask() {
            webSocketClient.sendEndOfStream();
        }

        public void stopTask() {
            webSocketClient.stopCurrentTask();
        }

        public void disconnect() {
            webSocketClient.disconnect();
        }

        public boolean isConnected() {
            return webSocketClient.isConnected();
        }

        public String getModel() {
            return model;
        }

        private static VoiceWebSocketClient voiceWebSocketClientOrThrow(VoiceWebSocketClient webSocketClient) {
            if (webSocketClient == null) {
                throw new IllegalArgumentException("VoiceWebSocketClient 不能为空");
            }
            return webSocketClient;
        }
    }
}
