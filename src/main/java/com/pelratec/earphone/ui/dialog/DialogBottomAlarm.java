/*
 * Builds a dialog that shows a list of booleans through an alarm adapter and passes each tapped
 * position to the adapter. The constructor attaches the adapter and click listener before loading
 * the data. Callers read the list back with getDays once the user is done.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.ui.adapter.DeviceAlarmAdapter;

import java.util.List;

/**
 * desc   : 设置闹钟
 */
public class DialogBottomAlarm {
    public static final class Builder
            extends BaseDialog.Builder<Builder>
            implements BaseAdapter.OnItemClickListener {
        private RecyclerView mRvAlarmList;

        private DeviceAlarmAdapter deviceAlarmAdapter;

        public Builder(Activity activity, List<Boolean> data) {
            super(activity);
            setContentView(R.layout.view_dialog_bottom_alarm);

            mRvAlarmList = findViewById(R.id.rv_alarm_list);
            deviceAlarmAdapter = new DeviceAlarmAdapter(activity);
            deviceAlarmAdapter.setOnItemClickListener(this);
            mRvAlarmList.setAdapter(deviceAlarmAdapter);
            // The data is set after the adapter is attached, so the list renders from the caller's
            // booleans.
            deviceAlarmAdapter.setData(data);
        }


        /**
         * 设置被点击的RecyclerViewItem位置
         *
         * @param recyclerView recyclerView
         * @param itemView     点击的item
         * @param position     点击的position
         */
        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            // Selection handling is left entirely to the adapter; the dialog keeps no state of its
            // own.
            deviceAlarmAdapter.setSelected(position);
        }

        public List<Boolean> getDays() {
            // Reads the list from the adapter rather than from the constructor argument, so it
            // returns whatever the adapter holds now.
            return deviceAlarmAdapter.getData();
        }
    }
}
