/*
 * Holds one text translation call: the device it is made for, the source and target language
 * values, and the text to translate.
 */
package com.pelratec.earphone.model.request;

/**
 * Text translation body.
 */
public class TranslationRequest {
    private String deviceId;
    private String fromLang;
    private String toLang;
    private String content;

    public TranslationRequest(String deviceId, String fromLang, String toLang, String content) {
        this.deviceId = deviceId;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.content = content;
    }
}
