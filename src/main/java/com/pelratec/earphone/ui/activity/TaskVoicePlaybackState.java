/*
 * Tracks the task currently dispatched, the last task that can be played and a separately armed
 * live-playback task. resolvePlaybackTaskId prefers the current task and falls back to the last
 * playable one, which is kept after the task finishes until resetForNextRequest clears it.
 */
package com.pelratec.earphone.ui.activity;

/**
 * 任务级播放状态。
 * 管理当前任务和最后可播任务。
 */
final class TaskVoicePlaybackState {

    private String currentTaskId = "";
    private String lastPlayableTaskId = "";
    private String livePlaybackTaskId = "";

    void resetForNextRequest() {
        currentTaskId = "";
        lastPlayableTaskId = "";
        livePlaybackTaskId = "";
    }

    void onTaskDispatched(String taskId) {
        // An empty ID clears the current task but keeps the last playable one.
        if (isEmpty(taskId)) {
            currentTaskId = "";
            return;
        }
        currentTaskId = taskId;
        lastPlayableTaskId = taskId;
    }

    void onTaskFinished(String taskId) {
        if (!isEmpty(taskId)) {
            lastPlayableTaskId = taskId;
        }
        // Example: dispatch "A", then finish "A": the current task becomes empty, and
        // resolvePlaybackTaskId still returns "A".
        if (isCurrentTask(taskId)) {
            currentTaskId = "";
        }
    }

    void armLivePlayback(String taskId) {
        livePlaybackTaskId = isEmpty(taskId) ? "" : taskId;
    }

    void clearLivePlayback() {
        livePlaybackTaskId = "";
    }

    boolean isLivePlaybackTask(String taskId) {
        return !isEmpty(taskId) && textEquals(livePlaybackTaskId, taskId);
    }

    String resolvePlaybackTaskId() {
        if (!isEmpty(currentTaskId)) {
            return currentTaskId;
        }
        return lastPlayableTaskId;
    }

    boolean isCurrentTask(String taskId) {
        return !isEmpty(taskId) && textEquals(currentTaskId, taskId);
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private boolean textEquals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
