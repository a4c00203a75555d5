/*
 * Lists AudioEntity tracks and plays one at a time through the AudioPlayer instance.
 * playingPosition holds the row that is playing, or -1 when none is. setSelectItem either pauses
 * the current track or starts another one, and the player's start and stop callbacks and
 * pauseAudio update that state and rebind all rows. Binding the playing row hands its time view to
 * updatePlayingProgress, which posts a main-thread runnable every second to show the remaining
 * time and report it through OnUpdateTime. release stops the countdown and releases the player.
 */
package com.pelratec.earphone.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.action.HandlerAction;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.media.AudioPlayer;
import com.pelratec.earphone.model.entity.AudioEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class MusicAdapter extends AppAdapter<AudioEntity> {
    private AudioPlayer audioPlayer;
    /**
     * Adapter index of the playing track. -1 means none, and both pause and stop set it back to
     * -1.
     */
    private int playingPosition = -1;
    /**
     * Bound to the main looper so the progress runnable can write to views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateTimeRunnable;
    /**
     * The time view currently receiving countdown text, or null. onBindView compares it to spot a
     * recycled holder that used to be the playing row.
     */
    private TextView playingTimeView;
    private OnUpdateTime onUpdateTime;
    private boolean isShowFavorite;

    /**
     * Listener outside the list. onUpdate receives the same formatted remaining time shown in the
     * row. onPlayStatus receives true when playback starts and false on pause or stop.
     */
    public interface OnUpdateTime {
        void onUpdate(String updateTime);

        void onPlayStatus(boolean isPlay);
    }

    public MusicAdapter(@NonNull Context context, boolean isShowFavorite) {
        super(context);
        this.isShowFavorite = isShowFavorite;
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH();
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(@NonNull Context context) {
        GridSpaceDecoration decoration = new GridSpaceDecoration(1, DensyUtil.dp2px(context, 14), true);
        getRecyclerView().addItemDecoration(decoration);
        return super.generateDefaultLayoutManager(context);
    }

    public final class VH extends BaseAdapter<?>.ViewHolder implements HandlerAction {
        private ImageView mIvFavorite;
        private TextView mTvMusicName;
        private ImageView mIvPlayer;
        private TextView mTvMusicTime;
        private LinearLayout mLLMusic;

        public VH() {
            super(R.layout.view_item_worship_music);
            mLLMusic = findViewById(R.id.ll_music);
            mIvFavorite = findViewById(R.id.iv_favorite);
            mTvMusicName = findViewById(R.id.tv_music_name);
            mIvPlayer = findViewById(R.id.iv_player);
            mTvMusicTime = findViewById(R.id.tv_music_time);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindView(int position) {
            AudioEntity item = getItem(position);
            // The flag is fixed when the adapter is constructed and applies to every row.
            if (isShowFavorite) {
                mIvFavorite.setVisibility(View.VISIBLE);
            } else {
                mIvFavorite.setVisibility(View.GONE);
            }
            mIvFavorite.setImageResource(item.isFavorite()?R.mipmap.ic_favorite_select:R.mipmap.ic_favorite_normal);
            mTvMusicName.setText(item.getTitle());

            int duration = item.getDuration();
            // formatDuration treats its argument as seconds, so the item duration is shown as a
            // count of seconds.
            mTvMusicTime.setText(formatDuration(duration));
            if (position == playingPosition) {
                mIvPlayer.setImageResource(R.mipmap.ic_sound_pause);
                // Starts the countdown on this row's time view and replaces any runnable that was
                // already posted.
                updatePlayingProgress(mTvMusicTime);
            } else {
                mIvPlayer.setImageResource(R.mipmap.ic_sound_player);
                // If this holder's view was receiving the countdown but now shows another track,
                // passing null detaches it. While audio plays, the new loop then reports only
                // through onUpdateTime.
                if (mTvMusicTime == playingTimeView) {
                    updatePlayingProgress(null);
                }
                // Restores the static duration after any countdown text.
                mTvMusicTime.setText(formatDuration(duration));
            }
        }
    }

    public void setSelectItem(int position) {
        // Tapping the playing row pauses it. Once pauseAudio has paused it, playingPosition is -1,
        // so tapping the same row again plays it through playAudio.
        if (playingPosition == position) {
            // 点击当前播放的音频，暂停播放
            pauseAudio();
        } else {
            // Set before playback starts so the start callback's rebind marks this row as playing.
            playingPosition = position;
            playAudio(getItem(position).getUrl());
        }
    }

    private void playAudio(String url) {
        audioPlayer = AudioPlayer.getInstance(getContext());
        audioPlayer.play(url);
        audioPlayer.addListener(new AudioPlayer.AudioPlayerListener() {
            @Override
            public void onAudioPlayerStart() {
                if (onUpdateTime != null) {
                    onUpdateTime.onPlayStatus(true);
                }
                // The rebind reaches the playing row's onBindView, which starts the countdown on
                // its time view.
                notifyDataSetChanged();
            }

            @Override
            public void onAudioPlayerStop() {
                if (onUpdateTime != null) {
                    onUpdateTime.onPlayStatus(false);
                }
                // Stopping ends the countdown, stops and releases the player, then clears the
                // playing row so its icon returns to play.
                stopAudio();
                playingPosition = -1;
                notifyDataSetChanged();
            }
        });
    }

    public void pauseAudio() {
        // Does nothing unless a track is actually playing, so calling it on an idle player leaves
        // the state unchanged.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            playingPosition = -1;
            stopUpdatingTime();
            if (onUpdateTime != null) {
                onUpdateTime.onPlayStatus(false);
            }
            notifyDataSetChanged();
        }
    }

    private void stopAudio() {
        if (audioPlayer != null) {
            stopUpdatingTime();
            // stop is called only while playing. release runs in either case.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
        }
    }

    public void updatePlayingProgress(TextView timeView) {
        // Removes any pending runnable first so only one countdown loop is posted at a time.
        stopUpdatingTime();
        playingTimeView = timeView;
        // Remaining time is duration minus current position, clamped at zero. For example,
        // duration 200 and position 50 give formatDuration(150), which is "00:02:30". The loop
        // reposts only while audio is playing, so it ends by itself after a pause or stop.
        updateTimeRunnable = () -> {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                int duration = audioPlayer.getDuration();
                int position = audioPlayer.getCurrentPosition();

                // A duration of 0 or less skips the display but still reposts the runnable.
                if (duration > 0) {
                    int remainingTime = duration - position;
                    String formattedTime = formatDuration(Math.max(0, remainingTime));
                    if (timeView != null) {
                        timeView.setText(formattedTime);
                    }
                    if (onUpdateTime != null) {
                        onUpdateTime.onUpdate(formattedTime);
                    }
                }

                // Reposts through the field, which holds this same runnable, so stopUpdatingTime
                // can remove it.
                handler.postDelayed(updateTimeRunnable, 1000);
            }
        };
        // The first tick runs at once, without waiting a second.
        handler.post(updateTimeRunnable);
    }

    private void stopUpdatingTime() {
        handler.removeCallbacks(updateTimeRunnable);
    }

    /**
     * Splits a count of seconds into two-digit hours, minutes and seconds. For example, 3725 gives
     * 1 h, 2 min and 5 s, shown as "01:02:05". Hours are not wrapped, so 360000 gives "100:00:00".
     */
    private String formatDuration(int duration) {
        long durationInSeconds = duration;
        long hours = durationInSeconds / 3600;
        long minutes = (durationInSeconds / 60) % 60;
        long seconds = durationInSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void release() {
        stopAudio();
    }

    public void setOnUpdateTime(OnUpdateTime onUpdateTime) {
        this.onUpdateTime = onUpdateTime;
    }
}
