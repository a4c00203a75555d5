/*
 * Builds the websocket session config for real-time translation: the translation model, fromLang
 * defaulting to "auto" when null or empty, a null toLang turned into "", and audio output enabled.
 */
package com.pelratec.earphone.model.repository;

import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;

final class TranslationStreamingConfigFactory {
    private TranslationStreamingConfigFactory() {
    }

    static VoiceWebSocketClient.SessionConfig build(String fromLang, String toLang) {
        return new VoiceWebSocketClient.SessionConfig()
                // 使用实时翻译模型。
                .setModel("translation")
                .setFromLang(isEmpty(fromLang) ? "auto" : fromLang)
                .setToLang(toLang == null ? "" : toLang)
                // 要求服务端返回音频。
                .setOutputAudioEnabled(true);
    }

    /**
     * Same rule as TextUtils.isEmpty, true for null or zero length, without needing Android
     * classes.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
