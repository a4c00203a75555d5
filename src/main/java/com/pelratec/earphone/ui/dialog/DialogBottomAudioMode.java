/*
 * Bottom sheet that lets the user choose between music and game audio mode with two radio buttons.
 * The caller presets the checked button with setCurrentMode and registers an OnSelectListener.
 * Confirm maps the checked radio id to a mode, reports it and closes, while cancel closes without
 * reporting. The sheet spans the full width, sits at the bottom and closes on an outside touch.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.device.CMDAudioMode;

/**
 * desc   : 音频模式选择
 */
public final class DialogBottomAudioMode {
    public interface OnSelectListener {

        /**
         * 选择模式
         *
         * @param mode 选择的模式
         */
        void onSelected(CMDAudioMode mode);
    }

    public static final class Builder extends BaseDialog.Builder<Builder> {
        private final RadioGroup mRgAudioMode;
        private final RadioButton mRbAudioModeMusic;
        private final RadioButton mRbAudioModeGame;
        private OnSelectListener mOnSelectListener;

        public Builder(Activity activity) {
            super(activity);
            setContentView(R.layout.view_dialog_bottom_audio_mode);
            setGravity(Gravity.BOTTOM);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setCanceledOnTouchOutside(true);

            mRgAudioMode = findViewById(R.id.rg_audio_mode);
            mRbAudioModeMusic = findViewById(R.id.rb_audio_mode_music);
            mRbAudioModeGame = findViewById(R.id.rb_audio_mode_game);

            findViewById(R.id.btn_audio_mode_cancel).setOnClickListener(v -> dismiss());
            findViewById(R.id.btn_audio_mode_confirm).setOnClickListener(v -> {
                if (mOnSelectListener != null) {
                    // The listener is optional; without one, confirm only closes the dialog.
                    mOnSelectListener.onSelected(getSelectedMode());
                }
                dismiss();
            });
        }

        public Builder setCurrentMode(CMDAudioMode mode) {
            // Any mode other than game, including null, checks the music button.
            if (mode == CMDAudioMode.CMD_AUDIO_MODE_GAME) {
                mRbAudioModeGame.setChecked(true);
            } else {
                mRbAudioModeMusic.setChecked(true);
            }
            return this;
        }

        public Builder setOnSelectListener(OnSelectListener listener) {
            mOnSelectListener = listener;
            return this;
        }

        private CMDAudioMode getSelectedMode() {
            // Only the game id maps to game; the music id, or no checked button (-1), falls back
            // to music.
            int checkedId = mRgAudioMode.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_audio_mode_game) {
                return CMDAudioMode.CMD_AUDIO_MODE_GAME;
            }
            return CMDAudioMode.CMD_AUDIO_MODE_MUSIC;
        }
    }
}
