/*
 * Receives voice WebSocket events: processed results, the end of an answer, open or closed status,
 * and errors; the taskId variant of task end falls back to the no-argument one.
 */
package com.pelratec.earphone.http.websocket;

import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;

public interface VoiceWebCallback {
    void onUpdate(HOWebSocketProcessResult result);

    //回答结束
    void onWebsocketTaskFinish();

    void onWebsocketStatus(boolean isOpen);

    default void onWebsocketTaskFinish(String taskId) { onWebsocketTaskFinish(); }

    void onWebsocketError(String errorMessage);
}
