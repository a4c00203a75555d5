/*
 * Binds each banner page's URL to that page's image view through Glide.
 */
package com.pelratec.earphone.ui.adapter;

import com.bumptech.glide.Glide;
import com.pelratec.earphone.R;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;

import java.util.List;

/**
 * Banner pages showing one image URL each, centre-cropped.
 */
public class ImageBannerAdapter extends BannerImageAdapter<String> {

    public ImageBannerAdapter(List<String> urls) {
        super(urls);
    }

    @Override
    public void onBindView(BannerImageHolder holder, String url, int position, int size) {
        // The load is tied to the item view, and a new bind replaces any earlier load into the
        // same image view; the loading icon shows until the image arrives, and the error icon
        // shows if loading fails.
        Glide.with(holder.itemView)
                .load(url)
                .centerCrop()
                .placeholder(R.drawable.image_loading_ic)
                .error(R.drawable.image_error_ic)
                .into(holder.imageView);
    }
}
