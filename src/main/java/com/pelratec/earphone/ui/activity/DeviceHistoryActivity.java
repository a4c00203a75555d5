/*
 * Lists the devices saved in the local database, shown with a row layout chosen by the device_type
 * extra. Tapping a row only shows a toast.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.layout.ShapeRecyclerView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.ui.adapter.DeviceFindAdapter;

import java.util.List;
import java.util.Objects;

public class DeviceHistoryActivity extends AppActivity implements BaseAdapter.OnItemClickListener {

    private ShapeRecyclerView mRvDeviceList;

    private DeviceFindAdapter deviceFindAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_history;
    }

    @Override
    protected void initView() {
        mRvDeviceList = findViewById(R.id.rv_device_list);
    }

    @Override
    protected void initData() {
        // Fails if the activity is started without extras. If the key is missing, the type is -1.
        int type = Objects.requireNonNull(getBundle()).getInt("device_type", -1);
        deviceFindAdapter = new DeviceFindAdapter(this, type);
        deviceFindAdapter.setOnItemClickListener(this);
        mRvDeviceList.setAdapter(deviceFindAdapter);

        // All saved devices are read in one call and handed to the adapter.
        List<DeviceEntity> list = BaseDatabase.getInstance(this).deviceDao().getAllDevice();
        deviceFindAdapter.setData(list);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        toast("开始连接");
    }
}
