/*
 * Lists HomeFunctionEntity items in a single column, each row showing the entity's name and image.
 * Rows are spaced 16 dp apart by a decoration that is added while the base class builds its
 * default layout manager. Each view holder looks up its views once in initView at construction,
 * and onBindView only fills the text and image.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeImageView;
import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.HomeFunctionEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class HomeModelAdapter extends AppAdapter<HomeFunctionEntity> {
    public HomeModelAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(@NonNull Context context) {
        // One column with a 16 dp gap. The boolean is false here, while the four-column home grid
        // passes true.
        GridSpaceDecoration decoration = new GridSpaceDecoration(1, DensyUtil.dp2px(context, 16), false);
        getRecyclerView().addItemDecoration(decoration);
        // Uses the base class's layout manager unchanged and adds only the spacing above.
        return super.generateDefaultLayoutManager(context);
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends BaseAdapter<?>.ViewHolder {
        private ShapeTextView mTvFunctionName;
        private ShapeTextView mBtnNext;
        private ShapeImageView mIvModelImage;

        public VH() {
            super(R.layout.view_item_model);
            // Views must be found before the first onBindView, which writes to them.
            initView();
        }

        @Override
        public void onBindView(int position) {
            HomeFunctionEntity item = getItem(position);
            mTvFunctionName.setText(item.getResString());
            mIvModelImage.setImageResource(item.getResImage());
        }

        private void initView() {
            mTvFunctionName = findViewById(R.id.tv_function_name);
            mBtnNext = findViewById(R.id.btn_next);
            mIvModelImage = findViewById(R.id.iv_model_image);
        }
    }
}
