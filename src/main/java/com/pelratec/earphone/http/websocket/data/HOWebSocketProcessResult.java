/*
 * Value object carrying one snapshot of a task: accumulated transcription and output text, image
 * URL, the sentence it came from, end and stop flags, and an optional audio chunk with its rate
 * and language. The shorter constructors fill unused fields with empty strings, sentenceId -1,
 * false flags, no audio and rate 0.
 */
package com.pelratec.earphone.http.websocket.data;

public class HOWebSocketProcessResult {
    public final String taskId;
    public final String transcriptionText;
    public final String translationText;
    public final String imageUrl;
    public final String dataType;
    public final int sentenceId;
    public final boolean sentenceEnd;
    /**
     * The only non-final field, so it can still be changed after construction.
     */
    public boolean isEnd;
    public final boolean isStopped;
    /**
     * Stored as given; null when the snapshot has no audio.
     */
    public final byte[] audioData;
    /**
     * 0 in results built by the shorter constructors.
     */
    public final int audioSampleRate;
    public final String audioLanguage;

    public HOWebSocketProcessResult(String transcriptionText, String translationText) {
        this("", transcriptionText, translationText, "", "", -1, false, false, false, null, 0, "");
    }

    public HOWebSocketProcessResult(String transcriptionText, String translationText, boolean isEnd) {
        this("", transcriptionText, translationText, "", "", -1, false, isEnd, false, null, 0, "");
    }

    public HOWebSocketProcessResult(String taskId, String transcriptionText, String translationText,
                                    String imageUrl, String dataType, int sentenceId, boolean sentenceEnd,
                                    boolean isEnd, boolean isStopped) {
        this(taskId, transcriptionText, translationText, imageUrl, dataType, sentenceId, sentenceEnd,
                isEnd, isStopped, null, 0, "");
    }

    /**
     * Only audioLanguage turns null into empty; the other strings are kept exactly as passed.
     */
    public HOWebSocketProcessResult(String taskId, String transcriptionText, String translationText,
                                    String imageUrl, String dataType, int sentenceId, boolean sentenceEnd,
                                    boolean isEnd, boolean isStopped,
                                    byte[] audioData, int audioSampleRate, String audioLanguage) {
        this.taskId = taskId;
        this.transcriptionText = transcriptionText;
        this.translationText = translationText;
        this.imageUrl = imageUrl;
        this.dataType = dataType;
        this.sentenceId = sentenceId;
        this.sentenceEnd = sentenceEnd;
        this.isEnd = isEnd;
        this.isStopped = isStopped;
        this.audioData = audioData;
        this.audioSampleRate = audioSampleRate;
        this.audioLanguage = audioLanguage == null ? "" : audioLanguage;
    }

    /**
     * True only for a non-null array with at least one byte.
     */
    public boolean hasAudioData() {
        return audioData != null && audioData.length > 0;
    }
}
