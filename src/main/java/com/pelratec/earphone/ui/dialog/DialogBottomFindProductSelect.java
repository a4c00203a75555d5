/*
 * Bottom dialog that lists a product's purchase channels; tapping one reports its position to an
 * OnGoListener and closes the dialog. Callers supply the channels with setData and the listener
 * with setOnGoListener before the user taps a row.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.ui.adapter.ChannelBuyAdapter;

import java.util.List;

public class DialogBottomFindProductSelect {
    public static final class Builder extends BaseDialog.Builder<Builder>
            implements BaseAdapter.OnItemClickListener {
        private RecyclerView mRvChannel;
        private ChannelBuyAdapter channelBuyAdapter;
        private OnGoListener listener;

        public Builder(Activity activity) {
            super(activity);
            // An outside tap closes the dialog without calling the listener.
            setCanceledOnTouchOutside(true);
            setContentView(R.layout.view_dialog_bottom_find_product_select);
            initView();
        }

        private void initView() {
            mRvChannel = findViewById(R.id.rv_channel);
            // The adapter is set up once here, and setData can fill or replace its rows later.
            channelBuyAdapter = new ChannelBuyAdapter(getActivity());
            channelBuyAdapter.setOnItemClickListener(this);
            mRvChannel.setAdapter(channelBuyAdapter);
        }

        public Builder setData(List<CategoryProductResponse.DataBean.ListBean.ChannelBean> data) {
            channelBuyAdapter.setData(data);
            return this;
        }

        public Builder setOnGoListener(OnGoListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            // The listener is called without a null check, so setOnGoListener must be called
            // before any row can be tapped; only the position is passed, and the caller maps it
            // back to its own list.
            listener.onGo(position);
            dismiss();
        }

    }

    public interface OnGoListener {
        /**
         * selectPos is the adapter position of the tapped channel.
         */
        void onGo(int selectPos);
    }
}
