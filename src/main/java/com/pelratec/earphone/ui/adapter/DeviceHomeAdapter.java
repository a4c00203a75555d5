/*
 * Shows the user's devices as a two-column grid of cards, each with a name and a model code from
 * the server's list item. generateDefaultLayoutManager creates a two-span grid. Building it also
 * attaches a 16dp spacing decoration to the adapter's RecyclerView. Binding only fills the two
 * text fields; no selection state is kept.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.response.DeviceResponse;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class DeviceHomeAdapter extends AppAdapter<DeviceResponse.DataBean.ListBean> {

    public DeviceHomeAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }


    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        // The span count 2 matches the manager above; the third argument is true here but false in
        // the function grids, and its effect is defined by GridSpaceDecoration.
        GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(2, DensyUtil.dp2px(context, 16), true);
        getRecyclerView().addItemDecoration(gridSpaceDecoration);
        return gridLayoutManager;
    }

    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        /**
         * The image view is looked up, but binding sets only the name and model text.
         */
        private ImageView mRivImage = findViewById(R.id.iv_image);
        private TextView tvName = findViewById(R.id.tv_name);
        private TextView tvModel = findViewById(R.id.tv_model);

        public VH() {
            super(R.layout.view_item_device_home);
        }

        @Override
        public void onBindView(final int position) {
            DeviceResponse.DataBean.ListBean item = getItem(position);
            tvName.setText(item.getName());
            tvModel.setText(item.getModelCode());
        }
    }
}
