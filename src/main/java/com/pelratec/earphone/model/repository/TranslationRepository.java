/*
 * Loads the supported voice and text language lists into the local database, sends one-shot text
 * translations, opens streaming translation websockets and starts streamed text-to-speech. Every
 * voice entry point funnels into connectTranslation, which checks the target language, builds the
 * URL from stored preferences, sets the session config, attaches a listener and only then
 * connects. The repository's only own state is mainHandler, which is shared by the error path and
 * every websocket listener it creates. TranslationSession later reuses the same config builder, so
 * a voice task restarts with the language pair the connection opened with.
 */
package com.pelratec.earphone.model.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.http.tts.TextToVoiceStreamManager;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.data.MultiModalMessageProcessor;
import com.pelratec.earphone.model.Constant;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.LanguageEntity;
import com.pelratec.earphone.model.entity.LanguageVoiceEntity;
import com.pelratec.earphone.model.request.TranslationRequest;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.LanguageResponse;
import com.pelratec.earphone.other.AppConfig;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.ApiUrlBuilder;
import com.pelratec.earphone.utils.SPUtil;

import java.util.HashMap;
import java.util.Map;

public class TranslationRepository extends CommonRepository {
    /**
     * Bound to the main looper; the empty-target error is posted through it and it is handed to
     * each websocket listener, so those callbacks are queued on the main thread instead of running
     * inside the caller's call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 获取所有支持的语言列表
    public void getAllTranslationLanguage() {
        //获取语音
        apiService.onGetLanguage("voice")
                .compose(NetworkApi.applySchedulers(new BaseObserver<LanguageResponse>() {
                    @Override
                    public void onSuccess(LanguageResponse infoData) {
                        // Only errNo 0 is stored; any other code is dropped without a log line.
                        if (infoData.getErrNo() == 0) {
                            if (!infoData.getData().isEmpty()) {
                                for (int i = 0; i < infoData.getData().size(); i++) {
                                    LanguageResponse.DataBean item = infoData.getData().get(i);
                                    // The server's value becomes the entity id and its label the
                                    // display name.
                                    String id = item.getValue();
                                    String label = item.getLabel();
                                    // 将数据插入数据库
                                    LanguageVoiceEntity entity = new LanguageVoiceEntity(id, label);
                                    BaseDatabase.getInstance(AppApplication.getInstance()).languageVoiceDao().insertVoiceLanguage(entity);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failure is only logged, with no retry, and it does not affect the
                        // text-language request below.
                        ALog.e("getAllVoiceTranslationLanguage Error: " + e.toString());
                    }
                }));

        // Same flow as above, but rows go to languageDao as LanguageEntity.
        apiService.onGetLanguage("text")
                .compose(NetworkApi.applySchedulers(new BaseObserver<LanguageResponse>() {
                    @Override
                    public void onSuccess(LanguageResponse infoData) {
                        if (infoData.getErrNo() == 0) {
                            if (!infoData.getData().isEmpty()) {
                                for (int i = 0; i < infoData.getData().size(); i++) {
                                    LanguageResponse.DataBean item = infoData.getData().get(i);
                                    String id = item.getValue();
                                    String title = item.getLabel();
                                    // 将数据插入数据库
                                    LanguageEntity entity = new LanguageEntity(id, title);
                                    BaseDatabase.getInstance(AppApplication.getInstance()).languageDao().insertLanguage(entity);
                                }
                            }
                        }

                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("getAllTranslationLanguage Error: " + e.toString());
                    }
                }));
    }

    //文字翻译文字
    public void onTranslationToText(String fromLang, String toLang, String content, OnDataResultListener listener) {
        // The bound device's stored "bind_mac" value is sent as the device id.
        String deviceId = SPUtil.getInstance(AppApplication.getInstance()).getString("bind_mac");
        apiService.onTextTranslate(new TranslationRequest(deviceId, fromLang, toLang, content))
                .compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
                    @Override
                    public void onSuccess(CommonResponse<String> infoData) {
                        // A null listener makes this fire-and-forget; code, message and data are
                        // passed through unchecked, so the listener must interpret non-success
                        // codes.
                        if (listener == null) return;
                        listener.onDataResult(infoData.getCode(), infoData.getMsg(), infoData.getData());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("onTranslationToText Error: " + e.toString());
                        if (listener == null) return;
                        // Only the Throwable's toString reaches the listener, not the exception
                        // itself.
                        listener.onError(e.toString());
                    }
                }));
    }

    //自动识别语种，语言翻译语音
    public void onTranslationVoice(VoiceWebSocketClient webSocketClient, String toLang
            , VoiceWebCallback voiceWebCallback) {
        // requireTargetLanguage is true, so an empty toLang is rejected before any connection is
        // made.
        connectTranslation(webSocketClient, new TranslationStreamRequest("auto", toLang), voiceWebCallback, true);
    }

    //指定语种，语言翻译语音
    public void onTranslationVoice(VoiceWebSocketClient webSocketClient, String fromLang, String toLang
            , VoiceWebCallback voiceWebCallback) {
        connectTranslation(webSocketClient, new TranslationStreamRequest(fromLang, toLang), voiceWebCallback, true);
    }

    //多任务模型
    public void onTranslationVoiceMultiTask(VoiceWebSocketClient webSocketClient, VoiceWebCallback voiceWebCallback) {
        // A null request with no target check means the session config falls back to fromLang
        // "auto" and an empty toLang.
        connectTranslation(webSocketClient, null, voiceWebCallback, false);
    }

    //创建翻译会话，收发由 VoiceWebSocketClient 负责。
    public TranslationSession createTranslationSession(String fromLang, String toLang, VoiceWebCallback voiceWebCallback) {
        // Each session gets its own client, and the connection is started before the session is
        // returned; if toLang is empty, connectTranslation returns early and the session still
        // wraps an unconnected client while the error goes to the callback.
        VoiceWebSocketClient client = new VoiceWebSocketClient();
        connectTranslation(client, new TranslationStreamRequest(fromLang, toLang), voiceWebCallback, true);
        return new TranslationSession(client, fromLang, toLang);
    }

    //统一翻译连接入口。
    private void connectTranslation(VoiceWebSocketClient webSocketClient, TranslationStreamRequest request,
                                    VoiceWebCallback voiceWebCallback, boolean requireTargetLanguage) {
        // Example: toLang null is stored as "" by TranslationStreamRequest, isEmpty is true, the
        // error is posted and nothing connects. A null request only gets past this check when
        // requireTargetLanguage is false.
        if (requireTargetLanguage && (request == null || TextUtils.isEmpty(request.toLang))) {
            if (voiceWebCallback != null) {
                mainHandler.post(() -> voiceWebCallback.onWebsocketError("目标语言不能为空"));
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("model", "translation");
        // deviceId is sent only in non-debug builds; model and token are always sent.
        if (!AppConfig.isDebug()) {
            params.put("deviceId", SPUtil.getInstance(AppApplication.getInstance()).getString("bind_mac"));
        }
        params.put("token", SPUtil.getInstance(AppApplication.getInstance()).getString("token"));
        String url = ApiUrlBuilder.buildUrlWithParams(Constant.MULTI_MODAL, params);
        ALog.d("--翻译--" + url);
        // Set before setWebSocketUrl and connect so the client already holds the language pair
        // when the connection starts.
        webSocketClient.setSessionConfig(buildTranslationStreamingConfig(
                request == null ? "auto" : request.fromLang,
                request == null ? "" : request.toLang));
        // The listener processes messages in TRANSLATION output mode and relays them to
        // voiceWebCallback through mainHandler; the last string labels this connection.
        webSocketClient.setWebSocketUrl(url, MultiModalWebSocketDispatcher.createListener(webSocketClient,
                MultiModalMessageProcessor.OutputMode.TRANSLATION, mainHandler, voiceWebCallback,
                "translation websocket"));
        webSocketClient.connect();
    }

    /**
     * Package-visible and static so TranslationSession.startVoiceTask builds the same config as
     * the initial connection.
     */
    static VoiceWebSocketClient.SessionConfig buildTranslationStreamingConfig(String fromLang, String toLang) {
        return TranslationStreamingConfigFactory.build(fromLang, toLang);
    }

