/*
 * Shows HomeFunctionEntity items as a four-column grid of icon-and-label cells, one of which can
 * be highlighted. The caller picks the highlighted cell through setClickSelect, which stores its
 * index in pos and rebinds every row. Each bind then compares its own position with pos to set the
 * label's selected state and the icon tint. The grid layout manager and its spacing decoration are
 * created together in generateDefaultLayoutManager.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeImageView;
import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.HomeFunctionEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class HomeFunctionAdapter extends AppAdapter<HomeFunctionEntity> {
    /**
     * Index of the highlighted cell. -1 matches no adapter position, so no cell is highlighted
     * until setClickSelect is called.
     */
    private int pos = -1;

    public HomeFunctionAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(@NonNull Context context) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        // The column count here must match the 4 given to the GridLayoutManager so the gaps line
        // up with the columns. The 16 dp gap is converted to pixels for the screen density.
        GridSpaceDecoration decoration = new GridSpaceDecoration(4, DensyUtil.dp2px(context, 16), true);
        getRecyclerView().addItemDecoration(decoration);
        return layoutManager;
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH();
    }

    public void setClickSelect(int pos) {
        this.pos = pos;
        // Rebinds every row, not only the new selection, so the cell that was highlighted before
        // is redrawn without its highlight.
        notifyDataSetChanged();
    }

    private final class VH extends BaseAdapter<?>.ViewHolder {
        private ShapeImageView mIvFunctionImage;
        private ShapeTextView mTvFunctionName;

        public VH() {
            super(R.layout.view_item_function);
            mIvFunctionImage = findViewById(R.id.iv_function_image);
            mTvFunctionName = findViewById(R.id.tv_function_name);
        }

        @Override
        public void onBindView(int position) {
            HomeFunctionEntity item = getItem(position);
            mIvFunctionImage.setImageResource(item.getResImage());
            mTvFunctionName.setText(item.getResString());
            // A holder is recycled across positions, so the selected flag is written on every bind
            // and is cleared on any row other than pos.
            mTvFunctionName.setSelected(position == pos);
            // Both branches set a tint so a holder reused from the highlighted cell does not keep
            // the highlight tint.
            if (position == pos) {
                ImageViewCompat.setImageTintList(mIvFunctionImage, ColorStateList.valueOf(getColor(R.color.color_D9261C)));
            } else {
                ImageViewCompat.setImageTintList(mIvFunctionImage, ColorStateList.valueOf(getColor(R.color.color_C4C4C4)));
            }
        }
    }
}
