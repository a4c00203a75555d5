/*
 * Tracks one image request: whether it runs, the prompt still to send, and the image URL already
 * accepted. This lets the prompt go out once and only one result be handled, until clear() resets
 * all three.
 */
package com.pelratec.earphone.ui.fragment;

final class AIWatchFaceImageRequestState {

    private boolean running;
    private String pendingPrompt = "";
    private String handledImageUrl = "";

    boolean canStart(String prompt) {
        return !running && hasText(prompt);
    }

    void beginRequest(String prompt) {
        if (!canStart(prompt)) {
            throw new IllegalStateException("Image request is already running or prompt is empty");
        }
        running = true;
        pendingPrompt = prompt.trim();
        handledImageUrl = "";
    }

    boolean isRunning() {
        return running;
    }

    String consumePendingPrompt() {
        if (!running || !hasText(pendingPrompt)) {
            return "";
        }
        String prompt = pendingPrompt;
        pendingPrompt = "";
        return prompt;
    }

    /**
     * Returns true once per request. The first non-blank URL seen while running is stored trimmed,
     * and every later call returns false until clear() or beginRequest empties it.
     */
    boolean shouldHandleImageUrl(String imageUrl) {
        if (!running || !hasText(imageUrl)) {
            return false;
        }
        if (hasHandledImageUrl()) {
            return false;
        }
        handledImageUrl = imageUrl.trim();
        return true;
    }

    boolean hasHandledImageUrl() {
        return hasText(handledImageUrl);
    }

    void clear() {
        running = false;
        pendingPrompt = "";
        handledImageUrl = "";
    }

    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
