/*
 * Shows product categories as rows, each with a label and a nested grid of that category's
 * products. Each view holder builds its own FindProductAdapter once, in its constructor, and
 * attaches it to the inner RecyclerView. Binding only swaps in the category's product list. A tap
 * on an inner product reaches the holder's onItemClick, which looks up the product and hands it to
 * the listener given to this adapter's constructor.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.response.CategoryProductResponse;

public class FindLabelAdapter extends AppAdapter<CategoryProductResponse.DataBean> {

    /**
     * Receives product taps from every nested grid; it must be non-null because onItemClick calls
     * it without a check.
     */
    private OnProductItemListener onProductItemListener;

    public interface OnProductItemListener {
        void onProductItem(CategoryProductResponse.DataBean.ListBean entity);
    }

    public FindLabelAdapter(Context context,
                            OnProductItemListener onProductItemListener) {
        super(context);
        this.onProductItemListener = onProductItemListener;
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder implements BaseAdapter.OnItemClickListener {
        private TextView mTvProductLabel;
        private RecyclerView mRvProductList;

        private FindProductAdapter findProductAdapter;

        public VH() {
            super(R.layout.view_item_find_label);
            // initView must run before the inner adapter is attached, because it assigns
            // mRvProductList.
            initView();
            // There is one inner adapter per holder, reused across binds, so a recycled row keeps
            // its grid and only its data changes.
            findProductAdapter = new FindProductAdapter(getContext());
            findProductAdapter.setOnItemClickListener(this::onItemClick);
            mRvProductList.setAdapter(findProductAdapter);
        }

        @Override
        public void onBindView(final int position) {
            CategoryProductResponse.DataBean item = getItem(position);
            mTvProductLabel.setText(item.getLabel());
            // Each bind replaces the inner adapter's data with this category's products.
            findProductAdapter.setData(item.getList());
        }

        private void initView() {
            mTvProductLabel = findViewById(R.id.tv_product_label);
            mRvProductList = findViewById(R.id.rv_product_list);
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            // The position here is within the inner product grid, not within the category list.
            CategoryProductResponse.DataBean.ListBean item = findProductAdapter.getItem(position);
            onProductItemListener.onProductItem(item);
        }
    }

}
