/*
 * Bottom dialog that records a WAV file through the shared AudioRecorder instance and hands its
 * details to an OnRecordListener. The builder registers itself with the recorder at construction.
 * A start tap begins recording and the wave animation, and a stop tap reveals the cancel and save
 * row. The recorder reports elapsed time through onTimeUpdate and the saved file through
 * onWavSaved, and these fill the fields that save passes on. Every dismiss stops the recorder and
 * unregisters; cancel also deletes the file first.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.media.AudioRecorder;
import com.pelratec.earphone.utils.DateUtil;

import java.io.File;

import me.xfans.lib.voicewaveview.VoiceWaveView;

public class DialogBottomRecord {

    public static final class Builder
            extends BaseDialog.Builder<Builder>
            implements AudioRecorder.OnWavSavedListener {

        private TextView mTvTime;
        private VoiceWaveView mVoiceWaveView;
        private ShapeButton mBtnRecordStart;
        private ShapeButton mBtnRecordStop;

        private LinearLayout mLlContent;
        private ShapeButton mBtnCancel;
        private ShapeButton mBtnSave;

        private OnRecordListener listener;
        /**
         * Relative file name given to the recorder: a timestamp string plus ".wav", fixed for the
         * life of the builder.
         */
        private String filePath;
        private String recordTotalTime;
        /**
         * Absolute path reported by onWavSaved; it stays null until then, and save checks it.
         */
        private String fileName;
        private String createTime;
        /**
         * Duration in seconds as reported by onWavSaved; recordTotalTime holds the last text from
         * onTimeUpdate.
         */
        private int totalTime;
        private File mFile;

        public Builder(Activity activity) {
            super(activity);
            setCanceledOnTouchOutside(false);
            // Back presses and outside touches cannot cancel it, so only its own buttons decide
            // when recording stops and the listener is removed.
            setCancelable(false);
            setContentView(R.layout.view_dialog_bottom_record);

            mTvTime = findViewById(R.id.tv_record_time);
            mVoiceWaveView = findViewById(R.id.voice_wave_view);
            mBtnRecordStart = findViewById(R.id.btn_record_start);
            mBtnRecordStop = findViewById(R.id.btn_record_stop);
            mLlContent = findViewById(R.id.ll_content);
            mBtnCancel = findViewById(R.id.btn_cancel);
            mBtnSave = findViewById(R.id.btn_save);

            setOnClickListener(mBtnRecordStart, mBtnRecordStop, mBtnCancel, mBtnSave);

            // Wave bars are added as header, body and footer heights in order; the view animates
            // them between start and stop.
            mVoiceWaveView.setDuration(150);
            mVoiceWaveView.addHeader(2);
            mVoiceWaveView.addHeader(2);
            mVoiceWaveView.addHeader(2);
            mVoiceWaveView.addHeader(4);
            mVoiceWaveView.addHeader(14);
            mVoiceWaveView.addBody(27);
            mVoiceWaveView.addBody(17);
            mVoiceWaveView.addBody(38);
            mVoiceWaveView.addBody(80);
            mVoiceWaveView.addBody(38);
            mVoiceWaveView.addBody(24);
            mVoiceWaveView.addBody(8);
            mVoiceWaveView.addBody(60);
            mVoiceWaveView.addBody(38);
            mVoiceWaveView.addBody(14);
            mVoiceWaveView.addBody(8);
            mVoiceWaveView.addFooter(4);
            mVoiceWaveView.addFooter(2);
            mVoiceWaveView.addFooter(2);
            mVoiceWaveView.addFooter(2);

            filePath = DateUtil.timeStrFile(System.currentTimeMillis()) + ".wav";
            // Registration happens before any tap, so time updates and the saved-file callback
            // reach this builder from the first start.
            AudioRecorder.getInstance().setRecordWAVListener(activity, filePath, this);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if (view == mBtnRecordStart) {
                AudioRecorder.getInstance().start();
                mVoiceWaveView.start();
                // Start is hidden after one tap, so a single dialog records only once.
                mBtnRecordStart.setVisibility(View.GONE);
                mBtnRecordStop.setVisibility(View.VISIBLE);
            }

            if (view == mBtnRecordStop) {
                AudioRecorder.getInstance().stop();
                mVoiceWaveView.stop();
                mBtnRecordStop.setVisibility(View.GONE);
                // The cancel and save row appears only after stop.
                mLlContent.setVisibility(View.VISIBLE);
            }

            if (view == mBtnCancel) {
                // Cancel deletes the file with filePath's name under the app's external files
                // directory, if it exists, then dismisses.
                mFile = new File(getContext().getExternalFilesDir(null), filePath);
                if (mFile.exists()) {
                    mFile.delete();
                }
                dismiss();
            }

            if (view == mBtnSave) {
                if (listener != null) {

                    // If onWavSaved has not yet supplied a path, save returns without dismissing,
                    // so the user can tap again; with no listener, save just dismisses.
                    if (TextUtils.isEmpty(fileName)) {
                        return;
                    }

                    listener.onRecord(createTime, recordTotalTime, totalTime, fileName);
                }
                dismiss();
            }

        }


        @Override
        public void dismiss() {
            // Stopping here covers every close path, and removing the listener keeps the shared
            // recorder from calling back into a closed dialog.
            AudioRecorder.getInstance().stop();
            AudioRecorder.getInstance().removeRecordWAVListener(this);
            mVoiceWaveView.stop();
            super.dismiss();
        }

        public Builder setOnRecordListener(OnRecordListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onWavSaved(File wavFile, String createTime, int second) {
            fileName = wavFile.getAbsoluteFile().getPath();
            this.createTime = createTime;
            totalTime = second;
        }

        @Override
        public void onTimeUpdate(String time) {
            mTvTime.setText(time);
            recordTotalTime = time;
        }

        @Override
        public void onError(String msg) {

        }
    }

    public interface OnRecordListener {
        void onRecord(String createTime, String recordTotalTime, int totalTime, String fileName);
    }
}
