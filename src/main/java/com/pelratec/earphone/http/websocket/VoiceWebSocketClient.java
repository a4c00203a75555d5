/*
 * Keeps one OkHttp WebSocket to the server, sends JSON task events (audio or text append, finish,
 * stop, heartbeat) and passes every received frame to the listener as a string. Each task gets a
 * random id and a copied SessionConfig in taskConfigMap, and append messages use that config to
 * set modalities and translation languages. Callers must call setWebSocketUrl, then connect, then
 * wait for onWebSocketStatus(true) before sending; messages sent before the socket opens are only
 * logged and dropped. Status and failure callbacks are posted to the main thread. Any close,
 * failure or disconnect clears the current task and every stored task config.
 */
package com.pelratec.earphone.http.websocket;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelratec.earphone.utils.ALog;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频翻译WebSocket客户端 负责与服务端建立WebSocket连接，发送音频和控制消息，接收翻译结果
 */
public class VoiceWebSocketClient {

    private String webSocketUrl;
    private WebSocket webSocket;

    /**
     * True only between onOpen and updateDisconnectState; sendJsonMessage checks it, so connect()
     * alone does not make sending possible.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Task used by the overloads that take no taskId; cleared by sendEndOfStream, stopCurrentTask
     * and every disconnect path.
     */
    private String currentTaskId;
    private AudioTranslationListener listener;
    /**
     * Per-task config snapshots, removed when a task is finished or stopped and all cleared on
     * disconnect.
     */
    private final Map<String, SessionConfig> taskConfigMap = new ConcurrentHashMap<>();

