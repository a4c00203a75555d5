/*
 * One row of value and label; LanguageDao_Impl builds these from query results, passing null for
 * any column that is SQL NULL.
 */
package com.pelratec.earphone.model.entity;

/**
 * A text-translation language (table hotxsz_language, key value).
 */
public class LanguageEntity {
    private String value;
    private String label;

    public LanguageEntity(String value, String label) {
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
