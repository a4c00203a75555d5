/*
 * Lists discovered devices, one row per DeviceEntity showing its name and MAC address. The device
 * type passed to the constructor is stored on the adapter. Binding sets only the two text fields.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.DeviceEntity;

public class DeviceFindAdapter extends AppAdapter<DeviceEntity> {

    int deviceType;

    public DeviceFindAdapter(Context context, int deviceType) {
        super(context);
        this.deviceType = deviceType;
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private TextView mTvDeviceName = findViewById(R.id.tv_device_name);

        private TextView mTvDeviceMac = findViewById(R.id.tv_device_mac);

        private ShapeButton mTvDeviceConnect = findViewById(R.id.tv_device_connect);

        public VH() {
            super(R.layout.view_item_device_find);
        }

        @Override
        public void onBindView(final int position) {
            DeviceEntity item = getItem(position);

            // Appending an empty string turns a null name into the text "null" instead of passing
            // null to setText.
            mTvDeviceName.setText(item.getName() + "");
            mTvDeviceMac.setText(item.getMac());
        }
    }
}
