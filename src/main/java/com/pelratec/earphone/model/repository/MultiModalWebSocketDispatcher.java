/*
 * Builds AudioTranslationListener instances that turn JSON socket messages into VoiceWebCallback
 * calls. Each listener owns its own MultiModalMessageProcessor, and that processor keeps per-task
 * state from task.data messages until task.finished or task.stopped clears it. JSON parsing and
 * processor work run on whichever thread invokes the listener. Only the callbacks are sent through
 * the optional Handler, so with a Handler they run in posting order on its thread, and without one
 * they run inline.
 */
package com.pelratec.earphone.model.repository;

import android.os.Handler;

import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.http.websocket.data.MultiModalMessageProcessor;
import com.pelratec.earphone.utils.ALog;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiModalWebSocketDispatcher {

    /**
     * Private so the class is used only through its static createListener factory.
     */
    private MultiModalWebSocketDispatcher() {
    }

    /**
     * A null voiceWebCallback is allowed, and in that case messages are still parsed, heartbeats
     * are still answered and task state is still cleared, but nothing is reported.
     */
    public static VoiceWebSocketClient.AudioTranslationListener createListener(VoiceWebSocketClient webSocketClient,
                                                                               MultiModalMessageProcessor.OutputMode outputMode,
                                                                               Handler callbackHandler,
                                                                               VoiceWebCallback voiceWebCallback,
                                                                               String logPrefix) {
        // Created once per listener, so two listeners never share task state even if they use the
        // same outputMode.
        MultiModalMessageProcessor messageProcessor = new MultiModalMessageProcessor(outputMode);
        return new VoiceWebSocketClient.AudioTranslationListener() {
            @Override
            public void onWebSocketStatus(boolean isConnected) {
                if (voiceWebCallback == null) {
                    return;
                }
                // The lambda captures isConnected, so the value delivered later through the
                // Handler is the one seen at the time of the event.
                dispatch(callbackHandler, () -> voiceWebCallback.onWebsocketStatus(isConnected));
            }

            @Override
            public void onTranslationReceived(String messageJson) {
                try {
                    JSONObject jsonObject = new JSONObject(messageJson);
                    // optString returns an empty string for a missing key, so a message without
                    // eventType matches no branch and is ignored.
                    String eventType = jsonObject.optString("eventType");
                    String taskId = jsonObject.optString("taskId");

                    if ("task.data".equals(eventType)) {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        // dataObject is null when "data" is missing or not an object, and it is
                        // passed to the processor as it is, and a null result means there is
                        // nothing to report.
                        HOWebSocketProcessResult processResult = messageProcessor.processTaskData(taskId, dataObject);
                        if (processResult != null && voiceWebCallback != null) {
                            dispatch(callbackHandler, () -> voiceWebCallback.onUpdate(processResult));
                        }
                    } else if ("task.finished".equals(eventType)) {
                        // A finished task can still produce a last result, which is sent before
                        // the finish notice.
                        HOWebSocketProcessResult processResult = messageProcessor.onTaskFinished(taskId);
                        if (voiceWebCallback != null) {
                            if (processResult != null) {
                                dispatch(callbackHandler, () -> voiceWebCallback.onUpdate(processResult));
                            }
                            // Posted after any final onUpdate on the same Handler, so observers
                            // receive the last update before onWebsocketTaskFinish.
                            dispatch(callbackHandler, () -> voiceWebCallback.onWebsocketTaskFinish(taskId));
                        }
                        // Runs even when there is no callback, so that the processor's state for
                        // this taskId is always released once the task ends.
                        messageProcessor.clearTask(taskId);
                    } else if ("task.stopped".equals(eventType)) {
                        HOWebSocketProcessResult processResult = messageProcessor.onTaskStopped(taskId);
                        if (voiceWebCallback != null && processResult != null) {
                            dispatch(callbackHandler, () -> voiceWebCallback.onUpdate(processResult));
                        }
                        // A stopped task gets at most one final update and, unlike a finished one,
                        // no onWebsocketTaskFinish call.
                        messageProcessor.clearTask(taskId);
                    } else if ("heartbeat".equals(eventType)) {
                        String heartBeatMsg = jsonObject.optString("msg");
                        if ("ping".equals(heartBeatMsg)) {
                            // The reply is sent directly on the receiving thread, not through
                            // callbackHandler, so heartbeats do not wait behind queued UI
                            // callbacks.
                            webSocketClient.sendHeartbeat();
                        }
                    } else if ("error".equals(eventType) && voiceWebCallback != null) {
                        String msg = jsonObject.optString("msg");
                        dispatch(callbackHandler, () -> voiceWebCallback.onWebsocketError(msg));
                    }
                } catch (JSONException e) {
                    // A malformed message is only logged with logPrefix, and the connection and
                    // task state stay as they were.
                    ALog.e(logPrefix + " parse error: " + e.getMessage());
                }
            }

            @Override
            public void onWebSocketFailure(String errorMessage) {
                if (voiceWebCallback == null) {
                    return;
                }
                dispatch(callbackHandler, () -> voiceWebCallback.onWebsocketError(errorMessage));
            }
        };
    }

    /**
     * With a Handler the action is queued and runs later on that Handler's thread in FIFO order,
     * and without one it runs at once on the calling thread.
     */
    private static void dispatch(Handler callbackHandler, Runnable action) {
        if (callbackHandler != null) {
            callbackHandler.post(action);
        } else {
            action.run();
        }
    }
}
