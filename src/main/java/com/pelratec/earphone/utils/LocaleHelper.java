/*
 * Maps a stored language id to a Locale and applies it, either through a wrapper around a new
 * configuration context or by updating the given context's resources in place. resolveLanguageCode
 * turns the legacy Hebrew and Indonesian codes and the follow-system choice into LanguageEnum ids,
 * falling back to English. getLocaleByLanguage then turns the resolved id back into a Locale. Both
 * update methods also replace the JVM default locale.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pelratec.earphone.model.entity.LanguageEnum;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Older codes that Locale can report for Hebrew and Indonesian instead of the current ISO
     * ones.
     */
    private static final String LEGACY_HEBREW = "iw";
    private static final String LEGACY_INDONESIAN = "in";

    public static ContextWrapper updateLocale(Context context, String language) {
        Locale locale = getLocaleByLanguage(language);
        // Changes the process-wide default, which other code reads, for example the Geocoder in
        // LocationHelper.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Layout direction follows the locale, so a right-to-left language such as Hebrew mirrors
        // layouts.
        config.setLayoutDirection(locale);

        // The original context's resources stay unchanged; only the returned wrapper sees the new
        // locale.
        Context configurationContext = context.createConfigurationContext(config);
        return new ContextWrapper(configurationContext);
    }

    public static Context updateLocaleForApplication(Context context, String language) {
        Locale locale = getLocaleByLanguage(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);

        // Mutates the resources of the passed context in place, so everything holding that context
        // sees the change.
        res.updateConfiguration(config, res.getDisplayMetrics());

        return context;
    }

    public static String resolveLanguageCode(String language) {
        if (LEGACY_HEBREW.equals(language)) {
            return LanguageEnum.LanguageEnumHE.id;
        }
        if (LEGACY_INDONESIAN.equals(language)) {
            return LanguageEnum.LanguageEnumID.id;
        }
        if (LanguageEnum.LanguageEnumFOLLOW_SYSTEM.id.equals(language)) {
            return resolveSystemLanguageCode();
        }
        if (LanguageEnum.LanguageEnumID.id.equals(language)) {
            return LanguageEnum.LanguageEnumID.id;
        }
        // Any id LanguageEnum does not recognise, including null, ends at English.
        if (LanguageEnum.isSupportedLanguage(language)) {
            return language;
        }
        return LanguageEnum.LanguageEnumEN.id;
    }

    public static String resolveSystemLanguageCode() {
        String systemLanguage = getSystemLocale().getLanguage();
        if (LEGACY_HEBREW.equals(systemLanguage)) {
            return LanguageEnum.LanguageEnumHE.id;
        }
        if (LEGACY_INDONESIAN.equals(systemLanguage)) {
            return LanguageEnum.LanguageEnumID.id;
        }
        if (LanguageEnum.isSupportedLanguage(systemLanguage)) {
            return systemLanguage;
        }
        return LanguageEnum.LanguageEnumEN.id;
    }

    public static Locale getLocaleByLanguage(String language) {
        String resolvedLanguage = resolveLanguageCode(language);
        if (LanguageEnum.LanguageEnumZH.id.equals(resolvedLanguage)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (LanguageEnum.LanguageEnumID.id.equals(resolvedLanguage)) {
            return new Locale(LanguageEnum.LanguageEnumID.id);
        } else if (LanguageEnum.LanguageEnumHE.id.equals(resolvedLanguage)) {
            // Hebrew is built from the legacy code, so resolveLanguageCode("iw") yields the Hebrew
            // id and comes back here as Locale("iw").
            return new Locale(LEGACY_HEBREW);
        } else {
            return new Locale(resolvedLanguage);
        }
    }

    public static Locale getSystemLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        // An empty system locale list falls back to English rather than failing on get(0).
        if (configuration.getLocales().isEmpty()) {
            return Locale.ENGLISH;
        }
        return configuration.getLocales().get(0);
    }
}
