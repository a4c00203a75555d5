/*
 * Lists LanguageEnum entries and shows a check icon on the entry whose index was set through
 * setCheckLanguage. The follow-system entry shows a localized string. Every other entry shows its
 * description followed by its id in parentheses, with the description wrapped for bidirectional
 * text so a right-to-left name does not reorder the id around it.
 */
package com.pelratec.earphone.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.BidiFormatter;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.LanguageEnum;

import java.util.Locale;

public class MineLanguageAdapter extends AppAdapter<LanguageEnum> {
    /**
     * -1 matches no row, so no entry is checked until setCheckLanguage runs.
     */
    private int pos = -1;

    public MineLanguageAdapter(@NonNull Context context) {
        super(context);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setCheckLanguage(int pos) {
        this.pos = pos;
        // A full rebind gives the old row the unselect icon and the new row the select icon.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH();
    }

    private final class VH extends BaseAdapter<?>.ViewHolder {
        private TextView mTvName;
        private ImageView mIvSelect;

        public VH() {
            super(R.layout.view_item_mine_language);
            mTvName = findViewById(R.id.tv_name);
            mIvSelect = findViewById(R.id.iv_select);
        }

        @Override
        public void onBindView(int position) {
            LanguageEnum item = getItem(position);
            if (item.isFollowSystem()) {
                mTvName.setText(R.string.app_mine_language_follow_system);
            } else {
                // unicodeWrap isolates the description's text direction from the surrounding text
                // and the parenthesized id.
                String desc = BidiFormatter.getInstance(Locale.getDefault()).unicodeWrap(item.desc);
                // Produces text such as "English(en)" when desc is "English" and id prints as
                // "en".
                String s = String.format(Locale.getDefault(), "%s(%s)", desc, item.id);
                mTvName.setText(s);
            }
            // Both branches set an icon so a recycled row never keeps the previous check state.
            if (position == pos) {
                mIvSelect.setImageResource(R.mipmap.ic_register_select);
            } else {
                mIvSelect.setImageResource(R.mipmap.ic_register_unselect);
            }
        }
    }
}
