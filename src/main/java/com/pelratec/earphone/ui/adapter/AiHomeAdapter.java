/*
 * Shows the home entries as a two-column grid: positions 0 to 3 bind a card with image, title and
 * optional description, and every later position binds a single SettingBar row. getSpanSize and
 * getItemViewType both cut at position 3, so the width a row takes and the holder that binds it
 * stay in step. Changing one cut without the other would put a card in a full-width row or a bar
 * in half a row.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.model.entity.AiHomeEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;
import com.pelratec.widget.layout.SettingBar;

public class AiHomeAdapter extends AppAdapter<AiHomeEntity> {

    private static final int TOP = 0;
    private static final int BOTTOM = 1;

    public AiHomeAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // The decoration is added to the RecyclerView each time this method runs, so
        // getRecyclerView() must already be available; the 16 dp value is converted to pixels for
        // the current screen density.
        final GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(2, DensyUtil.dp2px(context, 16f), true);
        final RecyclerView.LayoutManager manager = new GridLayoutManager(context, 2);
        getRecyclerView().addItemDecoration(gridSpaceDecoration);
        ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Example: positions 0, 1, 2 and 3 return 1 and fill two rows of two cards; position 4
            // returns 2 and takes a whole row, as does each later position.
            @Override
            public int getSpanSize(int position) {
                // 前4项占一列，其余占满一行
                if (position <= 3) return 1;
                return 2;
            }
        });
        return manager;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType below; any value other than TOP falls through to
        // VHBottom.
        if (viewType == TOP) return new VHTop();
        return new VHBottom();
    }

    @Override
    public int getItemViewType(int position) {
        if (position <= 3) return TOP;
        return BOTTOM;
    }

    private final class VHTop extends ViewHolder {

        private ImageView mIvImage;
        private TextView mTvTitle;
        private TextView mTvDesc;

        public VHTop() {
            super(R.layout.view_item_ai_home_top);
            mIvImage = findViewById(R.id.iv_image);
            mTvTitle = findViewById(R.id.tv_title);
            mTvDesc = findViewById(R.id.tv_desc);
        }

        @Override
        public void onBindView(int position) {
            final AiHomeEntity item = getItem(position);

            mIvImage.setImageResource(item.getResId());
            mTvTitle.setText(item.getTitle());
            // INVISIBLE rather than GONE keeps the space the description would take, so a card
            // without one is not laid out shorter.
            if (TextUtils.isEmpty(item.getDesc())) {
                mTvDesc.setVisibility(View.INVISIBLE);
            } else {
                mTvDesc.setVisibility(View.VISIBLE);
                mTvDesc.setText(item.getDesc());
            }
        }
    }

    private final class VHBottom extends ViewHolder {

        private SettingBar mSbTitle;

        public VHBottom() {
            super(R.layout.view_item_ai_home_bottom);
            mSbTitle = findViewById(R.id.sb_title);
        }

        @Override
        public void onBindView(int position) {

            // The cast requires mSbTitle to be laid out directly by the grid. Bottom rows get an 8
            // dp side margin by parity: position 4 gets it on the right, position 5 on the left,
            // position 6 on the right again.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) mSbTitle.getLayoutParams();
            if (position > 3) {
                if (position % 2 == 0)
                    layoutParams.rightMargin = DensyUtil.dp2px(getContext(), 8f);
                else
                    layoutParams.leftMargin = DensyUtil.dp2px(getContext(), 8f);
            }

            final AiHomeEntity item = getItem(position);
            mSbTitle.setLeftDrawable(item.getResId());
            mSbTitle.setLeftText(item.getTitle());

        }
    }
}
