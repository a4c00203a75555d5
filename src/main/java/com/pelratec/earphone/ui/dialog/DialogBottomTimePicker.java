/*
 * Bottom dialog with hour and minute pickers that returns the chosen time as two-digit strings.
 * Two fields mirror the pickers: scrolling updates them through change listeners, and setTime sets
 * both the pickers and the fields. Confirm formats the fields and passes them to the listener, and
 * both buttons dismiss. It is made non-cancelable, including for outside touches.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;

public class DialogBottomTimePicker {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {
        private TextView mTvTitle;
        private TextView mBtnCancel;
        private TextView mBtnSure;

        private NumberPicker mHourPicker;
        private NumberPicker mMinutePicker;
        private TextView mColon;

        private OnTimeSelectedListener listener;

        // 存储当前选择的时间
        private int selectedHour;
        /**
         * Both start at 0, which is what the pickers show until setTime runs.
         */
        private int selectedMinute;

        public Builder(Activity activity) {
            super(activity);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.view_dialog_bottom_time_picker);

            initView();

            setOnClickListener(mBtnCancel, mBtnSure);

            // Runs after initView because it configures the pickers found there; it reads the
            // fields, which are still 0 at this point.
            setupNumberPickers();
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if (view == mBtnCancel) {
                dismiss();
            }

            if (view == mBtnSure) {
                // Without a listener, confirm just dismisses like cancel.
                if (listener != null) {
                    // 返回格式化后的小时和分钟字符串
                    String hour = String.format("%02d", selectedHour);
                    String minute = String.format("%02d", selectedMinute);
                    listener.onTimeSelected(hour, minute);
                }
                dismiss();
            }
        }

        private void initView() {
            mBtnCancel = findViewById(R.id.btn_cancel);
            mTvTitle = findViewById(R.id.tv_title);
            mBtnSure = findViewById(R.id.btn_sure);

            // 初始化时间选择器
            mHourPicker = findViewById(R.id.hourPicker);
            mColon = findViewById(R.id.colon);
            mMinutePicker = findViewById(R.id.minutePicker);
        }

        /**
         * Stores the time and moves the pickers to it through setTime, so the shown time is the
         * one returned unless the user scrolls.
         */
        public Builder setOnTimeSelectedListener(int hour, int minute, OnTimeSelectedListener listener) {
            setTime(hour, minute);
            this.listener = listener;
            return this;
        }


        private void setupNumberPickers() {
            // 设置小时选择器的范围
            mHourPicker.setMinValue(0);
            // Hours range from 0 to 23 and minutes from 0 to 59.
            mHourPicker.setMaxValue(23);
            mHourPicker.setValue(selectedHour);

            // 设置小时显示为两位数
            mHourPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            });

            // 设置分钟选择器的范围
            mMinutePicker.setMinValue(0);
            mMinutePicker.setMaxValue(59);
            mMinutePicker.setValue(selectedMinute);

            // 设置分钟显示为两位数
            mMinutePicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            });

            // 设置值变化监听器
            mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectedHour = newVal;  // 更新小时
                }
            });

            mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectedMinute = newVal; // 更新分钟
                }
            });
        }

        public void setTime(int hour, int minute) {
            // The null check lets setTime run before the pickers exist; the fields are stored
            // either way.
            if (mHourPicker != null && mMinutePicker != null) {
                mHourPicker.setValue(hour);
                mMinutePicker.setValue(minute);
            }
            // Stores the raw arguments, which confirm formats as given.
            this.selectedHour = hour;
            this.selectedMinute = minute; // 更新内部变量
        }

        /**
         * Reflects the last user scroll or setTime call, whichever came later.
         */
        public int getSelectedHour() {
            return selectedHour; // 返回选择的小时
        }

        public int getSelectedMinute() {
            return selectedMinute; // 返回选择的分钟
        }
    }


    // 返回字符串格式的时间
    public interface OnTimeSelectedListener {
        void onTimeSelected(String hour, String minute);
    }
}
