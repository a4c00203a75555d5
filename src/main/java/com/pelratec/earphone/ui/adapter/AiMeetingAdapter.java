/*
 * Lists recorded meetings and plays one recording at a time through a single MediaPlayer, with
 * playingPosition naming the playing row or -1 when none is. setSelectItem starts or pauses
 * playback and triggers a rebind. Rebinding the playing row starts a countdown on the main-thread
 * Handler that writes the remaining time into that row. stopAudio releases the player and cancels
 * the countdown, and release exposes it so the owner can free the player when the list is no
 * longer shown.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.AiMeetingEntity;
import com.pelratec.earphone.utils.ALog;

import java.io.File;

public class AiMeetingAdapter extends AppAdapter<AiMeetingEntity> {

    /**
     * Only one player exists at a time: playAudio releases the previous one before creating
     * another, and the field is null whenever nothing is loaded.
     */
    private MediaPlayer mediaPlayer;
    private int playingPosition = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest countdown so stopUpdatingTime can remove it from the handler.
     */
    private Runnable updateTimeRunnable;

    public AiMeetingAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    /**
     * Selecting the playing row pauses it and clears playingPosition, so selecting it again goes
     * to playAudio, which creates a new player and starts from the beginning. Selecting a
     * different row stops the current file first.
     */
    public void setSelectItem(int pos) {
        if (playingPosition == pos) {
            pauseAudio();
        } else {
            playingPosition = pos;
            playAudio(getItem(pos).getVoicePath());
            // The rebind comes after start() on purpose: onBindView only starts the countdown when
            // mediaPlayer.isPlaying() is already true.
            notifyDataSetChanged();
        }
    }

    private void playAudio(String filePath) {
        stopAudio();

        Uri fileUri = Uri.fromFile(new File(filePath));
        mediaPlayer = MediaPlayer.create(getContext(), fileUri);
        // MediaPlayer.create returns null when the file cannot be opened or prepared; playback and
        // the completion listener are then skipped.
        if (mediaPlayer == null) return;

        // When the file ends, the player is freed and every row is rebound, so the finished row
        // shows its stored duration again.
        mediaPlayer.setOnCompletionListener(ignored -> {
            stopAudio();
            playingPosition = -1;
            notifyDataSetChanged();
        });

        mediaPlayer.start();
    }

    private void pauseAudio() {
        // Acts only while audio is playing; otherwise it changes nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playingPosition = -1;
            stopUpdatingTime();
            notifyDataSetChanged();
        }
    }

    private void stopAudio() {
        if (mediaPlayer != null) {
            stopUpdatingTime();
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            // After release the object cannot be reused, so the field is nulled and later calls
            // see that no player is loaded.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void updatePlayingProgress(TextView mTvRecordTime) {// 當播放時，每秒更新剩餘時間文字
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // The countdown re-posts itself every 1000 ms until playback stops, the player is
            // cleared or the view is rebound to another row; each rebind of the playing row
            // replaces updateTimeRunnable.
            updateTimeRunnable = () -> {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && mTvRecordTime != null
                        && Integer.valueOf(playingPosition).equals(mTvRecordTime.getTag())) {
                    // Example: a duration of 65000 ms at position 2000 ms leaves 63000 ms, shown
                    // as 00:01:03.
                    long remainingTime = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                    ALog.d("--倒計時--" + remainingTime / 1000);
                    mTvRecordTime.setText(formatDuration(remainingTime));

                    handler.postDelayed(updateTimeRunnable, 1000);
                }
            };

            handler.post(updateTimeRunnable);
        }
    }


    // 停止更新時間的方法
    private void stopUpdatingTime() {
        handler.removeCallbacks(updateTimeRunnable);
    }

    // 將時間（毫秒）轉換為「00:00:00」格式
    private String formatDuration(long milliseconds) {
        // Example: 3725000 ms gives 1 hour, 2 minutes, 5 seconds, shown as 01:02:05; hours are not
        // wrapped, so 100 hours prints as 100.
        long seconds = (milliseconds / 1000) % 60;
        long minutes = (milliseconds / (1000 * 60)) % 60;
        long hours = (milliseconds / (1000 * 60 * 60));

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void release() {
        stopAudio();
    }

    public final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {

        private TextView mTvTitle;
        private TextView mTvCreateTime;
        private TextView mTvRecordTime;
        private ImageView mIvPlayer;

        public VH() {
            super(R.layout.view_item_ai_meeting);
            mTvTitle = findViewById(R.id.tv_title);
            mTvCreateTime = findViewById(R.id.tv_create_time);
            mTvRecordTime = findViewById(R.id.tv_record_time);
            mIvPlayer = findViewById(R.id.iv_player);
        }

        @Override
        public void onBindView(int position) {
            final AiMeetingEntity item = getItem(position);
            mTvTitle.setText(item.getRecordName());
            mTvCreateTime.setText(item.getCreateTime());
            mTvRecordTime.setText(item.getRecordTime());
            // The position tag lets the countdown runnable tell whether this view still shows the
            // playing row.
            mTvRecordTime.setTag(position);

            mIvPlayer.setImageResource(R.mipmap.ic_sound_pause);
            if (position == playingPosition) { // 依播放狀態切換播放按鈕
                mIvPlayer.setImageResource(R.mipmap.ic_sound_pause);
                updatePlayingProgress(mTvRecordTime);
            } else {
                mIvPlayer.setImageResource(R.mipmap.ic_sound_player);
                // Non-playing rows restore the stored text, which overwrites any countdown left on
                // a recycled view.
                mTvRecordTime.setText(item.getRecordTime());
            }
        }
    }
}
