/*
 * Speaks text through Android's built-in TextToSpeech engine, held in a lazily created singleton.
 * It picks a locale from a language hint, and a voice and pitch that lean toward the requested
 * gender. Public calls check their input and then post work to the main looper, where the engine,
 * the init flags and the pending request are changed. The engine is built on the first speak, and
 * the latest request waits in pendingSpeakRequest until the init status arrives. Progress and
 * errors go to the registered PlaybackCallback. After release, the next speak builds a new engine.
 */
package com.pelratec.earphone.http.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * desc   : 原生系统 TTS 播放器（带性别声线适配和语种探测）
 */
public final class SystemTextToVoiceManager implements TextToVoiceManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SystemTextToVoiceManager instance;
    /**
     * Every change to the fields below runs in a runnable posted here, so the flags are read and
     * written in one order without locks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextToSpeech textToSpeech;
    private PlaybackCallback callback;
    /**
     * isInitialized turns true only after a successful init status, while isInitializing stops a
     * second engine from being built while the first is still starting.
     */
    private boolean isInitialized;
    private boolean isInitializing;
    /**
     * Holds only one request: a second speak during init replaces the first, so only the last text
     * is played.
     */
    private PendingSpeakRequest pendingSpeakRequest;

    private SystemTextToVoiceManager() {}

    public static SystemTextToVoiceManager getInstance() {
        if (instance == null) {
            synchronized (SystemTextToVoiceManager.class) {
                if (instance == null) {
                    instance = new SystemTextToVoiceManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void speak(Context context, String text, String languageHint, TtsVoiceGender voiceGender) {
        if (context == null) {
            notifyError(new IllegalArgumentException("Context 不能为空"));
            return;
        }

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            notifyError(new IllegalArgumentException("内容为空"));
            return;
        }

        // The request keeps the application context, so the engine built from it is not tied to
        // the caller's screen.
        PendingSpeakRequest request = new PendingSpeakRequest(
                context.getApplicationContext(),
                text.trim(),
                safeText(languageHint),
                voiceGender == null ? TtsVoiceGender.FEMALE : voiceGender
        );

        mainHandler.post(() -> speakInternal(request));
    }

    @Override
    public void stop() {
        // Clearing the pending request means a speak that is waiting on init will not start when
        // init completes. The engine stays alive for reuse.
        mainHandler.post(() -> {
            pendingSpeakRequest = null;
            if (textToSpeech != null) {
                textToSpeech.stop();
            }
        });
    }

    @Override
    public void release() {
        // Both flags are reset so the next speak builds a new engine. If an init status is still
        // outstanding, handleInitResult later finds a null engine and reports an init failure.
        mainHandler.post(() -> {
            pendingSpeakRequest = null;
            isInitializing = false;
            isInitialized = false;
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        });
    }

    private void speakInternal(PendingSpeakRequest request) {
        // Stored before init starts so handleInitResult can play it. On a ready engine,
        // performSpeak plays it right away and clears it.
        pendingSpeakRequest = request;
        if (isInitialized && textToSpeech != null) {
            performSpeak(request);
            return;
        }

        initTextToSpeechIfNeeded(request.context);
    }

    private void initTextToSpeechIfNeeded(Context context) {
        // Returns while an init is in flight, so repeated speak calls only replace the pending
        // request.
        if (isInitialized || isInitializing) return;

        isInitializing = true;
        // The init status is posted to the main handler, so handleInitResult runs in order with
        // the other posted work.
        textToSpeech = new TextToSpeech(context, status -> mainHandler.post(() -> handleInitResult(status)));
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // The start of each utterance reports started and then stream-complete. This class
                // never calls onAudioDataReceived.
                mainHandler.post(() -> {
                    notifyPlaybackStarted();
                    notifyStreamComplete();
                });
            }

            @Override
            public void onDone(String utteranceId) {
                mainHandler.post(() -> notifyPlaybackFinished());
            }

            @Override
            public void onError(String utteranceId) {
                mainHandler.post(() -> notifyError(new IllegalStateException("系统 TTS 播放失败")));
            }

            // Both onError overloads become errors; this one adds the engine's error code to the
            // message.
            @Override
            public void onError(String utteranceId, int errorCode) {
                mainHandler.post(() -> notifyError(new IllegalStateException("系统 TTS 播放失败，错误码: " + errorCode)));
            }
        });
    }

    private void handleInitResult(int status) {
        isInitializing = false;

        // A null engine here means release ran while init was pending. It is handled like a failed
        // status: the pending request is dropped, the engine is shut down and an error is
        // reported.
        if (status != TextToSpeech.SUCCESS || textToSpeech == null) {
            isInitialized = false;
            pendingSpeakRequest = null;
            shutdownTextToSpeech();
            notifyError(new IllegalStateException("系统 TTS 初始化失败"));
            return;
        }

        isInitialized = true;
        // Sets media usage and speech content type once for each engine, before the first
        // utterance.
        textToSpeech.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());

        // Plays the request stored by speakInternal, unless stop cleared it in the meantime.
        if (pendingSpeakRequest != null) {
            performSpeak(pendingSpeakRequest);
        }
    }

    private void performSpeak(PendingSpeakRequest request) {
        if (textToSpeech == null) {
            notifyError(new IllegalStateException("系统 TTS 不可用"));
            return;
        }

        // The request is consumed before speaking, so a later init result cannot replay it. stop,
        // together with QUEUE_FLUSH in speakOnce, ends any speech already playing.
        pendingSpeakRequest = null;
        textToSpeech.stop();

        Locale targetLocale = resolveSupportedLocale(request.languageHint);
        // This is null only when neither a candidate from the hint nor the device default is
        // available; then nothing is spoken.
        if (targetLocale == null) {
            notifyError(new IllegalStateException(buildLanguageUnavailableMessage(request.languageHint)));
            return;
        }

        textToSpeech.setLanguage(targetLocale);
        applyVoiceStyle(targetLocale, request.voiceGender);

        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);

        // A fresh UUID for each call identifies the utterance to the progress listener.
        String utteranceId = UUID.randomUUID().toString();
        int result = speakOnce(request.content, params, utteranceId);
        // The second attempt sets the locale again and uses a milder pitch (0.90 for MALE, 1.10
        // otherwise, against 0.85 and 1.15 in applyVoiceStyle). It reuses the same params and
        // utterance id, and only a second failure is reported.
        if (result != TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(targetLocale);
            textToSpeech.setSpeechRate(1.0f);
            textToSpeech.setPitch(request.voiceGender == TtsVoiceGender.MALE ? 0.90f : 1.10f);
            result = speakOnce(request.content, params, utteranceId);
        }

        if (result != TextToSpeech.SUCCESS) {
            notifyError(new IllegalStateException("系统 TTS 发起播放失败"));
        }
    }

    private void applyVoiceStyle(Locale locale, TtsVoiceGender voiceGender) {
        if (textToSpeech == null) {
            return;
        }

        // The gender pitch is applied even when a matching voice is found, so a female voice still
        // gets 1.15.
        textToSpeech.setSpeechRate(1.0f);
        textToSpeech.setPitch(voiceGender == TtsVoiceGender.MALE ? 0.85f : 1.15f);

        Voice voice = findPreferredVoice(locale, voiceGender);
        if (voice != null) {
            // If the engine refuses the voice, the locale is set again so speech stays in the
            // target language.
            if (textToSpeech.setVoice(voice) != TextToSpeech.SUCCESS) {
                textToSpeech.setLanguage(locale);
            }
        }
    }

    /**
     * Scans the voices once, in the engine's order. The first usable voice for the locale becomes
     * the fallback, and the first one that also matches the gender is returned at once. The result
     * is null when no voice qualifies, which leaves the locale from setLanguage in effect.
     */
    private Voice findPreferredVoice(Locale locale, TtsVoiceGender voiceGender) {
        if (textToSpeech == null || textToSpeech.getVoices() == null || textToSpeech.getVoices().isEmpty()) {
            return null;
        }

        Voice fallbackVoice = null;
        for (Voice voice : textToSpeech.getVoices()) {
            if (voice == null || voice.getLocale() == null) {
                continue;
            }
            if (!isVoiceUsable(voice)) {
                continue;
            }
            if (!isLocaleMatched(voice.getLocale(), locale)) {
                continue;
            }

            if (fallbackVoice == null) {
                fallbackVoice = voice;
            }

            if (isGenderMatched(voice, voiceGender)) {
                return voice;
            }
        }
        return fallbackVoice;
    }

    /**
     * Rejects voices that need a network connection, and voices whose lowercased features contain
     * notinstalled, not_installed or network. A voice with no features counts as usable.
     */
    private boolean isVoiceUsable(Voice voice) {
        if (voice.isNetworkConnectionRequired()) {
            return false;
        }

        Set<String> features = voice.getFeatures();
        if (features == null || features.isEmpty()) {
            return true;
        }

        for (String feature : features) {
            String normalized = safeText(feature).toLowerCase(Locale.US);
            if (normalized.contains("notinstalled")
                    || normalized.contains("not_installed")
                    || normalized.contains("requiresnetwork")
                    || normalized.contains("network")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The languages must be equal. A target of en-US accepts en-US and country-less en voices but
     * rejects en-GB, while a target of plain en accepts any en voice.
     */
    private boolean isLocaleMatched(Locale voiceLocale, Locale targetLocale) {
        if (!TextUtils.equals(safeText(voiceLocale.getLanguage()), safeText(targetLocale.getLanguage()))) {
            return false;
        }

        String targetCountry = safeText(targetLocale.getCountry());
        if (TextUtils.isEmpty(targetCountry)) {
            return true;
        }

        String voiceCountry = safeText(voiceLocale.getCountry());
        return TextUtils.isEmpty(voiceCountry) || TextUtils.equals(voiceCountry, targetCountry);
    }

    /**
     * Matches when any token appears as a substring of the lowercased name-and-features profile.
     * Every gender other than MALE uses the female tokens.
     */
    private boolean isGenderMatched(Voice voice, TtsVoiceGender voiceGender) {
        String profile = buildVoiceProfile(voice);
        String[] tokens = voiceGender == TtsVoiceGender.MALE
                ? new String[]{"male", "man", "boy", "masculine"}
                : new String[]{"female", "woman", "girl", "feminine"};

        for (String token : tokens) {
            if (profile.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the lowercased name followed by each feature after a space, for example "voicename
     * feature1 feature2".
     */
    private String buildVoiceProfile(Voice voice) {
        StringBuilder builder = new StringBuilder();
        builder.append(safeText(voice.getName()).toLowerCase(Locale.US));

        Set<String> features = voice.getFeatures();
        if (features != null && !features.isEmpty()) {
            for (String feature : features) {
                builder.append(' ').append(safeText(feature).toLowerCase(Locale.US));
            }
        }
        return builder.toString();
    }

    /**
     * A blank hint or "auto" gives the device default. Otherwise underscores become hyphens and
     * the tag is parsed, and if the parsed language is empty the whole string becomes the
     * language.
     */
    private Locale resolveLocale(String languageHint) {
        String normalized = safeText(languageHint).trim();
        if (TextUtils.isEmpty(normalized) || TextUtils.equals("auto", normalized)) {
            return Locale.getDefault();
        }

        normalized = normalized.replace('_', '-');
        Locale locale = Locale.forLanguageTag(normalized);
        if (!TextUtils.isEmpty(locale.getLanguage())) {
            return locale;
        }

        return new Locale(normalized);
    }

    private String safeText(String value) {
        return value == null ? "" : value;
    }

    private void notifyStreamComplete() {
        if (callback != null) {
            callback.onStreamComplete();
        }
    }

    private void notifyPlaybackStarted() {
        if (callback != null) {
            callback.onPlaybackStarted();
        }
    }

    private void notifyPlaybackFinished() {
        if (callback != null) {
            callback.onPlaybackFinished();
        }
    }

    private void notifyError(Exception error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private int speakOnce(String text, Bundle params, String utteranceId) {
        if (textToSpeech == null) {
            return TextToSpeech.ERROR;
        }
        // QUEUE_FLUSH drops any utterance still queued. When the engine is gone, ERROR is returned
        // so the caller treats the call as a failed attempt.
        return textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
    }

    private void shutdownTextToSpeech() {
        if (textToSpeech == null) {
            return;
        }
        textToSpeech.stop();
        textToSpeech.shutdown();
        textToSpeech = null;
    }

    /**
     * Tries the candidates from the hint in order, then the device default, and returns null if
     * none is available.
     */
    private Locale resolveSupportedLocale(String languageHint) {
        if (textToSpeech == null) {
            return null;
        }

        List<Locale> candidates = buildLocaleCandidates(languageHint);
        for (Locale candidate : candidates) {
            if (isLocaleAvailable(candidate)) {
                return candidate;
            }
        }

        Locale systemLocale = Locale.getDefault();
        if (isLocaleAvailable(systemLocale)) {
            return systemLocale;
        }
        return null;
    }

    private boolean isLocaleAvailable(Locale locale) {
        if (textToSpeech == null) {
            return false;
        }
        // LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE (0, 1, 2) pass.
        // The negative codes for missing data or an unsupported language fail.
        return textToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
    }

    /**
     * The LinkedHashSet keeps insertion order and drops repeated tags. For example, "zh_CN" gives
     * zh-CN then zh, "fr" gives only fr, and blank or "auto" gives only the device default.
     */
    private List<Locale> buildLocaleCandidates(String languageHint) {
        LinkedHashSet<String> candidateTags = new LinkedHashSet<>();
        String normalized = safeText(languageHint).trim().replace('_', '-');
        if (TextUtils.isEmpty(normalized) || TextUtils.equals("auto", normalized)) {
            return new ArrayList<>(Collections.singletonList(Locale.getDefault()));
        }

        candidateTags.add(normalized);
        String language = extractLanguage(normalized);
        String country = extractCountry(normalized);

        // Hebrew is tried under both its current code and its legacy code iw. For example, "he"
        // gives he, he-IL, iw-IL, iw.
        if (TextUtils.equals(language, "he") || TextUtils.equals(language, "iw")) {
            addHebrewCandidateTags(candidateTags, country);
        } else if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            candidateTags.add(language);
        }

        List<Locale> result = new ArrayList<>();
        for (String tag : candidateTags) {
            Locale locale = toLocale(tag);
            if (locale != null && !TextUtils.isEmpty(locale.getLanguage())) {
                result.add(locale);
            }
        }

        // Falls back to the device default when every tag fails to form a locale with a language.
        if (result.isEmpty()) {
            result.add(Locale.getDefault());
        }
        return result;
    }

    private void addHebrewCandidateTags(LinkedHashSet<String> candidateTags, String country) {
        // A missing country defaults to IL, and a given one is uppercased, so "he-il" adds he-IL
        // and iw-IL.
        String normalizedCountry = TextUtils.isEmpty(country) ? "IL" : country.toUpperCase(Locale.US);
        candidateTags.add("he-" + normalizedCountry);
        candidateTags.add("iw-" + normalizedCountry);
        candidateTags.add("he");
        candidateTags.add("iw");
    }

    /**
     * Parses a well-formed tag directly. When the parsed language is empty, it builds the locale
     * from the hyphen-split parts. It returns null for a blank tag or an empty first part.
     */
    private Locale toLocale(String languageTag) {
        String normalized = safeText(languageTag).trim().replace('_', '-');
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }

        Locale locale = Locale.forLanguageTag(normalized);
        if (!TextUtils.isEmpty(locale.getLanguage())) {
            return locale;
        }

        String language = extractLanguage(normalized);
        String country = extractCountry(normalized);
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        if (TextUtils.isEmpty(country)) {
            return new Locale(language);
        }
        return new Locale(language, country);
    }

    /**
     * "EN-us" gives "en". "-" splits to an empty array and gives "".
     */
    private String extractLanguage(String languageTag) {
        String[] parts = safeText(languageTag).split("-");
        if (parts.length == 0) {
            return "";
        }
        return safeText(parts[0]).toLowerCase(Locale.US);
    }

    /**
     * "en-us" gives "US", while "en" gives null, which callers treat as no country.
     */
    private String extractCountry(String languageTag) {
        String[] parts = safeText(languageTag).split("-");
        if (parts.length < 2) {
            return null;
        }
        return safeText(parts[1]).toUpperCase(Locale.US);
    }

    /**
     * Blank or "auto" reports missing language data, he or iw gets a Hebrew-specific message, and
     * any other hint is quoted as it was trimmed.
     */
    private String buildLanguageUnavailableMessage(String languageHint) {
        String normalized = safeText(languageHint).trim();
        if (TextUtils.isEmpty(normalized) || TextUtils.equals("auto", normalized)) {
            return "系统 TTS 缺少可用语言数据";
        }

        String language = extractLanguage(normalized.replace('_', '-'));
        if (TextUtils.equals(language, "he") || TextUtils.equals(language, "iw")) {
            return "当前设备系统 TTS 未安装希伯来语语音数据";
        }

        return "当前设备系统 TTS 不支持语种: " + normalized;
    }

    /**
     * An immutable snapshot of one speak call, held in pendingSpeakRequest while the engine
     * initializes.
     */
    private static final class PendingSpeakRequest {
        private final Context context;
        private final String content;
        private final String languageHint;
        private final TtsVoiceGender voiceGender;

        private PendingSpeakRequest(Context context, String content, String languageHint, TtsVoiceGender voiceGender) {
            this.context = context;
            this.content = content;
            this.languageHint = languageHint;
            this.voiceGender = voiceGender;
        }
    }
}
