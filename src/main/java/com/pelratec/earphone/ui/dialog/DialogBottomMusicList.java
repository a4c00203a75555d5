/*
 * Bottom dialog holding a list view and an empty-state image; on each show it records the
 * adapter's first entry as the current pick, and a close icon dismisses it. The list view is
 * handed out through getRvMusicList, and getPosition and getAudioEntity report the pick made at
 * the last show.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.model.entity.AudioEntity;
import com.pelratec.earphone.ui.adapter.MusicAdapter;

import java.util.List;

/**
 * Bottom dialog showing the music list; the adapter passed in is read for its data each time the
 * dialog shows.
 */
public class DialogBottomMusicList {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {

        private ImageView mIvClose;
        private RecyclerView mRvMusicList;
        private ImageView mIvEmptyData;

        /**
         * Index of the entry taken in show: 0 when the adapter has data, -1 when its data is null
         * or empty; it is 0 before the first show.
         */
        private int position;
        /**
         * The entry at position, or null when the list was empty at the last show.
         */
        private AudioEntity audioEntity;
        private final MusicAdapter mMusicAdapter;

        public Builder(Activity activity, MusicAdapter mMusicAdapter) {
            super(activity);
            this.mMusicAdapter = mMusicAdapter;
            setContentView(R.layout.view_dialog_bottom_music_list);

            initView();

            setOnClickListener(mIvClose);
        }

        /**
         * The adapter's data is read each time the dialog shows (callers build it before their
         * list has loaded).
         */
        @Override
        public void show() {
            List<AudioEntity> data = mMusicAdapter.getData();

            // The empty-state image shows for null or empty data and hides otherwise, so it must
            // be recomputed on every show.
            mIvEmptyData.setVisibility((data == null || data.isEmpty()) ? View.VISIBLE : View.GONE);

            if (data != null && !data.isEmpty()) {
                audioEntity = data.get(0);
                position = 0;
            } else {
                audioEntity = null;
                position = -1;
            }
            super.show();
        }

        /**
         * Exposes the list view itself; this builder sets no adapter or layout manager on it.
         */
        public RecyclerView getRvMusicList() {
            return mRvMusicList;
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            if (view == mIvClose) {
                dismiss();
            }
        }

        private void initView() {
            mIvClose = findViewById(R.id.iv_close);
            mRvMusicList = findViewById(R.id.rv_music_list);
            mIvEmptyData = findViewById(R.id.iv_empty_data);
        }

        public int getPosition() {
            return position;
        }

        public AudioEntity getAudioEntity() {
            return audioEntity;
        }
    }
}
