/*
 * Same shape as LanguageEntity for the voice table: value and label are set only by the
 * constructor and exposed through getters.
 */
package com.pelratec.earphone.model.entity;

/**
 * A voice-translation language (table hotxsz_language_voice, key value).
 */
public class LanguageVoiceEntity {
    private String value;
    private String label;

    public LanguageVoiceEntity(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
