/*
 * A speech player: register a callback, speak text by language and gender, stop, release.
 */
package com.pelratec.earphone.http.tts;

import android.content.Context;

public interface TextToVoiceManager {

    void setCallback(PlaybackCallback callback);

    void speak(Context context, String text, String languageHint, TtsVoiceGender voiceGender);

    void stop();

    void release();
}
