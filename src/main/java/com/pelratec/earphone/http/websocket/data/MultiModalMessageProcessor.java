/*
 * Merges the JSON data messages of streaming tasks into cumulative text snapshots. Each task id
 * has a TaskState with two maps ordered by sentence id, one for recognition text ("rcn") and one
 * for output text ("trl" in translation mode, "ai" in AI mode), plus the latest image URL and the
 * texts last emitted. processTaskData parses a message, stores its sentence and joins each map
 * into full text. It returns a result only when a text or the image changed, or when the message
 * carries audio. onTaskFinished and onTaskStopped always return a closing snapshot, clearTask
 * drops the state, and each task's state is locked while it is read or updated.
 */
package com.pelratec.earphone.http.websocket.data;

import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MultiModalMessageProcessor {

    /**
     * Decides which type counts as output text and whether image URLs are taken.
     */
    public enum OutputMode {
        TRANSLATION,
        AI
    }

    /**
     * Keyed by task id; a null id is stored under the empty string.
     */
    private final Map<String, TaskState> taskStateMap = new ConcurrentHashMap<>();
    private final OutputMode outputMode;

    public MultiModalMessageProcessor(OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    public HOWebSocketProcessResult processTaskData(String taskId, JSONObject dataObject) {
        if (dataObject == null) {
            return null;
        }
        return processTaskData(taskId, ParsedTaskData.from(dataObject, this::decodeAudioData));
    }

    /**
     * Returns null when neither text nor image changed and the message has no audio.
     */
    HOWebSocketProcessResult processTaskData(String taskId, ParsedTaskData data) {
        if (data == null) {
            return null;
        }

        TaskState taskState = getTaskState(taskId);
        synchronized (taskState) {
            int effectiveSentenceId = resolveEffectiveSentenceId(taskState, data);
            if (isRecognitionType(data.dataType)) {
                updateSentence(taskState.transcriptionSentenceMap, effectiveSentenceId, data.text, data.sentenceEnd);
            } else if (isOutputTextType(data.dataType)) {
                updateSentence(taskState.outputSentenceMap, effectiveSentenceId, data.text, data.sentenceEnd);
            }

            // An empty URL keeps the previous image rather than clearing it.
            if (isImageType(data.dataType) && data.url != null && !data.url.isEmpty()) {
                taskState.imageUrl = data.url;
            }

            // Audio chunks always yield a result, even with unchanged text, so each chunk reaches
            // the player.
            return buildSnapshotIfChanged(
                    taskId,
                    taskState,
                    data.dataType,
                    effectiveSentenceId,
                    data.sentenceEnd,
                    false,
                    false,
                    data.audioData,
                    data.audioSampleRate,
                    data.audioLanguage,
                    data.hasAudioChunk()
            );
        }
    }

    /**
     * Only "voice" messages with audio are remapped, against the highest id in either map. With
     * latest ids 3 (output) and 2 (transcription) the expected id is 3: a chunk with id -1 gets 3,
     * id 1 with blank text gets 3, id 1 with text keeps 1 and id 5 keeps 5. With both maps empty
     * the chunk keeps its own id.
     */
    private int resolveEffectiveSentenceId(TaskState taskState, ParsedTaskData data) {
        if (data != null && data.hasAudioChunk() && "voice".equals(data.dataType)) {
            int latestOutputSentenceId = getLatestSentenceId(taskState.outputSentenceMap);
            int latestTranscriptionSentenceId = getLatestSentenceId(taskState.transcriptionSentenceMap);
            int expectedSentenceId = Math.max(latestOutputSentenceId, latestTranscriptionSentenceId);
            if (expectedSentenceId < 0) {
                return data.sentenceId;
            }
            if (data.sentenceId < 0) {
                return expectedSentenceId;
            }
            if (isBlank(data.text) && data.sentenceId < expectedSentenceId) {
                return expectedSentenceId;
            }
            return data.sentenceId;
        }

        return data == null ? -1 : data.sentenceId;
    }

    /**
     * Both maps are TreeMaps, so lastKey is the highest sentence id; an empty map gives -1.
     */
    private int getLatestSentenceId(Map<Integer, SentenceState> sentenceMap) {
        if (!(sentenceMap instanceof TreeMap) || sentenceMap.isEmpty()) {
            return -1;
        }
        Integer latest = ((TreeMap<Integer, SentenceState>) sentenceMap).lastKey();
        return latest == null ? -1 : latest;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Uses only finalized sentences, or all sentences if none has ended, and sets isEnd.
     */
    public HOWebSocketProcessResult onTaskFinished(String taskId) {
        return buildTaskTerminalSnapshot(taskId, true, false);
    }

    /**
     * Uses all sentences, finalized or not, and sets isStopped.
     */
    public HOWebSocketProcessResult onTaskStopped(String taskId) {
        return buildTaskTerminalSnapshot(taskId, false, true);
    }

    public void clearTask(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return;
        }
        taskStateMap.remove(taskId);
    }

    /**
     * Creates state for an unknown task, giving empty texts. It records the emitted texts, so a
     * later message with the same content returns null.
     */
    private HOWebSocketProcessResult buildTaskTerminalSnapshot(String taskId, boolean isEnd, boolean isStopped) {
        TaskState taskState = getTaskState(taskId);
        synchronized (taskState) {
            String transcriptionText = isEnd
                    ? buildFinalText(taskState.transcriptionSentenceMap)
                    : buildText(taskState.transcriptionSentenceMap);
            String outputText = isEnd
                    ? buildFinalText(taskState.outputSentenceMap)
                    : buildText(taskState.outputSentenceMap);
            HOWebSocketProcessResult result = new HOWebSocketProcessResult(
                    taskId,
                    transcriptionText,
                    outputText,
                    taskState.imageUrl,
                    "",
                    -1,
                    false,
                    isEnd,
                    isStopped
            );
            taskState.lastTranscriptionText = result.transcriptionText;
            taskState.lastOutputText = result.translationText;
            taskState.lastImageUrl = result.imageUrl;
            return result;
        }
    }

    /**
     * Emitted texts are recorded only when a result is returned. equalsValue treats null and empty
     * as equal, so an empty map never counts as a change from the initial state.
     */
    private HOWebSocketProcessResult buildSnapshotIfChanged(
            String taskId,
            TaskState taskState,
            String dataType,
            int sentenceId,
            boolean sentenceEnd,
            boolean isEnd,
            boolean isStopped,
            byte[] audioData,
            int audioSampleRate,
            String audioLanguage,
            boolean hasAudioData) {
        String transcriptionText = buildText(taskState.transcriptionSentenceMap);
        String outputText = buildText(taskState.outputSentenceMap);
        String imageUrl = taskState.imageUrl;

        boolean changed = !equalsValue(taskState.lastTranscriptionText, transcriptionText)
                || !equalsValue(taskState.lastOutputText, outputText)
                || !equalsValue(taskState.lastImageUrl, imageUrl)
                || hasAudioData
                || isEnd
                || isStopped;

        if (!changed) {
            return null;
        }

        taskState.lastTranscriptionText = transcriptionText;
        taskState.lastOutputText = outputText;
        taskState.lastImageUrl = imageUrl;

        return new HOWebSocketProcessResult(
                taskId,
                transcriptionText,
                outputText,
                imageUrl,
                dataType,
                sentenceId,
                sentenceEnd,
                isEnd,
                isStopped,
                audioData,
                audioSampleRate,
                audioLanguage
        );
    }

    /**
     * State is created on first use for any id, including the null-mapped empty key.
     */
    private TaskState getTaskState(String taskId) {
        String key = taskId == null ? "" : taskId;
        TaskState taskState = taskStateMap.get(key);
        if (taskState != null) {
            return taskState;
        }
        TaskState newState = new TaskState();
        taskStateMap.put(key, newState);
        return newState;
    }

    private boolean isRecognitionType(String dataType) {
        return "rcn".equals(dataType);
    }

    /**
     * In AI mode the same "ai" message feeds both the output text and the image URL.
     */
    private boolean isOutputTextType(String dataType) {
        if (outputMode == OutputMode.TRANSLATION) {
            return "trl".equals(dataType);
        }
        return "ai".equals(dataType);
    }

    private boolean isImageType(String dataType) {
        return outputMode == OutputMode.AI && "ai".equals(dataType);
    }

    /**
     * Uses the standard Base64 alphabet. Invalid input yields null, so the message is treated as
     * carrying no audio.
     */
    private byte[] decodeAudioData(String audioBase64) {
        if (audioBase64 == null || audioBase64.isEmpty()) {
            return null;
        }

        try {
            return Base64.getDecoder().decode(audioBase64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Negative ids are ignored. An ended sentence is replaced only by another ended version: if id
     * 2 ended as "Hello." a later partial "Hel" is dropped, while an ended "Hello there." replaces
     * it.
     */
    private void updateSentence(Map<Integer, SentenceState> sentenceMap, int sentenceId, String text, boolean sentenceEnd) {
        if (sentenceId < 0) {
            return;
        }
        SentenceState newState = new SentenceState(sentenceId, text == null ? "" : text, sentenceEnd);
        SentenceState existingState = sentenceMap.get(sentenceId);
        if (existingState == null || !existingState.sentenceEnd || newState.sentenceEnd) {
            sentenceMap.put(sentenceId, newState);
            if (newState.sentenceEnd) {
                pruneOverlappingPendingSentences(sentenceMap, newState);
            }
        }
    }

    /**
     * When a sentence ends, other pending sentences whose text lies inside it are removed as
     * duplicates. Ended "How are you?" removes pending "How are" but keeps pending "Fine". The
     * loop runs over a copy of the keys, so removing entries does not disturb it.
     */
    private void pruneOverlappingPendingSentences(Map<Integer, SentenceState> sentenceMap, SentenceState endedState) {
        if (endedState == null || endedState.text == null || endedState.text.isEmpty()) {
            return;
        }

        for (Integer existingSentenceId : sentenceMap.keySet().toArray(new Integer[0])) {
            if (existingSentenceId == null || existingSentenceId == endedState.sentenceId) {
                continue;
            }
            SentenceState existingState = sentenceMap.get(existingSentenceId);
            if (existingState == null || existingState.sentenceEnd) {
                continue;
            }
            if (isOverlappingFragment(endedState.text, existingState.text)) {
                sentenceMap.remove(existingSentenceId);
            }
        }
    }

    /**
     * True when the trimmed pending text appears anywhere in the trimmed ended text; a blank
     * pending text never matches.
     */
    private boolean isOverlappingFragment(String endedText, String pendingText) {
        if (pendingText == null || pendingText.isEmpty()) {
            return false;
        }

        String normalizedEndedText = endedText.trim();
        String normalizedPendingText = pendingText.trim();
        if (normalizedEndedText.isEmpty() || normalizedPendingText.isEmpty()) {
            return false;
        }

        return normalizedEndedText.startsWith(normalizedPendingText)
                || normalizedEndedText.endsWith(normalizedPendingText)
                || normalizedEndedText.contains(normalizedPendingText);
    }

    private String buildText(Map<Integer, SentenceState> sentenceMap) {
        return buildText(sentenceMap, false);
    }

    private String buildFinalText(Map<Integer, SentenceState> sentenceMap) {
        String finalText = buildText(sentenceMap, true);
        if (!finalText.isEmpty()) {
            return finalText;
        }
        return buildText(sentenceMap, false);
    }

    /**
     * Joins texts in ascending sentence id with no separator. With {1: "A." ended, 2: "B"
     * pending}, the full text is "A.B" and the finalized text is "A.".
     */
    private String buildText(Map<Integer, SentenceState> sentenceMap, boolean onlyFinalized) {
        if (sentenceMap.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (SentenceState state : sentenceMap.values()) {
            if (onlyFinalized && !state.sentenceEnd) {
                continue;
            }
            builder.append(state.text);
        }
        return builder.toString();
    }

    /**
     * Treats null and the empty string as the same value.
     */
    private boolean equalsValue(String left, String right) {
        if (left == null) {
            return right == null || right.isEmpty();
        }
        if (right == null) {
            return left.isEmpty();
        }
        return left.equals(right);
    }

    /**
     * Lets ParsedTaskData.from take decodeAudioData as a method reference.
     */
    private interface AudioDecoder {
        byte[] decode(String audioBase64);
    }

    private static final class SentenceState {
        private final int sentenceId;
        private final String text;
        private final boolean sentenceEnd;

        private SentenceState(int sentenceId, String text, boolean sentenceEnd) {
            this.sentenceId = sentenceId;
            this.text = text;
            this.sentenceEnd = sentenceEnd;
        }
    }

    /**
     * The last* fields hold what was last emitted and start empty, so a first message with no text
     * produces no result.
     */
    private static final class TaskState {
        private final Map<Integer, SentenceState> transcriptionSentenceMap = new TreeMap<>();
        private final Map<Integer, SentenceState> outputSentenceMap = new TreeMap<>();
        private String imageUrl = "";
        private String lastTranscriptionText = "";
        private String lastOutputText = "";
        private String lastImageUrl = "";
    }

    /**
     * One message's fields, with null strings turned into empty ones.
     */
    static final class ParsedTaskData {
        private final String dataType;
        private final int sentenceId;
        private final boolean sentenceEnd;
        private final String text;
        private final String url;
        private final byte[] audioData;
        private final int audioSampleRate;
        private final String audioLanguage;

        ParsedTaskData(String dataType, int sentenceId, boolean sentenceEnd, String text, String url,
                       byte[] audioData, int audioSampleRate, String audioLanguage) {
            this.dataType = dataType == null ? "" : dataType;
            this.sentenceId = sentenceId;
            this.sentenceEnd = sentenceEnd;
            this.text = text == null ? "" : text;
            this.url = url == null ? "" : url;
            this.audioData = audioData;
            this.audioSampleRate = audioSampleRate;
            this.audioLanguage = audioLanguage == null ? "" : audioLanguage;
        }

        private boolean hasAudioChunk() {
            return audioData != null && audioData.length > 0;
        }

        /**
         * Reads camelCase keys first and falls back to snake_case ones when the camelCase key is
         * missing or not convertible. Missing strings come back empty, and a missing rate defaults
         * to 24000 Hz. Without a decoder the message has no audio.
         */
        private static ParsedTaskData from(JSONObject dataObj, AudioDecoder decoder) {
            if (dataObj == null) {
                return null;
            }
            String dataType = dataObj.optString("type");
            int sentenceId = dataObj.optInt("sentenceId", dataObj.optInt("sentence_id", -1));
            boolean sentenceEnd = dataObj.optBoolean(
                    "sentenceEnd",
                    dataObj.optBoolean("sentence_end", false));
            String text = dataObj.optString("text");
            String url = dataObj.optString("url");
            String audioBase64 = dataObj.optString("audio");
            byte[] audioData = decoder == null ? null : decoder.decode(audioBase64);
            int audioSampleRate = dataObj.optInt("sampleRate", 24000);
            String audioLanguage = dataObj.optString("lang");
            return new ParsedTaskData(
                    dataType,
                    sentenceId,
                    sentenceEnd,
                    text,
                    url,
                    audioData,
                    audioSampleRate,
                    audioLanguage
            );
        }
    }
}
