/*
 * A lazily created singleton that hands out voice services. Text-to-speech goes through the shared
 * stream manager and the translation repository. Each WebSocket method builds a new client and
 * passes it, with the callback, to the AI or translation repository held statically by
 * CommonRepository. It then returns that client so the caller keeps a handle to it. The factory
 * holds no state besides its own instance.
 */
package com.pelratec.earphone.http.factory;

import android.content.Context;

import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.http.tts.TextToVoiceStreamManager;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.repository.TranslationRepository;

/**
 * 语音业务服务工厂类
 * 封装TTS、WebSocket等服务的创建和管理逻辑
 */
public class VoiceServiceFactory {

    /**
     * volatile makes the fully built instance visible to other threads in the double-checked lock
     * below.
     */
    private static volatile VoiceServiceFactory instance;

    private VoiceServiceFactory() {}

    public static VoiceServiceFactory getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (VoiceServiceFactory.class) {
                if (instance == null) {
                    instance = new VoiceServiceFactory();
                }
            }
        }
        return instance;
    }

    /**
     * 获取TTS流管理器：每次都返回同一个共享实例
     */
    public TextToVoiceStreamManager getTTSManager() {
        return TextToVoiceStreamManager.getInstance();
    }

    /**
     * 创建并启动TTS文本转语音服务
     */
    public void startTTS(Context context, String languageHint, String text, PlaybackCallback ttsCallback) {
        TextToVoiceStreamManager textToVoiceStreamManager = getTTSManager();
        // The request takes the text before the language hint, the reverse of this method's
        // parameter order.
        TranslationRepository.TextToVoiceRequest ttsRequest = new TranslationRepository.TextToVoiceRequest(
            context, text, languageHint, textToVoiceStreamManager
        );
        CommonRepository.mTranslationRepository.playTextToVoice(ttsRequest, ttsCallback);
    }

    /**
     * 创建WebSocket客户端
     */
    public VoiceWebSocketClient createWebSocketClient() {
        // Each call yields a separate client, so no connection object is shared between features.
        return new VoiceWebSocketClient();
    }

    /**
     * 创建并启动AI聊天WebSocket服务
     */
    public VoiceWebSocketClient createAndConnectAIChat(VoiceWebCallback callback) {
        // The client is returned after being handed to the repository, letting the caller keep
        // using it.
        VoiceWebSocketClient client = createWebSocketClient();
        CommonRepository.mAIRepository.onAIChat(client, callback);
        return client;
    }

    /**
     * 创建并启动DeepSeek WebSocket服务
     */
    public VoiceWebSocketClient createAndConnectDeepSeek(VoiceWebCallback callback) {
        VoiceWebSocketClient client = createWebSocketClient();
        CommonRepository.mAIRepository.onDeepSeek(client, callback);
        return client;
    }

    /**
     * 创建并启动AI图像WebSocket服务
     */
    public VoiceWebSocketClient createAndConnectAIImage(VoiceWebCallback callback) {
        VoiceWebSocketClient client = createWebSocketClient();
        CommonRepository.mAIRepository.onAIImage(client, callback);
        return client;
    }

    /**
     * 创建并启动翻译语音WebSocket服务
     */
    public VoiceWebSocketClient createAndConnectTranslationVoice(String languageCode, VoiceWebCallback callback) {
        VoiceWebSocketClient client = createWebSocketClient();
        CommonRepository.mTranslationRepository.onTranslationVoice(client, languageCode, callback);
        return client;
    }

    /**
     * 创建并启动翻译语音WebSocket服务（双语言版本）
     */
    public VoiceWebSocketClient createAndConnectTranslationVoice(String sendLanguage, String receiveLanguage, VoiceWebCallback callback) {
        // Unlike the single-language overload, this passes separate send and receive languages to
        // the repository.
        VoiceWebSocketClient client = createWebSocketClient();
        CommonRepository.mTranslationRepository.onTranslationVoice(client, sendLanguage, receiveLanguage, callback);
        return client;
    }

    /**
     * 创建并启动翻译语音WebSocket服务（多任务版本）
     */
    public VoiceWebSocketClient createAndConnectTranslationVoiceMultiTask(VoiceWebCallback callback) {
        VoiceWebSocketClient client = createWebSocketClient();
        
        // Takes no language; the repository gets only the client and callback.
        CommonRepository.mTranslationRepository.onTranslationVoiceMultiTask(client, callback);
        return client;
    }

}
