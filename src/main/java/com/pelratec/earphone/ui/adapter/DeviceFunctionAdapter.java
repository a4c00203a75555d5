/*
 * Shows functions as a three-column grid of tiles, each with a title and the same add icon, where
 * one tile can be selected. generateDefaultLayoutManager builds the grid and attaches a 10dp
 * spacing decoration to the adapter's RecyclerView. setOnSelectClick stores the chosen position
 * and redraws every tile, so the earlier choice loses its highlight. pos starts at -1, so no tile
 * is selected at first.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.FunctionEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class DeviceFunctionAdapter extends AppAdapter<FunctionEntity> {
    /**
     * Selected tile index; -1 means none.
     */
    private int pos = -1;

    public DeviceFunctionAdapter(Context context) {
        super(context);
    }

    /**
     * 生成默认的布局管理器
     *
     * @param context
     */
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // The column count 3 matches the GridLayoutManager span below so the spacing lines up;
        // dp2px converts 10dp to pixels for the screen density.
        GridSpaceDecoration spaceDecoration = new GridSpaceDecoration(3, DensyUtil.dp2px(context, 10), false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        // The decoration is attached as a side effect of building the manager and relies on
        // getRecyclerView() returning the list this adapter serves.
        getRecyclerView().addItemDecoration(spaceDecoration);
        return gridLayoutManager;
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private RelativeLayout key = findViewById(R.id.key);
        private ShapeTextView mTvTitle = findViewById(R.id.tv_title);
        private ImageView mIvImage = findViewById(R.id.iv_image);

        public VH() {
            super(R.layout.view_item_device_key_function);
        }

        @Override
        public void onBindView(int position) {
            FunctionEntity item = getItem(position);
            mTvTitle.setText(item.getTitle());
            // The icon is the same for every tile; only the title reflects selection.
            mIvImage.setImageResource(R.mipmap.ic_key_add);
            if (position == pos) {
                mTvTitle.setSelected(true);
            } else {
                mTvTitle.setSelected(false);
            }
        }
    }

    public void setOnSelectClick(int position) {
        pos = position;
        // A full refresh redraws both the old and the new tile; moving from 0 to 4 clears tile 0
        // and highlights tile 4.
        notifyDataSetChanged();
    }
}
