/*
 * Shows the functions assigned to keys as a three-column grid, each tile with its title and a
 * delete icon, with one tile selectable. setOnSelectClick redraws only the old and new tiles
 * rather than the whole list. pos starts at -1, meaning no selection. The grid and its 10dp
 * spacing decoration are built in generateDefaultLayoutManager.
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

public class DeviceKeyFunctionAdapter extends AppAdapter<FunctionEntity> {
    /**
     * -1 means no tile is selected; setOnSelectClick relies on this value to skip redrawing an old
     * tile.
     */
    private int pos = -1;

    public DeviceKeyFunctionAdapter(Context context) {
        super(context);
    }

    /**
     * 生成默认的布局管理器
     *
     * @param context
     */
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // Span 3 matches the GridLayoutManager; the decoration is added to the adapter's
        // RecyclerView while the manager is built.
        GridSpaceDecoration spaceDecoration = new GridSpaceDecoration(3,DensyUtil.dp2px(context, 10), false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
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
            // The same delete icon is used for every tile; only the title reflects selection.
            mIvImage.setImageResource(R.mipmap.ic_key_del);
            if (position == pos) {
                mTvTitle.setSelected(true);
            } else {
                mTvTitle.setSelected(false);
            }
        }
    }

    /**
     * Both the new position and the earlier selected tile are redrawn, so only one tile stays
     * highlighted.
     */
    public void setOnSelectClick(int position) {
        // The old value is kept before it is overwritten so its tile can be redrawn. Going from 1
        // to 4 redraws tiles 1 and 4; calling 4 again redraws only 4; starting from -1 redraws
        // only the new tile.
        int old = pos;
        pos = position;
        if (old != -1 && old != position) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }
}
