/*
 * Shows key names as a four-column grid of text tiles, one of which is selected.
 * setOnTitleSelectClick stores the chosen index and refreshes every tile. onBindView marks both
 * the row view and its title as selected when the row matches that index. pos has no initializer,
 * so it starts at 0 and the first tile shows as selected until another is chosen.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class DeviceKeyAdapter extends AppAdapter<String> {

    /**
     * Defaults to 0, so tile 0 is highlighted before any selection call.
     */
    private int pos;

    public DeviceKeyAdapter(Context context) {
        super(context);
    }

    /**
     * 生成默认的布局管理器
     *
     * @param context
     */
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // Four columns with a 10dp gap, matching the span count of the manager below.
        GridSpaceDecoration spaceDecoration = new GridSpaceDecoration(4,DensyUtil.dp2px(context, 10), false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        getRecyclerView().addItemDecoration(spaceDecoration);
        return gridLayoutManager;
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private ShapeTextView mTvTitle = findViewById(R.id.stv_title);

        public VH() {
            super(R.layout.view_item_device_key);
        }

        @Override
        public void onBindView(final int position) {
            String item = getItem(position);
            mTvTitle.setText(item);

            if(position == pos){
                // Both itemView and the title carry the state, so drawables on either can react.
                // Every branch sets the state, which clears it on recycled views.
                itemView.setSelected(true);
                mTvTitle.setSelected(true);
            }else{
                itemView.setSelected(false);
                mTvTitle.setSelected(false);
            }
        }
    }

    public void setOnTitleSelectClick(int position){
        this.pos = position;
        // A full refresh redraws the previously selected tile as unselected.
        notifyDataSetChanged();
    }
}