    // 使用静态单例的 OkHttpClient，避免重复创建
    private static OkHttpClient okHttpClient;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // 初始化 OkHttpClient 单例（双重检查锁定）
    public VoiceWebSocketClient() {
        if (okHttpClient == null) {
            synchronized (VoiceWebSocketClient.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            // 写入超时
                            .writeTimeout(10, TimeUnit.SECONDS)
                            // 无读取超时
                            .readTimeout(0, TimeUnit.SECONDS)
                            // 启用失败重试
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
    }

    /**
     * Default config for tasks that have no config of their own; since tasks store copies,
     * replacing it does not change tasks already registered.
     */
    private SessionConfig sessionConfig = new SessionConfig();

    /**
     * 设置WebSocket URL
     */
    public void setWebSocketUrl(String webSocketUrl, AudioTranslationListener listener) {
        this.webSocketUrl = webSocketUrl;
        // The listener is read again inside the posted runnables, so replacing it here also
        // affects callbacks already queued.
        this.listener = listener;
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig == null ? new SessionConfig() : sessionConfig;
    }

    /**
     * 连接WebSocket
     */
    public void connect() {
        // Connecting twice before onOpen opens a second socket; webSocket then points to the newer
        // one, and isOldSocket filters out the callbacks of the first.
        if (isConnected.get() || TextUtils.isEmpty(webSocketUrl)) {
            return;
        }
        Request request = new Request.Builder()
                .url(webSocketUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Client-Type", "android-audio-translation")
                .addHeader("X-Sample-Rate", "16000")
                .addHeader("X-Audio-Format", "pcm16")
                .build();
        // OkHttp calls this listener on its own thread, so onMessage reaches the listener off the
        // main thread.
        webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                ALog.d("websocket 连接成功");
                // Set before the status is dispatched, so a listener reacting to true sees
                // isConnected() true and can send at once.
                isConnected.set(true);
                dispatchStatus(true);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                ALog.d("websocket onMessage<---" + text);
                if (listener != null) {
                    listener.onTranslationReceived(text);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 and take the same path as text frames.
                String message = bytes.utf8();
                if (listener != null) {
                    listener.onTranslationReceived(message);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                ALog.d("websocket onClosing:" + reason);
                // A closing event from a replaced socket must not clear the state of the socket
                // that replaced it.
                if (isOldSocket(webSocket)) {
                    return;
                }
                updateDisconnectState();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                ALog.d("websocket onClosed:" + reason);
                if (isOldSocket(webSocket)) {
                    return;
                }
                // Both onClosing and onClosed reset the state, so a normal close can report false
                // to the listener twice.
                updateDisconnectState();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Logged before the old-socket check, so failures of replaced sockets still appear
                // in the log; a null message becomes "unknown error".
                String errorMsg = t.getMessage();
                ALog.d("websocket onFailure" + errorMsg);
                if (isOldSocket(webSocket)) {
                    return;
                }
                updateDisconnectState();
                dispatchFailure(errorMsg == null ? "unknown error" : errorMsg);
            }
        });
    }

    /**
     * 开始音频/文本翻译任务
     */
    public String startAudioTask() {
        return startAudioTask(sessionConfig);
    }

    public String startAudioTask(@Nullable SessionConfig taskConfig) {
        // Replaces currentTaskId without sending task.finish for the previous task.
        currentTaskId = createTaskId();
        registerTaskConfig(currentTaskId, taskConfig);
        return currentTaskId;
    }

    /**
     * 发送音频数据（未开始任务时自动创建）
     */
    public void sendAudioData(byte[] audioData) {
        // The first chunk starts a task with the default config, and later chunks reuse it until
        // the task is ended or stopped.
        String taskId = TextUtils.isEmpty(currentTaskId) ? startAudioTask() : currentTaskId;
        sendAudioData(taskId, audioData);
    }

    public void sendAudioData(@Nullable String taskId, byte[] audioData) {
        sendAudioData(taskId, audioData, null);
    }

    public void sendAudioData(@Nullable String taskId, byte[] audioData, @Nullable SessionConfig taskConfig) {
        if (audioData == null || audioData.length == 0) {
            return;
        }

        // The registered snapshot for taskId wins; otherwise a copy of taskConfig is used and
        // stored under taskId; otherwise the default. E.g. sending to "t1" with cfgA and then with
        // cfgB uses cfgA's copy both times.
        SessionConfig effectiveConfig = resolveTaskConfig(taskId, taskConfig);
        JSONObject request = new JSONObject();
        try {
            request.put("taskId", taskId);
            request.put("eventType", "task.audio.append");
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            request.put("data", Base64.encodeToString(audioData, Base64.NO_WRAP));
            request.put("modalities", buildModalities(effectiveConfig));
            appendTranslationParams(request, effectiveConfig);
            sendJsonMessage(request);
        } catch (JSONException e) {
            ALog.e("发送音频数据失败: " + e.getMessage());
        }
    }

    public String sendTextData(String text) {
        // This task is not registered, so resolveTaskConfig falls back to the default
        // sessionConfig without storing it.
        String taskId = createTaskId();
        currentTaskId = taskId;
        sendTextData(taskId, text);
        return taskId;
    }

    public String sendTextData(String text, @Nullable SessionConfig taskConfig) {
        String taskId = createTaskId();
        currentTaskId = taskId;
        sendTextData(taskId, text, taskConfig);
        return taskId;
    }

    public void sendTextData(@Nullable String taskId, String text) {
        sendTextData(taskId, text, null);
    }

    public void sendTextData(@Nullable String taskId, String text, @Nullable SessionConfig taskConfig) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        SessionConfig effectiveConfig = resolveTaskConfig(taskId, taskConfig);
        JSONObject request = new JSONObject();
        try {
            request.put("taskId", taskId);
            request.put("eventType", "task.text.append");
            // The text is encoded as UTF-8 bytes and then Base64, the same way audio data is sent.
            request.put("data", Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP));
            request.put("modalities", buildModalities(effectiveConfig));
            appendTranslationParams(request, effectiveConfig);
            sendJsonMessage(request);
        } catch (JSONException e) {
            ALog.e("发送文字数据失败: " + e.getMessage());
        }
    }

    /**
     * 发送心跳
     */
    public void sendHeartbeat() {
        JSONObject request = new JSONObject();
        try {
            // Heartbeats carry no taskId and do not touch any task state.
            request.put("eventType", "heartbeat");
            request.put("data", "pong");
            sendJsonMessage(request);
        } catch (JSONException e) {
            ALog.e("发送心跳失败: " + e.getMessage());
        }
    }

