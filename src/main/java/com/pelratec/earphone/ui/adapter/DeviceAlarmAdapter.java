/*
 * Shows weekday rows for an alarm, each backed by one Boolean selection flag. A row's position
 * indexes both the data list and a fixed array of seven weekday label resources, so position 0 is
 * Sunday. Callers flip a day with toggleSelection, or with setSelected, which forwards to it.
 * Either call changes the flag in the adapter's list in place and redraws only that row. Binding
 * then copies the flag onto the check icon's selected state.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;

import java.util.List;

/**
 * desc  :适配器
 */
public class DeviceAlarmAdapter extends AppAdapter<Boolean> {

    public DeviceAlarmAdapter(Context context) {
        super(context);
    }

    /**
     * Weekday label resources in row order, Sunday first; onBindView indexes this array by
     * position, so the data holds one flag per day.
     */
    private Integer[] dayDate = {
            R.string.alarm_sunday,
            R.string.alarm_monday,
            R.string.alarm_tuesday,
            R.string.alarm_wednesday,
            R.string.alarm_thursday,
            R.string.alarm_friday,
            R.string.alarm_saturday
    };

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    /**
     * 点击切换状态
     *
     * @param position
     */
    public void toggleSelection(int position) {
        List<Boolean> data = getData();
        // Out-of-range positions are ignored instead of throwing; with seven flags,
        // toggleSelection(7) or toggleSelection(-1) does nothing.
        if (position >= 0 && position < data.size()) {
            data.set(position, !data.get(position));
            notifyItemChanged(position);
        }
    }

    /**
     * 切换某个position的选中状态
     */
    public void setSelected(int position) {
        // This toggles rather than sets, so calling it twice on the same row restores the original
        // flag.
        toggleSelection(position);
    }

    /**
     * 闹钟时间的ViewHolder
     */
    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private TextView mTvName = findViewById(R.id.tv_name);

        private ImageView mIvSelect = findViewById(R.id.iv_select);

        private View mViewLine = findViewById(R.id.view_line);

        public VH() {
            super(R.layout.view_item_alarm_time);
        }

        @Override
        public void onBindView(final int position) {
            Boolean aBoolean = getItem(position);
            //显示星期几
            mTvName.setText(dayDate[position]);

            //是否选中
            mIvSelect.setSelected(aBoolean);

            // The divider may be absent from the layout; when present, only the last row hides it,
            // so with seven rows position 6 (getCount() - 1) gets GONE.
            if (mViewLine != null) {
                //最下面一条横线不显示
                mViewLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            }
        }
    }
}
