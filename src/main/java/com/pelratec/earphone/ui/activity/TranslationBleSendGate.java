/*
 * Decides what translation text to push to the device for one request. It keeps the last non-empty
 * trimmed translation so that an end result with blank text still yields it. reset clears it
 * between requests.
 */
package com.pelratec.earphone.ui.activity;

import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;

final class TranslationBleSendGate {

    private String latestTranslationText;

    String resolveTranslationTextToSend(HOWebSocketProcessResult result) {
        if (result == null) {
            return null;
        }
        String translationText = normalize(result.translationText);
        if (!isEmpty(translationText)) {
            latestTranslationText = translationText;
        }
        // Partial results only refresh the memory. For example, a partial "Hello" followed by a
        // stopped result with blank text returns "Hello".
        if (!result.isEnd && !result.isStopped) {
            return null;
        }
        return isEmpty(translationText) ? latestTranslationText : translationText;
    }

    void reset() {
        latestTranslationText = null;
    }

    private String normalize(String source) {
        if (source == null) {
            return null;
        }
        String text = source.trim();
        return text.isEmpty() ? null : text;
    }

    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
