/*
 * Reduces language codes to base codes and uses them to check a manual language pair and to choose
 * a translation direction from the language detected in text.
 */
package com.pelratec.earphone.utils;

public final class TranslationLanguageHelper {

    private static final String AUTO_LANGUAGE = "auto";

    private TranslationLanguageHelper() {
    }

    public static boolean isValidManualLanguagePair(String sourceLanguage, String targetLanguage) {
        // "en-US" with "en_GB" fails because both reduce to "en"; "AUTO" on either side also
        // fails, since the check ignores case.
        return !isEmpty(sourceLanguage)
                && !isEmpty(targetLanguage)
                && !isAutoLanguage(sourceLanguage)
                && !isAutoLanguage(targetLanguage)
                && !isSameLanguage(sourceLanguage, targetLanguage);
    }

    public static boolean isAutoLanguage(String language) {
        return AUTO_LANGUAGE.equalsIgnoreCase(normalizeLanguage(language));
    }

    public static boolean isSameLanguage(String left, String right) {
        String normalizedLeft = normalizeLanguage(left);
        String normalizedRight = normalizeLanguage(right);
        // Two empty codes are not treated as the same language.
        if (isEmpty(normalizedLeft) || isEmpty(normalizedRight)) {
            return false;
        }
        return normalizedLeft.equals(normalizedRight);
    }

    public static String normalizeLanguage(String language) {
        if (isEmpty(language)) {
            return "";
        }
        // The "zh" check runs before lowercasing on the trimmed code, so "zh-TW" and "zh_Hant"
        // return "zh"; "ZH-TW" still ends up as "zh" through the base-code path.
        String normalized = language.trim().replace('_', '-');
        if (normalized.startsWith("zh")) {
            return "zh";
        }
        int separatorIndex = normalized.indexOf('-');
        // The index must be above 0, so a code starting with "-" is kept whole; "pt_BR" becomes
        // "pt-BR" and then "pt".
        String baseLanguage = separatorIndex > 0 ? normalized.substring(0, separatorIndex) : normalized;
        baseLanguage = baseLanguage.toLowerCase();
        // The old codes "in" and "iw" are mapped to "id" and "he" so they compare equal to the
        // newer codes.
        if ("in".equals(baseLanguage)) {
            return "id";
        }
        if ("iw".equals(baseLanguage)) {
            return "he";
        }
        return baseLanguage;
    }

    public static TranslationDirection resolveDirectionByText(
            String text,
            String manualLanguageA,
            String manualLanguageB
    ) {
        String detectedLanguage = LanguageDetector.detect(text);
        return resolveDirectionByDetectedLanguage(detectedLanguage, manualLanguageA, manualLanguageB);
    }

    /**
     * Returns null when the pair is invalid, nothing was detected, or the detected language
     * matches neither side. With A "zh-CN", B "en" and detected "en-US", the result has source
     * "en", target "zh-CN" and detected "en"; the original manual strings are returned, not their
     * normalized forms.
     */
    public static TranslationDirection resolveDirectionByDetectedLanguage(
            String detectedLanguage,
            String manualLanguageA,
            String manualLanguageB
    ) {
        if (!isValidManualLanguagePair(manualLanguageA, manualLanguageB)) {
            return null;
        }

        String normalizedDetectedLanguage = normalizeLanguage(detectedLanguage);
        String normalizedManualLanguageA = normalizeLanguage(manualLanguageA);
        String normalizedManualLanguageB = normalizeLanguage(manualLanguageB);
        if (isEmpty(normalizedDetectedLanguage)) {
            return null;
        }
        if (normalizedDetectedLanguage.equals(normalizedManualLanguageA)) {
            return new TranslationDirection(manualLanguageA, manualLanguageB, normalizedDetectedLanguage);
        }
        if (normalizedDetectedLanguage.equals(normalizedManualLanguageB)) {
            return new TranslationDirection(manualLanguageB, manualLanguageA, normalizedDetectedLanguage);
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static final class TranslationDirection {

        private final String sourceLanguage;
        private final String targetLanguage;
        private final String detectedLanguage;

        public TranslationDirection(
                String sourceLanguage,
                String targetLanguage,
                String detectedLanguage
        ) {
            this.sourceLanguage = sourceLanguage;
            this.targetLanguage = targetLanguage;
            this.detectedLanguage = detectedLanguage;
        }

        public String getSourceLanguage() {
            return sourceLanguage;
        }

        public String getTargetLanguage() {
            return targetLanguage;
        }

        public String getDetectedLanguage() {
            return detectedLanguage;
        }
    }
}
