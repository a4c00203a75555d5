package com.pelratec.earphone.model.entity;

import com.pelratec.earphone.utils.TranslationLanguageHelper;

/**
 * A language choice in the translation selector; toString gives the label shown by list popups.
 */
public class TranslationLanguageOption {
    private final String value;
    private final String label;

    public TranslationLanguageOption(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Whether this option is auto-detect is decided by TranslationLanguageHelper from the value,
     * never from the label.
     */
    public boolean isAutoDetect() {
        return TranslationLanguageHelper.isAutoLanguage(value);
    }

    /**
     * List popups print this, so it must stay the bare label.
     */
    @Override
    public String toString() {
        return label;
    }
}
