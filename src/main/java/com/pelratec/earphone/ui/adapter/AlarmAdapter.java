/*
 * Binds each alarm time point to a row with its name, its desc text, its time and an on/off
 * switch, and hides the divider under the last row.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.model.entity.AlarmTimePoint;

public class AlarmAdapter extends AppAdapter<AlarmTimePoint> {

    public AlarmAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends ViewHolder {

        private TextView mTvName;
        private TextView mTvHijriName;
        private TextView mTvTime;
        private View mViewLine;
        private ImageView mIvAlarm;
        private Switch mSwitchAlarm;

        public VH() {
            super(R.layout.view_item_alarm);
            mTvName = findViewById(R.id.tv_name);
            mTvHijriName = findViewById(R.id.tv_hijri_name);
            mTvTime = findViewById(R.id.tv_time);
            mViewLine = findViewById(R.id.view_line);
            mIvAlarm = findViewById(R.id.iv_alarm);
            mSwitchAlarm = findViewById(R.id.switch_alarm);
        }

        @Override
        public void onBindView(int position) {
            final AlarmTimePoint item = getItem(position);
            mTvName.setText(item.title);
            mTvHijriName.setText(item.desc);
            mTvTime.setText(item.time);
            // A recycled row may still carry the listener the activity attached for another
            // position; it is dropped so setting the state here does not report a change.
            mSwitchAlarm.setOnCheckedChangeListener(null);
            // The switch mirrors item.isEnable; with the listener cleared above, this call reports
            // nothing.
            mSwitchAlarm.setChecked(item.isEnable);

            // True only for the final item, e.g. position 4 in a list of 5.
            if (position + 1 == getItemCount()) {
                mViewLine.setVisibility(View.GONE);
            }
        }
    }
}
