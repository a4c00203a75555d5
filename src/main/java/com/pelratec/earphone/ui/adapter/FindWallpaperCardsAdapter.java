/*
 * Shows wallpaper cards as a three-column grid of images, each loaded from the item's URL with
 * rounded corners. Every position reports view type 1, and onCreateViewHolder ignores the type, so
 * all rows use one holder and one layout. generateDefaultLayoutManager builds the grid and adds
 * 10dp spacing, with the decoration's third flag set to true.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.model.response.WallpaperCardResponse;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class FindWallpaperCardsAdapter extends AppAdapter<WallpaperCardResponse.DataBean.ListBean> {

    public FindWallpaperCardsAdapter(Context context) {
        super(context);
    }

    /**
     * 生成默认的布局管理器
     *
     * @param context
     */
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        // Three columns match the manager's span; the 10dp gap is converted to pixels for the
        // screen density.
        GridSpaceDecoration spaceDecoration = new GridSpaceDecoration(3, DensyUtil.dp2px(context, 10), true);
        getRecyclerView().addItemDecoration(spaceDecoration);
        return gridLayoutManager;
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHData();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type; onCreateViewHolder does not read it, so changing the
        // value would not change the layout.
        return 1;
    }

    private final class VHData extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private ImageView mIvCards = findViewById(R.id.iv_cards);

        public VHData() {
            super(R.layout.view_item_find_wallpaper_cards);
        }

        @Override
        public void onBindView(final int position) {
            WallpaperCardResponse.DataBean.ListBean item = getItem(position);

            // Only the image is bound; its URL and a corner value of 20 go to GlideRoundImageView.
            GlideRoundImageView.imageRoundUrl(getContext(), mIvCards, item.getUrl(), 20);
        }
    }
}
