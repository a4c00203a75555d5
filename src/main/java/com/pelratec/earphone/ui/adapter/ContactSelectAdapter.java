/*
 * Lists contacts with name, phone and a checkbox, and reports each check change to the listener as
 * a position and a checked flag. Tapping anywhere on the row toggles the checkbox and reports
 * through the same listener. Binding reads item.isSelected() to set the box, so the listener's
 * owner keeps each ContactSelectEntity in step or a rebind restores the old state.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.hjq.shape.layout.ShapeLinearLayout;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.model.entity.ContactSelectEntity;

public class ContactSelectAdapter extends AppAdapter<ContactSelectEntity> {

    public interface OnCheckedChangeListener{
        void onCheckedChanged(int position, boolean isChecked);
    }

    /**
     * May be null; check changes are then not reported.
     */
    private final OnCheckedChangeListener mListener;

    public ContactSelectAdapter(Context context, OnCheckedChangeListener listener) {
        super(context);
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends ViewHolder {

        private final ShapeLinearLayout mLayout;
        private final TextView mTvName;
        private final TextView mTvPhone;
        private final CheckBox mCbSelected;

        private VH(){
            super(R.layout.view_item_contact_select);
            mLayout = findViewById(R.id.layout_contact_item);
            mTvName = findViewById(R.id.tv_contact_name);
            mTvPhone = findViewById(R.id.tv_contact_phone);
            mCbSelected = findViewById(R.id.cb_contact_selected);
        }

        @Override
        public void onBindView(int position) {
            final ContactSelectEntity item = getItem(position);
            mTvName.setText(item.getName());
            mTvPhone.setText(item.getPhone());

            // 先移除监听，避免复用时设置选中状态触发回调
            mCbSelected.setOnCheckedChangeListener(null);
            mCbSelected.setChecked(item.isSelected());
            // A new listener is set on every bind, so it reports the position this holder was last
            // bound to.
            mCbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mListener != null)
                        mListener.onCheckedChanged(position, isChecked);
                }
            });

            mLayout.setOnClickListener(view -> {
                // Flipping the checkbox fires the listener above, so a row tap and a checkbox tap
                // report the same way.
                mCbSelected.setChecked(!mCbSelected.isChecked());
            });
        }
    }
}
