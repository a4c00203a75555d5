/*
 * Builds an anchored list popup whose content is a RecyclerView of single TextView rows built in
 * code. A setList overload hands the items to MenuAdapter, which picks each row's text by item
 * type. The list is then sized by binding and measuring every row off-screen, with the height
 * fixed at 800 px when the total is larger. A row click can dismiss the popup, then passes the
 * position and the raw item to OnListener.
 */
package com.pelratec.earphone.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.action.AnimAction;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BasePopupWindow;
import com.pelratec.earphone.model.entity.LanguageEntity;
import com.pelratec.earphone.model.entity.LanguageVoiceEntity;
import com.pelratec.earphone.model.response.DeviceResponse;
import com.pelratec.earphone.other.ArrowDrawable;
import com.pelratec.widget.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListPopup {

    /**
     * Receives the popup, the clicked index and the raw list item at that index.
     */
    public interface OnListener<T> {
        void onSelected(BasePopupWindow popupWindow, int position, T data);
    }

    /**
     * 菜单 Adapter
     */
    private static final class MenuAdapter extends AppAdapter<Object> {

        private MenuAdapter(Context context) {
            super(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder();
        }

        private final class ViewHolder extends AppAdapter.ViewHolder {

            private final TextView mTextView;

            ViewHolder() {
                // Each row is a bare TextView created in code, with black text sized in pixels
                // from sp_14.
                super(new TextView(MenuAdapter.this.getContext()));
                mTextView = (TextView) getItemView();
                mTextView.setTextColor(MenuAdapter.this.getColor(R.color.black));
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MenuAdapter.this.getResources().getDimension(R.dimen.sp_14));
            }

            @Override
            public void onBindView(int position) {
                // Language and voice entries show their label, and device entries show their name.
                // Any other item, such as the strings from the setList overloads, falls back to
                // toString.
                if (getItem(position) instanceof LanguageEntity) {
                    final LanguageEntity language = (LanguageEntity) getItem(position);
                    mTextView.setText(language.getLabel());
                    
                } else if (getItem(position) instanceof LanguageVoiceEntity) {
                    final LanguageVoiceEntity languageVoice = (LanguageVoiceEntity) getItem(position);
                    mTextView.setText(languageVoice.getLabel());
                    
                }else if (getItem(position) instanceof DeviceResponse.DataBean.ListBean){
                    final DeviceResponse.DataBean.ListBean item = (DeviceResponse.DataBean.ListBean) getItem(position);
                    mTextView.setText(item.getName());
                    
                }else {
                    mTextView.setText(getItem(position).toString());
                }
                // Only the first row gets 12 dp of top padding, so the list has a top margin
                // without gaps between rows. Every row has 12 dp side padding and 10 dp bottom
                // padding.
                mTextView.setPaddingRelative((int) getResources().getDimension(R.dimen.dp_12),
                        position == 0 ? (int) getResources().getDimension(R.dimen.dp_12) : 0,
                        (int) getResources().getDimension(R.dimen.dp_12),
                        (int) getResources().getDimension(R.dimen.dp_10));
            }
        }
    }

    public static final class Builder extends BasePopupWindow.Builder<Builder>
            implements BaseAdapter.OnItemClickListener {

        /** 点击事件监听 */
        private OnListener mListener;

        /** 点击后是否自动关闭 */
        private boolean mAutoDismiss = true;

        /** 内容 View */
        private final RecyclerView mRecyclerView;

        /** 适配器对象 */
        private final MenuAdapter mAdapter;
        /**
         * Height cap in pixels, compared with the sum of the measured row heights.
         */
        private final int mMaxHeight = 800;

        public Builder(Context context) {
            super(context);
            // The RecyclerView itself is the popup content. It wraps its content until
            // updateRecyclerViewHeight sets a height.
            mRecyclerView = new RecyclerView(context);
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            mRecyclerView.setLayoutParams(layoutParams);

            setContentView(mRecyclerView);

            mAdapter = new MenuAdapter(getContext());
            // Row clicks come back to this builder's onItemClick.
            mAdapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(mAdapter);

            // 作用于当前布局View（添加箭头）
            new ArrowDrawable.Builder(context)
                    .setArrowOrientation(Gravity.TOP)
                    .setArrowGravity(Gravity.RIGHT)
                    .setArrowHeight(0)
                    .setArrowOffsetX(-(int) getResources().getDimension(R.dimen.dp_10))
                    .setShadowSize((int) getResources().getDimension(R.dimen.dp_10))
                    .setBackgroundColor(Color.WHITE)
                    .apply(mRecyclerView);
        }

        @Override
        public Builder setGravity(int gravity) {
            if (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.CENTER) {
                // 居中显示时使用缩放动画
                setAnimStyle(AnimAction.ANIM_SCALE);
            }
            return super.setGravity(gravity);
        }

        public Builder setList(@StringRes int... id) {
            // Resources are resolved in order, so index i in the callback matches the i-th id.
            List<String> data = new ArrayList<>(id.length);
            for (int value : id) {
                data.add(getString(value));
            }
            return setList(data);
        }

        public Builder setList(String... data) {
            return setList(Arrays.asList(data));
        }

        /**
         * Every overload ends here, and the height is recomputed each time the data changes.
         */
        public Builder setList(List data) {
            mAdapter.setData(data);
            updateRecyclerViewHeight();
            return this;
        }

        public Builder setAutoDismiss(boolean dismiss) {
            mAutoDismiss = dismiss;
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            // Dismissal is requested before the listener runs. With no listener, a click only
            // dismisses.
            if (mAutoDismiss) {
                // 自动关闭
                dismiss();
            }
            if (mListener == null) {
                return;
            }
            mListener.onSelected(getPopupWindow(), position, mAdapter.getItem(position));
        }

        private void updateRecyclerViewHeight() {
            ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams() != null
                    ? mRecyclerView.getLayoutParams()
                    : new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            int measuredHeight = measureContentHeight();
            // Example: 12 rows of 70 px plus the first row's extra top padding add up to more than
            // 800, so the list and the popup are both fixed at 800 px. Shorter lists wrap their
            // content.
            if (measuredHeight > mMaxHeight) {
                params.height = mMaxHeight;
                setHeight(mMaxHeight);
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            mRecyclerView.setLayoutParams(params);
        }

        /**
         * Builds and binds a throwaway holder for each row, then measures it with no limit in
         * either direction. The sum therefore includes the padding set in onBindView but ignores
         * the popup width. Empty data gives 0, which stays under the cap.
         */
        private int measureContentHeight() {
            int totalHeight = 0;
            int itemCount = mAdapter.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                MenuAdapter.ViewHolder holder = mAdapter.onCreateViewHolder(
                        mRecyclerView,
                        mAdapter.getItemViewType(i)
                );
                mAdapter.onBindViewHolder(holder, i);

                View itemView = holder.itemView;
                itemView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                totalHeight += itemView.getMeasuredHeight();
            }
            return totalHeight;
        }
    }
}
