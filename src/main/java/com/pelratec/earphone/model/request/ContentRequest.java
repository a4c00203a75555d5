/*
 * Request body with content and an optional device id.
 */
package com.pelratec.earphone.model.request;

public class ContentRequest {
    private String content;
    private String deviceId;

    /**
     * With this constructor deviceId stays null.
     */
    public ContentRequest(String content) {
        this.content = content;
    }
    public ContentRequest(String content,String deviceId) {
        this.content = content;
        this.deviceId = deviceId;
    }
}
