/*
 * Holds the state of one message in an AI exchange: sent and received text, avatar, image, voice
 * link, language, and flags for response and display progress. Each of the three constructors
 * fills a different subset of fields. Every other field keeps its Java default or initializer
 * until a setter runs. Image loading is tracked by a state code from the three constants, plus a
 * retry count, token, error reason and completion flag. Four streaming fields hold markdown and
 * plain-text pieces and, unlike the rest, never hold null.
 */
package com.pelratec.earphone.model.entity;

import android.graphics.Bitmap;

public class AIEntity {
    /**
     * Codes for imageState. A new entity starts at IMAGE_STATE_SUCCESS (0), so a loading state
     * must be set explicitly with setImageState.
     */
    public static final int IMAGE_STATE_SUCCESS = 0;
    public static final int IMAGE_STATE_LOADING = 1;
    public static final int IMAGE_STATE_FAILED = 2;
    /**
     * Kind code passed in by every constructor; its values are defined by callers and are not
     * checked here.
     */
    private int type;
    private String avatarUrl;//头像地址
    private String requestContent;//发送文本
    private String content;//接收文本
    private String languageCode;//语言代码
    private boolean responseCompleted;//响应完成
    private boolean displayCompleted;//显示完成
    /**
     * Set only by the first constructor or setBitmap; the two text constructors leave it null.
     */
    private Bitmap bitmap;//图片
    private String voiceUrl;//语音地址
    // 图片加载状态: 0=成功, 1=loading, 2=失败
    private int imageState = IMAGE_STATE_SUCCESS;
    // 状态文本
    private String statusText;
    // 标记是否需要展示等待态
    private boolean waitingPlaceholder;
    // 图片加载是否已完成（展示或失败）
    private boolean imageLoadCompleted;
    // 图片加载已重试次数
    private int imageLoadRetryCount;
    // 图片加载请求Token
    private long imageLoadToken;
    // 图片加载失败原因
    private String imageLoadErrorReason;
    /**
     * These four start empty, and each of their setters turns null into empty. Their getters
     * therefore never return null, and callers may concatenate them or test their length without a
     * null check.
     */
    private String streamStableMarkdown = "";
    private String streamTailPlainText = "";
    private String streamCommittedTableMarkdown = "";
    private String streamTableDraftRow = "";

    /**
     * Image or voice message: content and requestContent stay null.
     */
    public AIEntity(String avatarUrl, Bitmap bitmap, String voiceUrl, int type) {
        this.avatarUrl = avatarUrl;
        this.bitmap = bitmap;
        this.voiceUrl = voiceUrl;
        this.type = type;
    }

    /**
     * Text-only message: bitmap and voiceUrl stay null.
     */
    public AIEntity(String avatarUrl, String content, int type) {
        this.avatarUrl = avatarUrl;
        this.content = content;
        this.type = type;
    }

    /**
     * Text message with a voice link; bitmap stays null.
     */
    public AIEntity(String avatarUrl, String content, String voiceUrl, int type) {
        this.avatarUrl = avatarUrl;
        this.content = content;
        this.voiceUrl = voiceUrl;
        this.type = type;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isResponseCompleted() {
        return responseCompleted;
    }

    /**
     * Independent of displayCompleted; setting one never changes the other.
     */
    public void setResponseCompleted(boolean responseCompleted) {
        this.responseCompleted = responseCompleted;
    }

    public boolean isDisplayCompleted() {
        return displayCompleted;
    }

    public void setDisplayCompleted(boolean displayCompleted) {
        this.displayCompleted = displayCompleted;
    }

    public String getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }

    public int getImageState() {
        return imageState;
    }

    /**
     * Any int is accepted; nothing restricts the value to the three IMAGE_STATE constants.
     */
    public void setImageState(int imageState) {
        this.imageState = imageState;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean isWaitingPlaceholder() {
        return waitingPlaceholder;
    }

    public void setWaitingPlaceholder(boolean waitingPlaceholder) {
        this.waitingPlaceholder = waitingPlaceholder;
    }

    public boolean isImageLoadCompleted() {
        return imageLoadCompleted;
    }

    public void setImageLoadCompleted(boolean imageLoadCompleted) {
        this.imageLoadCompleted = imageLoadCompleted;
    }

    public int getImageLoadRetryCount() {
        return imageLoadRetryCount;
    }

    /**
     * No upper bound or negative check is applied; the count starts at 0.
     */
    public void setImageLoadRetryCount(int imageLoadRetryCount) {
        this.imageLoadRetryCount = imageLoadRetryCount;
    }

    public long getImageLoadToken() {
        return imageLoadToken;
    }

    /**
     * Stored as given, with no check against the previous value; a new entity starts at 0.
     */
    public void setImageLoadToken(long imageLoadToken) {
        this.imageLoadToken = imageLoadToken;
    }

    public String getImageLoadErrorReason() {
        return imageLoadErrorReason;
    }

    public void setImageLoadErrorReason(String imageLoadErrorReason) {
        this.imageLoadErrorReason = imageLoadErrorReason;
    }

    public String getStreamStableMarkdown() {
        return streamStableMarkdown;
    }

    public void setStreamStableMarkdown(String streamStableMarkdown) {
        // A null argument becomes "": after setStreamStableMarkdown(null),
        // getStreamStableMarkdown() returns "" rather than null.
        this.streamStableMarkdown = streamStableMarkdown == null ? "" : streamStableMarkdown;
    }

    public String getStreamTailPlainText() {
        return streamTailPlainText;
    }

    public void setStreamTailPlainText(String streamTailPlainText) {
        this.streamTailPlainText = streamTailPlainText == null ? "" : streamTailPlainText;
    }

    public String getStreamCommittedTableMarkdown() {
        return streamCommittedTableMarkdown;
    }

    public void setStreamCommittedTableMarkdown(String streamCommittedTableMarkdown) {
        this.streamCommittedTableMarkdown = streamCommittedTableMarkdown == null ? "" : streamCommittedTableMarkdown;
    }

    public String getStreamTableDraftRow() {
        return streamTableDraftRow;
    }

    public void setStreamTableDraftRow(String streamTableDraftRow) {
        this.streamTableDraftRow = streamTableDraftRow == null ? "" : streamTableDraftRow;
    }
}
