/*
 * Builds an anchored dropdown whose list comes from an inflated layout and whose adapter keeps one
 * selected index apart from the data. Callers set the items with a setList overload and may call
 * setSelectIndex before or after it, since the index is applied on every bind. A row click moves
 * the mark to that row and requests dismissal if auto-dismiss is on. It then reports the index and
 * raw item to the listener.
 */
package com.pelratec.earphone.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.action.AnimAction;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BasePopupWindow;
import com.pelratec.earphone.model.response.DeviceResponse;
import com.pelratec.earphone.other.ArrowDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Popup that lists devices by name and MAC (or plain texts), with a dot marking the selected row.
 */
public final class ProductListPopup {

    public interface OnListener<T> {
        void onSelected(BasePopupWindow popupWindow, int position, T data);
    }

    /**
     * 菜单 Adapter
     */
    private static final class MenuAdapter extends AppAdapter<Object> {

        /**
         * Starts at 0, so the first row is marked until setSelectIndex or a click changes it.
         */
        private int selectedPosition=0;

        private MenuAdapter(Context context) {
            super(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder();
        }

        private final class ViewHolder extends AppAdapter.ViewHolder {


            private ShapeView mViewPoint;

            private TextView mTvName;

            private TextView mTvMac;

            private View mViewLine;


            ViewHolder() {
                // Row views come from view_item_product: a dot, name and MAC texts, and a divider.
                super(R.layout.view_item_product);
                mViewPoint = (ShapeView) findViewById(R.id.view_point);
                mTvName = (TextView) findViewById(R.id.tv_name);
                mTvMac = (TextView) findViewById(R.id.tv_mac);
                mViewLine = findViewById(R.id.view_line);
            }

            @Override
            public void onBindView(int position) {
                if (getItem(position) instanceof DeviceResponse.DataBean.ListBean) {
                    final DeviceResponse.DataBean.ListBean data = (DeviceResponse.DataBean.ListBean) getItem(position);
                    mTvName.setText(data.getName());
                    mTvMac.setText(data.getMac());
                } else {
                    // The String and string-resource overloads of setList give plain texts.
                    mTvName.setText(getItem(position).toString());
                    mTvMac.setText("");
                }
                // Only the row at selectedPosition is marked. An index outside the list marks no row.
                mViewPoint.setSelected(position == selectedPosition);
                // 最后一项不显示分割线
                mViewLine.setVisibility((position+1)==getCount() ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Sets the selected index and redraws every row.
         */
        public void setSelectedPosition(int position){
            this.selectedPosition=position;
            // Both the old and the new marked row need rebinding, and the adapter does not track
            // which row was marked before.
            notifyDataSetChanged();
        }
    }

    public static final class Builder extends BasePopupWindow.Builder<Builder>
            implements BaseAdapter.OnItemClickListener {

        /** 点击事件监听 */
        private OnListener mListener;

        /** 点击后是否自动关闭 */
        private boolean mAutoDismiss = true;

        /** 内容 View */
        private RecyclerView mRvList;

        /** 适配器对象 */
        private final MenuAdapter mAdapter;

        public Builder(Context context) {
            super(context);
            setContentView(R.layout.view_item_home_product);

            // Sets offsets of 20 dp in x and 10 dp in y for showing the popup.
            setXOffset((int) getResources().getDimension(com.pelratec.widget.R.dimen.dp_20));
            setYOffset((int) getResources().getDimension(com.pelratec.widget.R.dimen.dp_10));

            // The list is looked up in the inflated content, so the layout must contain rv_list.
            mRvList = findViewById(R.id.rv_list);


            mAdapter = new MenuAdapter(getContext());
            mAdapter.setOnItemClickListener(this);
            mRvList.setAdapter(mAdapter);

            // 作用于当前布局View（添加箭头）
            new ArrowDrawable.Builder(context)
                    .setArrowOrientation(Gravity.TOP)
                    .setArrowGravity(Gravity.RIGHT)
                    .setArrowHeight(0)
                    .setArrowOffsetX(-(int) getResources().getDimension(com.pelratec.widget.R.dimen.dp_10))
                    .setShadowSize(0)
                    .setBackgroundColor(Color.WHITE)
                    .apply(getContentView());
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
            List<String> data = new ArrayList<>(id.length);
            for (int value : id) {
                data.add(getString(value));
            }
            return setList(data);
        }

        public Builder setList(String... data) {
            return setList(Arrays.asList(data));
        }

        public Builder setList(List data) {
            // Unlike ListPopup, no height is measured or capped here.
            mAdapter.setData(data);
            return this;
        }

        public Builder setSelectIndex(int index) {
            mAdapter.setSelectedPosition(index);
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
            // The mark moves to the clicked row before dismissal and before the listener call, and
            // it stays in the adapter for later binds.
            mAdapter.setSelectedPosition(position);
            if (mAutoDismiss) {
                // 自动关闭
                dismiss();
            }
            // Without a listener, a click only moves the mark and, if auto-dismiss is on,
            // dismisses.
            if (mListener == null) {
                return;
            }
            // Listener callbacks carry the raw item (a device bean or a text) at that position.
            mListener.onSelected(getPopupWindow(), position, mAdapter.getItem(position));
        }
    }
}