    /**
     * 结束当前任务
     */
    public void sendEndOfStream() {
        if (TextUtils.isEmpty(currentTaskId)) {
            return;
        }
        finishTask(currentTaskId);
        // Cleared whether or not the message was sent, because finishTask ignores the result of
        // sendJsonMessage.
        currentTaskId = null;
    }

    /**
     * 结束当前任务
     */
    public void sendAIEndOfStream() {
        // Behaves exactly like sendEndOfStream.
        sendEndOfStream();
    }

    /**
     * 停止当前任务（打断）
     */
    public void stopCurrentTask() {
        if (TextUtils.isEmpty(currentTaskId)) {
            return;
        }
        stopTask(currentTaskId);
        currentTaskId = null;
    }

    /**
     * 结束指定任务（正常完成）
     */
    public void finishTask(@Nullable String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("taskId", taskId);
            request.put("eventType", "task.finish");
            sendJsonMessage(request);
            // The config is removed after any send attempt, even if the socket was closed or
            // rejected the message.
            taskConfigMap.remove(taskId);
        } catch (JSONException e) {
            ALog.e("发送结束标记失败: " + e.getMessage());
        }
    }

    /**
     * 停止指定任务（打断）
     */
    public void stopTask(@Nullable String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("taskId", taskId);
            request.put("eventType", "task.stop");
            sendJsonMessage(request);
            taskConfigMap.remove(taskId);
        } catch (JSONException e) {
            ALog.e("发送停止任务失败: " + e.getMessage());
        }
    }

    /**
     * 断开WebSocket连接
     */
    public void disconnect() {
        if (webSocket != null) {
            // 1000是正常关闭代码
            webSocket.close(1000, "正常关闭");
            // Cleared before the socket's own close callbacks arrive; because webSocket is now
            // null, isOldSocket returns false for them, and they run updateDisconnectState again.
            webSocket = null;
        }
        updateDisconnectState();
    }

    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        return isConnected.get();
    }

    /**
     * 获取当前任务ID
     */
    public String getCurrentTaskId() {
        return currentTaskId;
    }

    private void appendTranslationParams(@NonNull JSONObject request, @Nullable SessionConfig taskConfig) throws JSONException {
        // fromLang and toLang are added only when the model is exactly "translation"; other models
        // send no language fields.
        if (taskConfig == null || !taskConfig.isTranslationModel()) {
            return;
        }
        request.put("fromLang", taskConfig.getFromLang());
        request.put("toLang", taskConfig.getToLang());
    }

    private SessionConfig resolveTaskConfig(@Nullable String taskId, @Nullable SessionConfig taskConfig) {
        if (!TextUtils.isEmpty(taskId)) {
            SessionConfig cached = taskConfigMap.get(taskId);
            if (cached != null) {
                return cached;
            }
        }
        if (taskConfig != null) {
            SessionConfig copied = copySessionConfig(taskConfig);
            if (!TextUtils.isEmpty(taskId)) {
                taskConfigMap.put(taskId, copied);
            }
            return copied;
        }
        return sessionConfig;
    }

    private void registerTaskConfig(@Nullable String taskId, @Nullable SessionConfig taskConfig) {
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        // A null taskConfig registers a snapshot of the default config as it is at this moment.
        SessionConfig finalConfig = taskConfig == null ? sessionConfig : taskConfig;
        taskConfigMap.put(taskId, copySessionConfig(finalConfig));
    }

    /**
     * Returns a new object so later changes to the caller's config do not change a running task; a
     * null source yields defaults: model null, fromLang "auto", toLang "", audio off.
     */
    private SessionConfig copySessionConfig(@Nullable SessionConfig source) {
        SessionConfig result = new SessionConfig();
        if (source == null) {
            return result;
        }
        result.setModel(source.getModel());
        result.setFromLang(source.getFromLang());
        result.setToLang(source.getToLang());
        result.setOutputAudioEnabled(source.isOutputAudioEnabled());
        return result;
    }

    /**
     * "text" is always present and "audio" is added when audio output is enabled, giving
     * ["text","audio"].
     */
    private JSONArray buildModalities(@Nullable SessionConfig taskConfig) {
        JSONArray modalities = new JSONArray();
        modalities.put("text");
        if (taskConfig != null && taskConfig.isOutputAudioEnabled()) {
            modalities.put("audio");
        }
        return modalities;
    }

    private boolean sendJsonMessage(JSONObject request) {
        // The field is read once, so a concurrent reset to null cannot happen between the check
        // and the send.
        WebSocket socket = webSocket;
        if (!isConnected.get() || socket == null) {
            ALog.e("WebSocket未连接");
            return false;
        }
        String message = request.toString();
        ALog.d("websocket send--->" + message);
        // OkHttp returns false when the socket is closing or its outgoing queue is full; the
        // message is then not sent.
        return socket.send(message);
    }

    /** A callback from a socket that another current socket has replaced. */
    private boolean isOldSocket(WebSocket socket) {
        // After a disconnect webSocket is null, so every callback counts as coming from the
        // current socket.
        return webSocket != null && socket != webSocket;
    }

    private String createTaskId() {
        // A UUID without hyphens, giving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Clears the task state before the status is dispatched, so a listener reacting to false finds
     * no current task.
     */
    private void updateDisconnectState() {
        webSocket = null;
        currentTaskId = null;
        taskConfigMap.clear();
        isConnected.set(false);
        dispatchStatus(false);
    }

    private void dispatchStatus(boolean connected) {
        if (listener != null) {
            // Posted to the main looper; the listener is read again when the runnable runs.
            MAIN_HANDLER.post(() -> {
                AudioTranslationListener listener = this.listener;
                if (listener != null) {
                    listener.onWebSocketStatus(connected);
                }
            });
        }
    }

    private void dispatchFailure(String errorMsg) {
        if (listener != null) {
            MAIN_HANDLER.post(() -> {
                AudioTranslationListener listener = this.listener;
                if (listener != null) {
                    listener.onWebSocketFailure(errorMsg);
                }
            });
        }
    }

    public static class SessionConfig {
        private String model;
        /**
         * fromLang defaults to "auto" and toLang to an empty string; the setters restore these
         * defaults for null input, and setFromLang also does so for an empty string.
         */
        private String fromLang = "auto";
        private String toLang = "";
        private boolean outputAudioEnabled;

        public String getModel() {
            return model;
        }

        public SessionConfig setModel(String model) {
            this.model = model;
            return this;
        }

        public String getFromLang() {
            return fromLang;
        }

        public SessionConfig setFromLang(String fromLang) {
            this.fromLang = (fromLang == null || fromLang.isEmpty()) ? "auto" : fromLang;
            return this;
        }

        public String getToLang() {
            return toLang;
        }

        public SessionConfig setToLang(String toLang) {
            this.toLang = (toLang == null) ? "" : toLang;
            return this;
        }

        public boolean isOutputAudioEnabled() {
            return outputAudioEnabled;
        }

        public SessionConfig setOutputAudioEnabled(boolean outputAudioEnabled) {
            this.outputAudioEnabled = outputAudioEnabled;
            return this;
        }

        /**
         * Case-sensitive exact match; a null model is not a translation model.
         */
        public boolean isTranslationModel() {
            return "translation".equals(model);
        }
    }

    /**
     * onTranslationReceived runs on OkHttp's thread, while status and failure callbacks run on the
     * main thread; the failure callback does nothing unless it is overridden.
     */
    public interface AudioTranslationListener {
        /**
         * 翻译结果回调
         */
        void onTranslationReceived(String translationJson);

        /**
         * WebSocket连接状态回调
         */
        void onWebSocketStatus(boolean connected);

        /**
         * WebSocket错误回调
         */
        default void onWebSocketFailure(String errorMsg) {
        }
    }
}
