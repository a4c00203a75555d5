package com.pelratec.earphone.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.action.ResourcesAction;

/**
 * RecyclerView adapter whose holders bind themselves through onBindView and whose item, long and
 * child clicks go to the registered listeners.
 */
public abstract class BaseAdapter<VH extends BaseAdapter<?>.ViewHolder> extends RecyclerView.Adapter<VH>
        implements ResourcesAction {

    private final Context mContext;
    private RecyclerView mRecyclerView;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private final SparseArray<OnChildClickListener> mChildClickListeners = new SparseArray<>();

    public BaseAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Listeners are bound before onBindView, so a holder may still replace them there.
        holder.bindListeners();
        holder.onBindView(position);
    }

    /**
     * Sets generateDefaultLayoutManager's result only on a RecyclerView that has no LayoutManager yet.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        if (recyclerView.getLayoutManager() == null) {
            RecyclerView.LayoutManager layoutManager = generateDefaultLayoutManager(mContext);
            // Returning null from generateDefaultLayoutManager leaves the RecyclerView without a
            // LayoutManager.
            if (layoutManager != null) {
                recyclerView.setLayoutManager(layoutManager);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
    }

    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    public void setOnChildClickListener(@IdRes int id, OnChildClickListener listener) {
        // One listener per id; a second call for the same id replaces the first.
        mChildClickListeners.put(id, listener);
    }

    public abstract class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Inflates the layout here, so lookups in a subclass constructor work after super().
         */
        public ViewHolder(@LayoutRes int id) {
            // attachToRoot is false: RecyclerView adds the item view itself.
            this(LayoutInflater.from(getContext()).inflate(id, getRecyclerView(), false));
        }

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBindView(int position);

        public View getItemView() {
            return itemView;
        }

        public <V extends View> V findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }

        /**
         * Runs on every bind because holders are recycled, so listeners registered later reach a
         * holder on its next bind. The lambdas read getLayoutPosition when clicked, so a row that
         * has moved since binding reports its current position.
         */
        void bindListeners() {
            if (mItemClickListener != null) {
                itemView.setOnClickListener(view -> mItemClickListener.onItemClick(mRecyclerView, itemView, getLayoutPosition()));
            }
            if (mItemLongClickListener != null) {
                // The listener's return value decides whether the long press is consumed.
                itemView.setOnLongClickListener(view -> mItemLongClickListener.onItemLongClick(mRecyclerView, itemView, getLayoutPosition()));
            }
            for (int i = 0; i < mChildClickListeners.size(); i++) {
                // Ids not present in this row's layout are skipped.
                View child = findViewById(mChildClickListeners.keyAt(i));
                OnChildClickListener listener = mChildClickListeners.valueAt(i);
                if (child != null) {
                    child.setOnClickListener(view -> listener.onChildClick(mRecyclerView, view, getLayoutPosition()));
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View itemView, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, View itemView, int position);
    }

    public interface OnChildClickListener {
        void onChildClick(RecyclerView recyclerView, View childView, int position);
    }
}
