/*
 * Items are MenuItems, each with one drawable; the adapter is its own click listener, so a tap on
 * a new cell asks OnNavigationListener, then stores the position and rebinds every cell so that
 * only that cell's icon is selected. The grid has one column per item counted when the layout
 * manager is made.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;

/**
 * Bottom navigation: one equal-width cell per menu item, the selected one drawn in its selector's
 * selected state. A tap moves the selection only when the listener accepts it.
 */
public final class NavigationAdapter extends AppAdapter<NavigationAdapter.MenuItem>
        implements BaseAdapter.OnItemClickListener {

    /**
     * Starts at 0, so the first item shows as selected before setSelectedPosition is ever called.
     */
    private int mSelectedPosition;
    private OnNavigationListener mListener;

    public NavigationAdapter(Context context) {
        super(context);
        setOnItemClickListener(this);
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // The span count is the item count at the moment the layout manager is made, and at least
        // 1 so an empty list still gives a valid grid.
        return new GridLayoutManager(context, Math.max(1, getCount()));
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        // Rebinds every cell so the old selection and the new one both redraw.
        notifyDataSetChanged();
    }

    public void setOnNavigationListener(OnNavigationListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Tapping the item that is already selected does nothing and does not call the listener.
        if (position == mSelectedPosition) {
            return;
        }
        // With no listener set, every tap moves the selection; with one set, a false return keeps
        // the old selection.
        if (mListener == null || mListener.onNavigationItemSelected(position)) {
            setSelectedPosition(position);
        }
    }

    private final class ViewHolder extends BaseAdapter<?>.ViewHolder {

        private final ImageView mIconView;

        ViewHolder() {
            super(R.layout.home_navigation_item);
            mIconView = findViewById(R.id.iv_home_navigation_icon);
        }

        @Override
        public void onBindView(int position) {
            mIconView.setImageDrawable(getItem(position).getDrawable());
            // The view's selected state picks which state of the drawable is shown.
            mIconView.setSelected(position == mSelectedPosition);
        }
    }

    public static class MenuItem {

        private final Drawable mDrawable;

        public MenuItem(Drawable drawable) {
            mDrawable = drawable;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }

    public interface OnNavigationListener {

        /** @return whether the item may become the selected one */
        boolean onNavigationItemSelected(int position);
    }
}
