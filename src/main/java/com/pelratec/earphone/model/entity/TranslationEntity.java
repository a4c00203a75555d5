/*
 * Carries one translation item: source text, translated result, an audio link and cache key, the
 * spoken language and a task id, plus flags for sentence end, playing state and a playback queue.
 * Every field has a getter and a setter, and no method links one field to another, so callers must
 * keep the flags consistent. One constructor sets content and result; the other leaves all
 * references null.
 */
package com.pelratec.earphone.model.entity;

public class TranslationEntity {
    private String content;
    private String result;
    private String url;
    private boolean isPlayer;
    /**
     * Both indices start at -1 rather than 0, so an item with no assigned sentence or list
     * position can be told apart from the first one.
     */
    private int sentenceId = -1;
    private int adapterPosition = -1;
    /**
     * These flags start false and change only through their setters.
     */
    private boolean sentenceEnd;
    private boolean playing;
    private String speakLanguage;
    private String taskId;
    private String audioCacheKey;
    /**
     * queuedForPlayback and playedForPlayback are independent; setting one leaves the other as it
     * was.
     */
    private boolean queuedForPlayback;
    private boolean playedForPlayback;
    public TranslationEntity(String content, String result) {
        this.content = content;
        this.result = result;
    }
    /**
     * Leaves content and result null, along with every other reference field.
     */
    public TranslationEntity(){}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isPlayer() {
        return isPlayer;
    }

    public void setPlayer(boolean player) {
        isPlayer = player;
    }

    public int getSentenceId() {
        return sentenceId;
    }

    public void setSentenceId(int sentenceId) {
        this.sentenceId = sentenceId;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public boolean isSentenceEnd() {
        return sentenceEnd;
    }

    public void setSentenceEnd(boolean sentenceEnd) {
        this.sentenceEnd = sentenceEnd;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getSpeakLanguage() {
        return speakLanguage;
    }

    public void setSpeakLanguage(String speakLanguage) {
        this.speakLanguage = speakLanguage;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getAudioCacheKey() {
        return audioCacheKey;
    }

    public void setAudioCacheKey(String audioCacheKey) {
        this.audioCacheKey = audioCacheKey;
    }

    public boolean isQueuedForPlayback() {
        return queuedForPlayback;
    }

    public void setQueuedForPlayback(boolean queuedForPlayback) {
        this.queuedForPlayback = queuedForPlayback;
    }

    public boolean isPlayedForPlayback() {
        return playedForPlayback;
    }

    public void setPlayedForPlayback(boolean playedForPlayback) {
        this.playedForPlayback = playedForPlayback;
    }
}
