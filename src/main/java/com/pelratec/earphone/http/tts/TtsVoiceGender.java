/*
 * Lists the two voice genders, male and female, for speech synthesis.
 */
package com.pelratec.earphone.http.tts;

public enum TtsVoiceGender {
    MALE,
    FEMALE
}
