/*
 * Lists EQ presets, each row showing a name and an on/off switch whose state comes from the
 * entity's isClick flag. Switch changes are not written back to the entity here. Each change is
 * forwarded, with the row position, to the listener given to the constructor. Every bind detaches
 * the old switch listener, sets the checked state, and then attaches a fresh listener for the
 * current position.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.hjq.shape.layout.ShapeLinearLayout;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.DeviceEQEntity;

public class DeviceEQAdapter extends AppAdapter<DeviceEQEntity> {

    /**
     * Receives user switch changes; when null, changes are dropped.
     */
    private OnOnCheckedChangeListener listener;

    public DeviceEQAdapter(Context context, OnOnCheckedChangeListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Callback carrying the switch, the position it was bound for, and the new checked state.
     */
    public interface OnOnCheckedChangeListener {
        public void onCheckedChanged(Switch switchs, int position, boolean checked);
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private ShapeLinearLayout mSbDeviceEq = findViewById(R.id.sb_device_eq);

        private TextView mTvEqName = findViewById(R.id.tv_eq_name);

        private Switch mSwitchEq = findViewById(R.id.switch_eq);

        public VH() {
            super(R.layout.view_item_device_eq);
        }

        @Override
        public void onBindView(final int position) {
            DeviceEQEntity item = getItem(position);

            mTvEqName.setText(item.getEqName());
            // Clearing the listener first stops setChecked from reporting this programmatic
            // change, which a recycled view would otherwise send for its previous row.
            mSwitchEq.setOnCheckedChangeListener(null);
            mSwitchEq.setChecked(item.isClick());
            // The new listener captures this bind's position, so a reused holder reports the row
            // it currently shows.
            mSwitchEq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) {
                        listener.onCheckedChanged(mSwitchEq, position, isChecked);
                    }
                }
            });
        }
    }
}
