/*
 * Shows products as a two-column grid of cards, each with a rounded image loaded from a URL, a
 * title and a description. FindLabelAdapter nests it inside category rows and routes clicks
 * through its own listener. generateDefaultLayoutManager builds the grid and adds 11dp spacing to
 * the adapter's RecyclerView. Each holder looks up its views once in its constructor; binding only
 * fills them.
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
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class FindProductAdapter extends AppAdapter<CategoryProductResponse.DataBean.ListBean> {

    public FindProductAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // An 11dp gap converted to pixels, across two columns to match the manager's span.
        GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(2, DensyUtil.dp2px(context, 11), false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        // The decoration goes on the RecyclerView this adapter reports; when nested in a category
        // row, that is the inner product grid.
        getRecyclerView().addItemDecoration(gridSpaceDecoration);
        return gridLayoutManager;
    }

    class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private ImageView mIvProductImage;
        private TextView mTvProductName;
        private TextView mTvProductDesc;

        public VH() {
            super(R.layout.view_item_find_product);
            // Views are looked up once per holder instead of on every bind.
            initView();
        }

        @Override
        public void onBindView(final int position) {
            CategoryProductResponse.DataBean.ListBean item = getItem(position);
            // The corner argument is 8 here and 20 for wallpaper cards; the image comes from the
            // item's icon URL.
            GlideRoundImageView.imageRoundUrl(getContext(), mIvProductImage, item.getIcon(), 8);
            mTvProductName.setText(item.getTitle());
            mTvProductDesc.setText(item.getDes());
        }

        private void initView() {
            mIvProductImage = findViewById(R.id.iv_product_image);
            mTvProductName = findViewById(R.id.tv_product_name);
            mTvProductDesc = findViewById(R.id.tv_product_desc);
        }
    }
}
