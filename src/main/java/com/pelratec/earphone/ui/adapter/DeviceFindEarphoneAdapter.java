/*
 * Lists earphone actions, each row showing an icon and a name from
 * DialogBottomFindEarphone.Entity, plus a progress spinner. Two markers drive the spinner:
 * setChangeLoadingStart shows it on one row and setChangeLoadingEnd hides it on one row. Each of
 * those calls redraws the whole list. Both markers start at -1, which matches no row, so no
 * spinner shows until a start position is set.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.ui.dialog.DialogBottomFindEarphone;

public class DeviceFindEarphoneAdapter extends AppAdapter<DialogBottomFindEarphone.Entity> {

    /**
     * Row whose spinner is shown; -1 means none.
     */
    int posStart = -1;
    /**
     * Row whose spinner is forced hidden; -1 means none.
     */
    int posEnd = -1;

    public DeviceFindEarphoneAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    /**
     * posEnd is left as it was, so if it equals the new start the spinner on that row stays hidden
     * until posEnd changes.
     */
    public void setChangeLoadingStart(int posStart) {
        this.posStart = posStart;
        notifyDataSetChanged();
    }

    /**
     * posStart is not reset, so it still points at the row even though its spinner is now hidden.
     */
    public void setChangeLoadingEnd(int posEnd) {
        this.posEnd = posEnd;
        notifyDataSetChanged();
    }


    private final class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
        private ImageView mIvIcon = findViewById(R.id.iv_icon);

        private TextView mTvName = findViewById(R.id.tv_name);

        private ProgressBar mPbLoading = findViewById(R.id.pb_loading);

        public VH() {
            super(R.layout.view_item_find_earphone);
        }

        @Override
        public void onBindView(final int position) {
            DialogBottomFindEarphone.Entity item = getItem(position);

            // The entity fields are resource ids, passed straight to setText and setImageResource.
            mTvName.setText(item.resName);
            mIvIcon.setImageResource(item.resIcon);

            // Both checks run in order, so when posStart and posEnd are the same position the
            // indicator ends up INVISIBLE. Rows matching neither are reset to INVISIBLE so a
            // recycled view does not carry over another row's indicator.
            mPbLoading.setVisibility(View.INVISIBLE);
            if (posStart == position) {
                mPbLoading.setVisibility(View.VISIBLE);
            }
            if (posEnd == position) {
                mPbLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

}
