/*
 * Plays one audio source at a time through a single shared MediaPlayer and keeps playback in step
 * with audio focus. play resets the player and prepares it asynchronously. onPrepared starts
 * playback and notifies listeners, and completion notifies them and gives focus back. Focus is
 * requested in play and start and abandoned in pause, stop and on completion, while system focus
 * changes resume, pause or stop the player. release tears everything down and clears the
 * singleton, so the next getInstance builds a new player.
 */
package com.pelratec.earphone.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    private static AudioPlayer instance;

    /**
     * The first context passed is kept, and contexts passed on later calls are ignored.
     */
    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    private Context context;
    private MediaPlayer mediaPlayer;
    private List<AudioPlayerListener> listeners;

    private AudioManager audioManager;
    private boolean audioFocusGranted = false;
    /**
     * Set only when stop() halts a player that was playing; start() then prepares again instead of
     * calling start directly.
     */
    private boolean stopped = false;

    private AudioPlayer(Context context) {
        listeners = new ArrayList<>();
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addListener(AudioPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calling reset first lets a new source replace one that is still playing. Playback begins
     * later in onPrepared, not when this method returns.
     */
    public void play(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            mediaPlayer.reset();
            stopped = false;
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            requestAudioFocus();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    public void start() {
        if (stopped) {
            // A stopped player must be prepared again; playback then starts in onPrepared.
            stopped = false;
            mediaPlayer.prepareAsync();
        } else if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        requestAudioFocus();
    }

    /**
     * Milliseconds are cut down to whole seconds, so 61500 ms is reported as 61.
     */
    public int getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition() / 1000;
    }

    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration() / 1000;
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        abandonAudioFocus();
    }

    public void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            stopped = true;
        }
        abandonAudioFocus();
    }

    /**
     * Once this runs, the instance is finished, and getInstance returns a new player.
     */
    public void release() {
        stop();
        mediaPlayer.release();
        mediaPlayer = null;
        audioManager = null;
        instance = null;
    }

    /**
     * A denied request leaves the flag false, so the next play or start asks for focus again.
     */
    private void requestAudioFocus() {
        if (!audioFocusGranted) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonAudioFocus() {
        if (audioFocusGranted) {
            audioManager.abandonAudioFocus(this);
            audioFocusGranted = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        for (AudioPlayerListener listener : listeners) {
            listener.onAudioPlayerStart();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (AudioPlayerListener listener : listeners) {
            listener.onAudioPlayerStop();
        }
        abandonAudioFocus();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss or duck only pauses playback, while a permanent loss goes through
        // stop() and so also abandons focus.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mediaPlayer.start();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                stop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mediaPlayer.pause();
                break;
        }
    }

    public interface AudioPlayerListener {
        void onAudioPlayerStart();
        void onAudioPlayerStop();
    }

}
