/*
 * Shows translation entities as a simultaneous-interpretation list of source and result lines,
 * coloured by whether each entry is currently playing. A 10 dp spacing decoration is added when
 * the default layout manager is created. Each row uses one holder type whose views are found once
 * in its constructor. The bind step hides the divider under the last row so the list ends without
 * a trailing line.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.TranslationEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;

public class TranslationSIAdapter extends AppAdapter<TranslationEntity> {
    /**
     * 构造
     *
     * @param context：上下文
     */
    public TranslationSIAdapter(@NonNull Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // Uses the same one-column spacing decoration pattern, here with 10 dp converted to
        // pixels.
        getRecyclerView().addItemDecoration(new GridSpaceDecoration(1, DensyUtil.dp2px(context, 10), false));
        return super.generateDefaultLayoutManager(context);
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends ViewHolder {
        private TextView mTvTime;
        private TextView mTvContent;
        private TextView mTvResult;
        private View mViewLine;

        public VH() {
            super(R.layout.view_item_translation_si);
            initView();
        }

        @Override
        public void onBindView(int position) {
            TranslationEntity entity = getItem(position);
            mTvContent.setText(entity.getContent());
            mTvResult.setText(entity.getResult());
            boolean isPlaying = entity.isPlaying();
            // A playing row shows grey source text and a red result at full opacity; any other row
            // shows black source text and a grey result at 0.88 alpha. All three properties are
            // set on every bind so a recycled view never keeps the previous row's styling.
            mTvContent.setTextColor(getColor(isPlaying ? R.color.color_595959 : android.R.color.black));
            mTvResult.setTextColor(getColor(isPlaying ? R.color.color_D9261C : R.color.color_595959));
            mTvResult.setAlpha(isPlaying ? 1F : 0.88F);
            // Resets the row background to transparent (colour 0) on every bind.
            itemView.setBackgroundColor(0);
            // Divider visibility is set in both branches because holders are reused; e.g. with
            // getCount() 5, position 4 hides the line and positions 0 to 3 show it.
            if (position == getCount() - 1) {
                mViewLine.setVisibility(View.GONE);
            } else {
                mViewLine.setVisibility(View.VISIBLE);
            }
        }

        private void initView() {
            mTvTime = findViewById(R.id.tv_time);
            mTvContent = findViewById(R.id.tv_content);
            mTvResult = findViewById(R.id.tv_result);
            mViewLine = findViewById(R.id.view_line);
        }
    }
}