    //手机翻译：流式文本转语音
    public void onTextStreamToVoice(Context context, String fromLang, TextToVoiceStreamManager manager, String content, PlaybackCallback playbackCallback) {
        // Argument order changes here: fromLang becomes the request's languageHint and content its
        // text.
        playTextToVoice(new TextToVoiceRequest(context, content, fromLang, manager), playbackCallback);
    }

    //统一 TTS 入口
    public void playTextToVoice(TextToVoiceRequest request, PlaybackCallback playbackCallback) {
        // Invalid input is reported synchronously through onError; with a null callback it is
        // silently ignored.
        if (request == null || request.context == null || request.streamManager == null) {
            if (playbackCallback != null) {
                playbackCallback.onError(new IllegalArgumentException("TTS 请求参数无效"));
            }
            return;
        }
        // The callback is attached before sending so that events from this stream reach it.
        request.streamManager.setCallback(playbackCallback);
        String token = SPUtil.getInstance(AppApplication.getInstance()).getString("token");
        request.streamManager.sendTextToVoiceStream(request.context, request.content, request.languageHint,
                Constant.TEXT_VOICE, token);
    }

    // 翻译流请求参数
    public static class TranslationStreamRequest {
        /**
         * Normalized in the constructor: an empty or null fromLang becomes "auto" and a null
         * toLang becomes "", so the check in connectTranslation only needs isEmpty.
         */
        private final String fromLang;
        private final String toLang;

