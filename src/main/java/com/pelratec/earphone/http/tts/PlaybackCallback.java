/*
 * Events a speech player reports: start, finish, stream end, errors and audio bytes.
 */
package com.pelratec.earphone.http.tts;

public interface PlaybackCallback {
    void onPlaybackStarted();
    void onPlaybackFinished();
    void onStreamComplete();
    void onError(Exception e);
    void onAudioDataReceived(byte[] audioData);
}
