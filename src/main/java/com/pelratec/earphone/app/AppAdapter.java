package com.pelratec.earphone.app;

import android.content.Context;

import com.pelratec.earphone.base.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of T. The list given to setData is kept, not copied, and getData returns
 * null until data is set.
 */
public abstract class AppAdapter<T> extends BaseAdapter<BaseAdapter<?>.ViewHolder> {

    private List<T> mDataSet;

    public AppAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        // RecyclerView's count comes from getCount, so a list that was never set shows zero rows.
        return getCount();
    }

    public int getCount() {
        return mDataSet == null ? 0 : mDataSet.size();
    }

    public T getItem(int position) {
        return mDataSet == null ? null : mDataSet.get(position);
    }

    public List<T> getData() {
        return mDataSet;
    }

    public void setData(List<T> data) {
        mDataSet = data;
        notifyDataSetChanged();
    }

    public void clearData() {
        // Clears the caller's list in place, since setData keeps it rather than a copy.
        if (mDataSet == null || mDataSet.isEmpty()) {
            return;
        }
        mDataSet.clear();
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        addItem(getCount(), item);
    }

    /**
     * A position past the end appends.
     */
    public void addItem(int position, T item) {
        if (mDataSet == null) {
            mDataSet = new ArrayList<>();
        }
        // Clamped only from above: position 10 on a 3-item list inserts at 3. A negative position
        // still throws.
        position = Math.min(position, mDataSet.size());
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * A position past the end appends.
     */
    public void setItem(int position, T item) {
        // Past the end, e.g. 5 on 3 items, this appends at 3 instead of throwing.
        if (mDataSet == null || position >= mDataSet.size()) {
            addItem(position, item);
            return;
        }
        mDataSet.set(position, item);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }
}
