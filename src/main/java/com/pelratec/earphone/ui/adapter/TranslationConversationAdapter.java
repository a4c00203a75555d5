/*
 * Binds translation entities into a conversation-style list in which each row shows the source
 * content, the translated result and a rounded app-logo avatar. The 16 dp spacing decoration is
 * added when the default layout manager is generated. Every position uses the same holder type,
 * which finds its views once in its constructor and refreshes them on each bind.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.model.entity.TranslationEntity;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;
import com.pelratec.earphone.views.TyperTextView;

public class TranslationConversationAdapter extends AppAdapter<TranslationEntity> {
    /**
     * Returns the entity's result, or an empty text when the entity or its result is null, so the
     * result view always gets a non-null value; e.g. an entity whose getResult() is null binds as
     * an empty line.
     */
    static CharSequence resolveImmediateResultText(TranslationEntity entity) {
        if (entity != null && entity.getResult() != null) {
            return entity.getResult();
        }
        return "";
    }

    /**
     * 构造
     *
     * @param context：上下文
     */
    public TranslationConversationAdapter(@NonNull Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // Each call adds the decoration to the attached RecyclerView, using one column and 16 dp
        // converted to pixels for the current screen density.
        getRecyclerView().addItemDecoration(new GridSpaceDecoration(1, DensyUtil.dp2px(context, 16), false));
        return super.generateDefaultLayoutManager(context);
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ignores parent and viewType because every row uses the same layout, which the holder
        // constructor supplies.
        return new VH();
    }

    private final class VH extends ViewHolder {
        private ImageView mIvPlayer;
        private TyperTextView mTvContent;
        private TyperTextView mTvResult;
        private ImageView mIvAvatar;

        public VH() {
            super(R.layout.view_item_translation_conversation);
            // Views are looked up right after the superclass has set the layout, so onBindView can
            // use the cached fields.
            initView();
        }

        @Override
        public void onBindView(int position) {
            TranslationEntity entity = getItem(position);
            mTvContent.setText(entity.getContent());
            mTvResult.setText(resolveImmediateResultText(entity));
            // The avatar is always the same logo with a corner radius of 8, whatever the entity
            // holds.
            GlideRoundImageView.imageRoundResId(getContext(), mIvAvatar, R.mipmap.ic_logo1, 8);
        }

        private void initView() {
            mIvPlayer = findViewById(R.id.iv_player);
            mTvContent = findViewById(R.id.tv_content);
            mTvResult = findViewById(R.id.tv_result);
            mIvAvatar = findViewById(R.id.iv_avatar);
        }
    }
}
