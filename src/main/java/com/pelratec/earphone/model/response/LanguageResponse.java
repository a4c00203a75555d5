package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * Supported languages: value is the language code, label its display name.
 */
public class LanguageResponse extends ApiResponse<List<LanguageResponse.DataBean>> {

    /**
     * Match and store by value; label is display text only.
     */
    public static class DataBean {
        private String value;
        private String label;

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }
}
