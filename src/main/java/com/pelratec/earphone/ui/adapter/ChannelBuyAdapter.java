/*
 * Shows channel icons in a two-column grid with a 14 dp spacing decoration, and loads each row's
 * icon with GlideApp into that row's ImageView.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.http.glide.GlideApp;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class ChannelBuyAdapter extends AppAdapter<CategoryProductResponse.DataBean.ListBean.ChannelBean> {

    /**
     * -1 until setOnSelectClick stores a position.
     */
    private int pos = -1;

    public ChannelBuyAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        final GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(2, DensyUtil.dp2px(context, 14f), false);
        final RecyclerView.LayoutManager manager = new GridLayoutManager(context, 2);
        // The decoration is attached here, so getRecyclerView() must be available when the adapter
        // builds its layout manager.
        getRecyclerView().addItemDecoration(gridSpaceDecoration);
        return manager;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    public void setOnSelectClick(int pos) {
        this.pos = pos;
        // notifyItemChanged rebinds just that one row rather than the whole list.
        notifyItemChanged(pos);
    }

    private final class VH extends ViewHolder{

        private ImageView mIvChannel;

        public VH() {
            super(R.layout.view_item_channel_buy);
            initView();
        }

        @Override
        public void onBindView(int position) {
            final CategoryProductResponse.DataBean.ListBean.ChannelBean item = getItem(position);
            // Glide loads the icon asynchronously. Because it is given the holder's ImageView, a
            // new load replaces any request still pending from the item this holder showed before.
            GlideApp.with(getContext())
                    .load(item.getIcon())
                    .into(mIvChannel);
        }

        private void initView(){
            mIvChannel = findViewById(R.id.iv_channel);
        }
    }
}
