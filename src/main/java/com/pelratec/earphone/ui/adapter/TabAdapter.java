package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;

/**
 * Row of text tabs (layout tab_item_sliding) sharing the width equally; the selected one is bold
 * and red with a line under it. A tap moves the selection only when the listener accepts it.
 */
public final class TabAdapter extends AppAdapter<String> implements BaseAdapter.OnItemClickListener {

    /**
     * Starts at 0, so the first tab is selected before anyone sets it.
     */
    private int mSelectedPosition;
    private OnTabListener mListener;

    /**
     * @param type  the tab style; tab_item_sliding is the only one there is
     * @param fixed whether the tabs fill the width in equal parts; they always do
     */
    public TabAdapter(Context context, int type, boolean fixed) {
        super(context);
        setOnItemClickListener(this);
        // Tabs are added after the adapter is set: equal parts follow the tab count.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only insertions resize the grid; removals and whole-set changes keep the old span
            // count.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // The grid may not be attached yet or may use another layout manager; then the
                // span stays as it is.
                RecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(getCount());
                }
            }
        });
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // One column per tab; a span below 1 throws, so an empty adapter still gets 1.
        return new GridLayoutManager(context, Math.max(1, getCount()));
    }

    /**
     * Rebinds all tabs so the old one loses, and the new one gains, bold, colour and underline.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnTabListener(OnTabListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Tapping the current tab does nothing and never reaches the listener.
        if (position == mSelectedPosition) {
            return;
        }
        // With no listener every tap selects; with one, selection moves only when it returns true.
        if (mListener == null || mListener.onTabSelected(recyclerView, position)) {
            setSelectedPosition(position);
        }
    }

    private final class ViewHolder extends BaseAdapter<?>.ViewHolder {

        private final TextView mTitleView;

        ViewHolder() {
            super(R.layout.tab_item_sliding);
            // The layout's root must be a TextView; otherwise this cast throws.
            mTitleView = (TextView) getItemView();
        }

        @Override
        public void onBindView(int position) {
            boolean selected = position == mSelectedPosition;
            mTitleView.setText(getItem(position));
            mTitleView.setSelected(selected);
            // A null family with a style keeps the default family and changes only the weight.
            mTitleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            mTitleView.setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.color_D9261C : R.color.color_595959));
            // The underline is the bottom compound drawable; 0 removes it when the tab is not
            // selected.
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, selected ? R.mipmap.ic_tab_line : 0);
        }
    }

    public interface OnTabListener {

        /** @return whether the tab may become the selected one */
        boolean onTabSelected(RecyclerView recyclerView, int position);
    }
}
