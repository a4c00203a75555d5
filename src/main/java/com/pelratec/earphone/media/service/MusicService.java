/*
 * Bound service that keeps one MediaPlayer and an in-memory list of five tracks, plus a current
 * list index and a play mode that decides what happens when a track finishes. Clients get the
 * service through MusicBinder and call play, pause, resume, stop, next and previous. Play, next,
 * previous and repeat-one completion go through playCurrent, which restarts from the current
 * index. The isPlaying and isPaused fields track state alongside the player, and resume uses
 * isPaused to tell a pause from a stop.
 */
package com.pelratec.earphone.media.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service {
    private MediaPlayer mediaPlayer;
    private IBinder binder = new MusicBinder();
    private List<MusicItem> musicList = new ArrayList<>();
    /**
     * Index into musicList, not a time offset; getCurrentProgress gives the playback time.
     */
    private int currentPosition = 0;  // 当前播放位置
    private boolean isPlaying = false;
    private boolean isPaused = false;

    // 播放模式
    public static final int MODE_ONCE = 0;      // 播放一次
    public static final int MODE_REPEAT_ONE = 1; // 单曲循环

    private int playMode = MODE_ONCE;  // 默认播放一次

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class MusicBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        initMusicList();
        setupMediaPlayerListeners();
    }

    private void initMusicList() {
        // 模拟5首本地音乐
        musicList.add(new MusicItem("歌曲1", "歌手1", ""));
        musicList.add(new MusicItem("歌曲2", "歌手2", ""));
        musicList.add(new MusicItem("歌曲3", "歌手3", ""));
        musicList.add(new MusicItem("歌曲4", "歌手4", ""));
        musicList.add(new MusicItem("歌曲5", "歌手5", ""));
    }

    private void setupMediaPlayerListeners() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Any mode value other than the two constants leaves the player as it is after
                // completion, without touching the flags.
                switch (playMode) {
                    case MODE_ONCE:
                        stop();  // 单个一次完全停止
                        break;
                    case MODE_REPEAT_ONE:
                        playCurrent();  // 单个循环
                        break;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("MusicService", "播放错误: " + what + ", " + extra);
                // Returning false marks the error unhandled, so MediaPlayer then calls the
                // completion listener, which applies the play mode.
                return false;
            }
        });
    }

    public void play(int position) {
        if (position >= 0 && position < musicList.size()) {
            currentPosition = position;
            playCurrent();
        }
    }

    /**
     * Each call runs reset and prepare before start. isPlaying is set only after start succeeds,
     * so a caught exception leaves it as it was, while isPaused has already been cleared.
     */
    private void playCurrent() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            isPaused = false;
            mediaPlayer.reset();
            // 这里使用模拟数据，未设置音乐资源路径
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
            isPaused = true;
        }
    }

    public void resume() {
        // isPaused is needed because a player halted by stop cannot start again without preparing,
        // so resume only continues after pause.
        if (!mediaPlayer.isPlaying() && isPaused) {
            mediaPlayer.start();
            isPlaying = true;
            isPaused = false;
        }
    }

    public void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        isPlaying = false;
        isPaused = false;
    }

    public void next() {
        // Wraps around: with five tracks, next from index 4 goes to 0, and previous from 0 goes to
        // 4.
        if (currentPosition < musicList.size() - 1) {
            currentPosition++;
        } else {
            currentPosition = 0;
        }
        playCurrent();
    }

    public void previous() {
        if (currentPosition > 0) {
            currentPosition--;
        } else {
            currentPosition = musicList.size() - 1;
        }
        playCurrent();
    }

    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setPlayMode(int mode) {
        this.playMode = mode;
    }

    public int getPlayMode() {
        return playMode;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public MusicItem getCurrentMusic() {
        if (currentPosition >= 0 && currentPosition < musicList.size()) {
            return musicList.get(currentPosition);
        }
        return null;
    }

    public List<MusicItem> getMusicList() {
        return musicList;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentProgress() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