        public TranslationStreamRequest(String fromLang, String toLang) {
            this.fromLang = TextUtils.isEmpty(fromLang) ? "auto" : fromLang;
            this.toLang = toLang == null ? "" : toLang;
        }
    }

    //翻译会话，封装 VoiceWebSocketClient 的收发操作
    public static class TranslationSession {
        private final VoiceWebSocketClient webSocketClient;
        private final String fromLang;
        private final String toLang;

        /**
         * A null client throws IllegalArgumentException; the languages are normalized as in
         * TranslationStreamRequest, so the getters never return null.
         */
        public TranslationSession(VoiceWebSocketClient webSocketClient, String fromLang, String toLang) {
            this.webSocketClient = requireClient(webSocketClient);
            this.fromLang = TextUtils.isEmpty(fromLang) ? "auto" : fromLang;
            this.toLang = toLang == null ? "" : toLang;
        }

        public String sendText(String content) {
            return webSocketClient.sendTextData(content);
        }

        public String startVoiceTask() {
            // Each new voice task rebuilds its config from the stored pair rather than reusing the
            // object set at connect time.
            return webSocketClient.startAudioTask(buildTranslationStreamingConfig(fromLang, toLang));
        }

        public void appendAudio(byte[] chunk) {
            webSocketClient.sendAudioData(chunk);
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

        public String getFromLang() {
            return fromLang;
        }

        public String getToLang() {
            return toLang;
        }

        private static VoiceWebSocketClient requireClient(VoiceWebSocketClient webSocketClient) {
            if (webSocketClient == null) {
                throw new IllegalArgumentException("VoiceWebSocketClient 不能为空");
            }
            return webSocketClient;
        }
    }

    // TTS 请求参数。
    public static class TextToVoiceRequest {
        private final Context context;
        private final String content;
        private final String languageHint;
        private final TextToVoiceStreamManager streamManager;

        public TextToVoiceRequest(Context context, String content, String languageHint,
                                  TextToVoiceStreamManager streamManager) {
            this.context = context;
            this.content = content == null ? "" : content;
            this.languageHint = languageHint == null ? "" : languageHint;
            this.streamManager = streamManager;
        }
    }
}
